package dev.melvivel.widget.compose

import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.text.AnnotatedString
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
        mapOf(
            "not (n + 2 * -n <= 3.5) xor s <> 'x' or n = 1.5 implies false" to null,
            "n or n and true" to Error("'and' takes Boolean, not Integer", 7..9),
            "#" to Error("unexpected character '#'", 0..0),
            "x" to Error("unknown name 'x'", 0..0),
            "n n" to Error("unexpected 'n' after the expression", 2..2),
            "s = n / n" to Error("'=' takes String, not Real", 2..2),
            "n * n - n" to Error("the guard is Integer, not Boolean", 0..8),
            "2.5" to Error("the guard is Real, not Boolean", 0..2),
        ).forEach { (guard, error) -> assertEquals(guard, error, OclSyntax.typeCheck(guard, scope) as? Error) }
    }

    @Test
    fun highlightsTokensAndTheClampedErrorRange() {
        val colors = OclHighlightColors.Default
        val spans = OclHighlightTransformation(colors, 4..9).filter(AnnotatedString("not n 1")).text.spanStyles
        assertEquals(listOf(colors.keyword, colors.name, colors.literal, colors.error), spans.map { it.item.color })
        assertEquals(4 until 7, spans.last().run { start until end })
    }

    @Test
    fun savesChecksOnceTypingPausesAndCancels() {
        val calls = mutableListOf<String>()
        rule.mainClock.autoAdvance = false
        rule.setContent { OclGuardEditor("n > 0", scope, { calls += it }, { calls += "cancel" }) }
        val node = { tag: String -> rule.onNodeWithTag("guardEditor.$tag") }
        node("save").performClick()
        node("input").performTextInput("(")
        rule.mainClock.advanceTimeBy(OCL_TYPECHECK_DEBOUNCE_MS - 10)
        node("error").assertTextEquals(" ")
        node("save").assertIsNotEnabled()
        rule.mainClock.advanceTimeBy(20)
        node("error").assertTextEquals("expected ')'")
        node("cancel").performClick()
        assertEquals(listOf("n > 0", "cancel"), calls)
    }
}
