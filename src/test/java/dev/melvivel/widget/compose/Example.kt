/*
 * Runs the guard editor in a desktop Compose window, starting from a guard that type-checks
 * against this scope.
 */
package dev.melvivel.widget.compose

import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import dev.melvivel.core.ocl.OclScope
import dev.melvivel.core.ocl.OclType

/** The editor in a window: Save prints, Cancel ends. */
fun main() = application {
    Window(::exitApplication, title = "OCL guard") {
        // count and name keep these types so the starting guard checks as Boolean.
        val scope = OclScope(mapOf("done" to OclType.Boolean, "count" to OclType.Integer, "name" to OclType.String))
        OclGuardEditor("count > 0 and name <> ''", scope, { println("saved: $it") }, ::exitApplication)
    }
}
