package jetbrains.charisma.service

import jetbrains.youtrack.persistent.XdIssue
import org.apache.commons.lang.StringEscapeUtils
import webr.framework.url.UrlUtil

/** Renders issue and comment text, plain or markdown, to HTML, or strips its markup. */
class MarkupRenderFactory {
    fun createBuilder() = Builder()

    class Builder {
        private var issue: XdIssue? = null
        private var expandStacktraces = false
        private var absoluteLinks = false
        private var markdown = false

        fun contextIssue(issue: XdIssue?) = apply { this.issue = issue }
        fun expandStacktraces(expand: Boolean) = apply { this.expandStacktraces = expand }
        fun absoluteLinks() = apply { this.absoluteLinks = true }
        /** Rendered text never carries scripts; kept for the callers that ask for it. */
        fun noJs() = this
        fun markdown(markdown: Boolean) = apply { this.markdown = markdown }

        /** The text as HTML; issue ids of the form KEY-12 become links to the issues. */
        fun render(text: String?): String {
            // Null and empty text render as an empty string, with no paragraph.
            if (text.isNullOrEmpty()) return ""
            // Escaping comes first, so any HTML the user wrote shows as text and only the tags
            // added below are markup.
            var html = StringEscapeUtils.escapeHtml(text)
            if (markdown) {
                // A heading line (one to six '#' signs and a space) is shown in bold, not as a
                // heading element.
                html = html.replace(Regex("`([^`]+)`"), "<code>$1</code>")
                        .replace(Regex("\\*\\*([^*]+)\\*\\*"), "<strong>$1</strong>")
                        .replace(Regex("(?<![*\\w])\\*([^*\\s][^*]*)\\*"), "<em>$1</em>")
                        .replace(Regex("(?m)^#{1,6} (.*)$"), "<strong>$1</strong>")
            }
            // Without absolute links, an id such as ABC-12 links to /issue/ABC-12.
            val base = if (absoluteLinks) UrlUtil.getBaseUrl() else ""
            // Each id-shaped word is looked up, so only ids of existing issues become links and
            // the others stay as text.
            html = html.replace(Regex("\\b([A-Za-z][A-Za-z0-9_]*-\\d+)\\b")) { m ->
                if (XdIssue.findById(m.value) != null) "<a href=\"$base/issue/${m.value}\">${m.value}</a>" else m.value
            }
            // A blank line, which may hold spaces, splits paragraphs, and a single break becomes
            // <br/>. For example, "a\n\nb\nc" gives <p>a</p><p>b<br/>c</p>.
            val paragraphs = html.split(Regex("\\r?\\n\\s*\\r?\\n")).map { it.replace(Regex("\\r?\\n"), "<br/>") }
            return paragraphs.joinToString("") { "<p>$it</p>" }
        }

        /** The text without markdown marks. */
        fun removeMarkup(text: String?): String {
            if (text.isNullOrEmpty()) return ""
            // Plain text has no marks to strip and is returned unchanged.
            if (!markdown) return text
            return text.replace(Regex("`([^`]+)`"), "$1")
                    .replace(Regex("\\*\\*([^*]+)\\*\\*"), "$1")
                    .replace(Regex("(?<![*\\w])\\*([^*\\s][^*]*)\\*"), "$1")
                    .replace(Regex("(?m)^#{1,6} "), "")
                    .replace(Regex("\\[([^\\]]+)]\\([^)]*\\)"), "$1")
        }
    }
}

val markupRenderFactory = MarkupRenderFactory()
