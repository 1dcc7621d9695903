/*
 * Checks OCL guard errors directly, then drives the editor on a manually advanced clock through
 * save, debounced checking, highlighting and cancel.
 */
package dev.melvivel.widget.compose

import androidx.compose.ui.semantics.*
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.v2.createComposeRule
import dev.melvivel.core.ocl.*
import dev.melvivel.core.ocl.OclCheckResult.Error
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test

class OclGuardEditorTest {
    @get:Rule
    val rule = createComposeRule()
    private val scope = OclScope(mapOf("n" to OclType.Integer, "s" to OclType.String))

    @Test
    fun typeCheckRules() {
        // Each guard maps to its expected Error, or null for Ok; in n or n and true, 'and' binds
        // tighter and fails first at 7..9.
        mapOf(
            "not (n + 2 * n <= 3) and s <> 'x' or false" to null,
            "n or n and true" to Error("'and' takes Boolean, not Integer", 7..9),
            "n n" to Error("unexpected 'n' after the expression", 2..2),
            "(n > 0" to Error("expected ')'", 6 until 6),
            "s = n" to Error("'=' takes String, not Integer", 2..2),
            "n * n - n" to Error("the guard is Integer, not Boolean", 0..8),
        ).forEach { (guard, error) -> assertEquals(guard, error, OclSyntax.typeCheck(guard, scope) as? Error) }
    }

    @Test
    fun savesHighlightsChecksOnceTypingPausesAndCancels() {
        val calls = mutableListOf<String>()
        rule.mainClock.autoAdvance = false
        rule.setContent { OclGuardEditor("n > 0", scope, { calls += it }, { calls += "cancel" }) }
        val node = { tag: String -> rule.onNodeWithTag("guardEditor.$tag") }
        node("save").performClick()
        // The text becomes not n > 0; not binds tightest, so it gets the Integer n.
        node("input").performTextInput("not ")
        // Short of the debounce no check has run, so the error line holds one space.
        rule.mainClock.advanceTimeBy(OCL_TYPECHECK_DEBOUNCE_MS - 10)
        node("error").assertTextEquals(" ")
        // Even forced, this click adds nothing to calls.
        node("save").assertIsNotEnabled().performSemanticsAction(SemanticsActions.OnClick)
        // 20 ms more crosses the debounce.
        rule.mainClock.advanceTimeBy(20)
        node("error").assertTextEquals("'not' takes Boolean, not Integer")
        // One colour per token of not n > 0, then the error range's.
        val spans = node("input").fetchSemanticsNode().config[SemanticsProperties.EditableText].spanStyles.map { it.item.color }
        assertEquals(OclHighlightColors.Default.run { listOf(keyword, name, operator, literal, errorText) }, spans)
        node("input").performTextReplacement("x")
        rule.mainClock.advanceTimeBy(OCL_TYPECHECK_DEBOUNCE_MS + 10)
        node("error").assertTextEquals("unknown name 'x'")
        node("cancel").performClick()
        // Only the first save and the cancel were recorded.
        assertEquals(listOf("n > 0", "cancel"), calls)
    }
}
