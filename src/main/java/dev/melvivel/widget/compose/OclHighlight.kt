package dev.melvivel.widget.compose

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.*
import androidx.compose.ui.text.input.*
import dev.melvivel.core.ocl.OclSyntax

/** The editor's colours: one a token kind, and errors'. */
data class OclHighlightColors(val keyword: Color, val literal: Color, val name: Color, val operator: Color, val errorText: Color) {
    companion object {
        /** For a light background. */
        val Default = OclHighlightColors(Color.Blue, Color(0xFF008000), Color.Black, Color.Magenta, Color.Red)
    }
}

/** Colours tokens by kind, and [errorRange], clamped to the text, in the error colour. */
class OclHighlightTransformation(private val colors: OclHighlightColors, private val errorRange: IntRange?) : VisualTransformation {
    override fun filter(text: AnnotatedString) = TransformedText(buildAnnotatedString {
        append(text)
        // In OclTokenKind's order.
        val byKind = colors.run { listOf(keyword, literal, name, operator, errorText) }
        for (token in OclSyntax.tokenize(text.text)) addStyle(SpanStyle(byKind[token.kind.ordinal]), token.range.first, token.range.last + 1)
        val end = minOf((errorRange ?: return@buildAnnotatedString).last + 1, text.length)
        if (errorRange.first < end) addStyle(SpanStyle(colors.errorText), errorRange.first, end)
    }, OffsetMapping.Identity)
}
