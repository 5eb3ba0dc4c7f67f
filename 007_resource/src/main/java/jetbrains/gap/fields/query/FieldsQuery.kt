package jetbrains.gap.fields.query

import jetbrains.gap.grammar.FieldsLexer
import jetbrains.gap.grammar.FieldsParser
import org.antlr.v4.runtime.BaseErrorListener
import org.antlr.v4.runtime.CharStreams
import org.antlr.v4.runtime.CommonTokenStream
import org.antlr.v4.runtime.RecognitionException
import org.antlr.v4.runtime.Recognizer

/**
 * A parsed fields expression: the parse tree, for callers that walk it, and the same selection as
 * a tree of nodes.
 */
class FieldsQuery private constructor(val tree: FieldsParser.FieldsQueryContext) {
    /**
     * Built once when the query is made, from the same tree that is kept public.
     */
    val rootNode: FieldNode = toNode(tree.fields())

    companion object {
        /**
         * Throws IllegalArgumentException on the first lexing or parsing error; nothing is
         * recovered.
         */
        @JvmStatic
        fun parse(expression: String): FieldsQuery {
            val lexer = FieldsLexer(CharStreams.fromString(expression))
            // ANTLR's default listener prints to the console and lets parsing recover. It is
            // removed so that only the throwing listener sees errors.
            lexer.removeErrorListeners()
            lexer.addErrorListener(ThrowingErrorListener)
            val parser = FieldsParser(CommonTokenStream(lexer))
            parser.removeErrorListeners()
            parser.addErrorListener(ThrowingErrorListener)
            return FieldsQuery(parser.fieldsQuery())
        }

        /**
         * A field named twice is selected once, with the sub-fields of both and the later paging.
         */
        private fun toNode(ctx: FieldsParser.FieldsContext): FieldNode {
            val fields = LinkedHashMap<String, FieldNode>()
            // Merging keeps a field at the place it was first named, so "a, b, a(c)" gives a (with
            // c) and then b.
            ctx.f.forEach { fields.merge(it.name.text, toNode(it), ::merge) }
            // When the key is given twice, the last one wins. toInt throws NumberFormatException
            // on text that is not an Int.
            val skip = ctx.paging().lastOrNull { it.key.text == "\$skip" }?.value?.text?.toInt()
            val top = ctx.paging().lastOrNull { it.key.text == "\$top" }?.value?.text?.toInt()
            return FieldNode(fields, skip, top)
        }

        private fun toNode(ctx: FieldsParser.FieldContext): FieldNode = when {
            ctx.fields() != null -> toNode(ctx.fields())
            // "a.b" selects b under a, as "a(b)" does
            ctx.field() != null -> FieldNode(mapOf(ctx.field().name.text to toNode(ctx.field())))
            else -> FieldNode(mapOf())
        }

        private fun merge(first: FieldNode, second: FieldNode): FieldNode {
            val fields = LinkedHashMap(first.fields)
            second.fields.forEach { (name, node) -> fields.merge(name, node, ::merge) }
            // The later paging wins only where it gives a value, so top from the first and skip
            // from the second both survive.
            return FieldNode(fields, second.skip ?: first.skip, second.top ?: first.top)
        }
    }

    private object ThrowingErrorListener : BaseErrorListener() {
        override fun syntaxError(recognizer: Recognizer<*, *>?, offendingSymbol: Any?, line: Int, charPositionInLine: Int, msg: String?, e: RecognitionException?) {
            // Only the column within its line is reported; the line number is left out.
            throw IllegalArgumentException("Malformed fields expression at $charPositionInLine: $msg", e)
        }
    }
}
