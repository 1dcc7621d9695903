package dev.melvivel.widget.compose

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import dev.melvivel.core.ocl.OclCheckResult
import dev.melvivel.core.ocl.OclScope
import dev.melvivel.core.ocl.OclSyntax

import kotlinx.coroutines.delay

/*
 * An inline OCL guard editor: a text input with live token highlighting
 * (rendered by [OclHighlightTransformation]) and an inline Problems pane fed by
 * [OclSyntax.typeCheck] against the given [OclScope]. Save is enabled only on
 * [OclCheckResult.Ok]; it hands the raw expression text back via onSave.
 *
 * The typecheck is debounced ([OCL_TYPECHECK_DEBOUNCE_MS]).
 */

/** Delay (ms) before the inline Problems pane re-typechecks the edited text. */
const val OCL_TYPECHECK_DEBOUNCE_MS: Long = 250L

/**
 * The Save-enable policy: Save is enabled only on [OclCheckResult.Ok] — i.e. only a clean,
 * type-valid expression may be saved.
 */
fun guardSaveEnabled(check: OclCheckResult): Boolean = check is OclCheckResult.Ok

/**
 * The inline OCL guard editor.
 *
 * @param initial the current guard expression (initial text).
 * @param scope the [OclScope] the expression is type-checked against.
 * @param onSave called with the raw expression text on Save.
 */
@Composable
fun OclGuardEditor(
    initial: String,
    scope: OclScope,
    onSave: (String) -> Unit,
    onCancel: () -> Unit,
    modifier: Modifier = Modifier,
    colors: OclHighlightColors = OclHighlightColors.Default,
) {
    var value by remember(initial) { mutableStateOf(TextFieldValue(initial)) }
    // Checked at once rather than after the debounce, so Save and the error state are right on
    // first display. Both states reset whenever initial changes; check also on scope.
    var check by remember(initial, scope) { mutableStateOf(OclSyntax.typeCheck(value.text, scope)) }
    var checkedText by remember(initial) { mutableStateOf(initial) }

    // Debounced typecheck feeding the inline Problems pane.
    LaunchedEffect(value.text, scope) {
        // Keyed on the text and scope, so a cursor or selection move does not restart the wait. Each
        // edit cancels the pending delay, so a typecheck runs only after 250 ms with no further
        // change.
        delay(OCL_TYPECHECK_DEBOUNCE_MS)
        check = OclSyntax.typeCheck(value.text, scope)
        checkedText = value.text
    }

    // Null when the check is Ok, so no error span is highlighted.
    val errorRange = (check as? OclCheckResult.Error)?.range
    // Rebuilt only when the error range or colors change. Moving the cursor or editing while the
    // result stays the same reuses the existing transformation.
    val transformation = remember(errorRange, colors) { OclHighlightTransformation(colors, errorRange) }

    Column(modifier = modifier.padding(8.dp)) {
        OutlinedTextField(
            value = value,
            onValueChange = { value = it },
            modifier = Modifier.fillMaxWidth().testTag("guardEditor.input"),
            label = { Text("Guard") },
            visualTransformation = transformation,
            isError = check is OclCheckResult.Error,
            singleLine = true,
        )
        Spacer(modifier = Modifier.height(4.dp))
        // The inline Problems pane: the error's message, or a blank placeholder.
        val problem = (check as? OclCheckResult.Error)?.message ?: " "
        Text(
            text = problem,
            fontSize = 12.sp,
            color = colors.errorText,
            modifier = Modifier.testTag("guardEditor.error"),
        )
        Spacer(modifier = Modifier.height(8.dp))
        Row {
            // Enabled and saves once the latest check describes the text in the field.
            fun canSave() = checkedText == value.text && guardSaveEnabled(check)
            Button(
                onClick = { if (canSave()) onSave(value.text) },
                enabled = canSave(),
                modifier = Modifier.testTag("guardEditor.save"),
            ) { Text("Save") }
            Spacer(modifier = Modifier.width(8.dp))
            Button(onClick = onCancel, modifier = Modifier.testTag("guardEditor.cancel")) { Text("Cancel") }
        }
    }
}
