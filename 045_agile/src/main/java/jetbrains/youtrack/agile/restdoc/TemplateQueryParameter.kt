/*
 * Attaches BoardTemplateDescription's text to a query parameter; CreateBoardDefinition applies it
 * to "template".
 */
package jetbrains.youtrack.agile.restdoc

import jetbrains.youtrack.gaprest.doc.model.GapMethodQueryParameter

object TemplateQueryParameter : Function1<GapMethodQueryParameter, Unit> {
    override fun invoke(it: GapMethodQueryParameter) {
        it.doc(BoardTemplateDescription)
    }
}
