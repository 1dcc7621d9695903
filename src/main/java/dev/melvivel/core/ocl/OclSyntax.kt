package dev.melvivel.core.ocl

/** The types of guards and names. */
enum class OclType { Boolean, Integer, String }

/** The names a guard may use, with their types. */
class OclScope(val names: Map<String, OclType>)

/** [Ok], or the first [Error] and where it is. */
sealed class OclCheckResult {
    object Ok : OclCheckResult()
    data class Error(val message: String, val range: IntRange) : OclCheckResult()
}

/** Token kinds, in the order of the lexer's groups. */
enum class OclTokenKind { Keyword, Literal, Name, Operator, Unknown }

/** A token and the characters it covers. */
class OclToken(val kind: OclTokenKind, val text: String, val range: IntRange)

/** The lexer and type checker of OCL guards. */
object OclSyntax {
    private val lexeme = Regex("""(\d+|'[^']*')|([A-Za-z_]\w*)|(<>|<=|>=|[=<>+\-*()])|(\S)""")
    private val keywords = "and or not true false".split(" ")
    // Binary operators, loosest first.
    private val levels = "or,and,= <>,< > <= >=,+ -,*".split(",").map { it.split(" ") }

    /** The tokens of [text], white space left out. */
    fun tokenize(text: String) = lexeme.findAll(text).map { match ->
        val group = (1..4).first { match.groups[it] != null }
        OclToken(OclTokenKind.entries[if (match.value in keywords) 0 else group], match.value, match.range)
    }.toList()

    /** Checks [text] as a Boolean guard over the names in [scope]. */
    fun typeCheck(text: String, scope: OclScope): OclCheckResult {
        val tokens = tokenize(text)
        var pos = 0
        var at = 0..0
        fun fail(message: String, range: IntRange): Nothing { at = range; error(message) }
        fun next(what: String) = tokens.getOrNull(pos++) ?: fail("expected $what", text.length until text.length)
        fun OclToken.want(wanted: OclType, type: OclType) =
            if (type == wanted) type else fail("'${this.text}' takes $wanted, not $type", range)

        // An operand and its operators of levels[min] and tighter.
        fun expression(min: Int): OclType {
            val token = next("an operand")
            var type = when (token.text) {
                "(" -> expression(0).also { if (next("')'").text != ")") fail("expected ')'", tokens[pos - 1].range) }
                "not" -> token.want(OclType.Boolean, expression(levels.size))
                "true", "false" -> OclType.Boolean
                else -> when (token.kind) {
                    OclTokenKind.Name -> scope.names[token.text] ?: fail("unknown name '${token.text}'", token.range)
                    OclTokenKind.Literal -> if (token.text[0] == '\'') OclType.String else OclType.Integer
                    else -> fail("expected an operand", token.range)
                }
            }
            while (true) {
                val level = levels.indexOfFirst { tokens.getOrNull(pos)?.text in it }
                if (level < min) return type
                val op = tokens[pos++]
                val right = expression(level + 1)
                // = and <> take one type.
                val wanted = if (level < 2) OclType.Boolean else if (level == 2) type else OclType.Integer
                op.want(wanted, type)
                op.want(wanted, right)
                type = if (level < 4) OclType.Boolean else OclType.Integer
            }
        }

        return try {
            val type = expression(0)
            tokens.getOrNull(pos)?.let { fail("unexpected '${it.text}' after the expression", it.range) }
            if (type != OclType.Boolean) fail("the guard is $type, not Boolean", text.indices)
            OclCheckResult.Ok
        } catch (e: IllegalStateException) {
            OclCheckResult.Error(e.message!!, at)
        }
    }
}
