/*
 * Documents board creation by declaring a string "template" query parameter, described through
 * TemplateQueryParameter, then attaching CreateBoardDescription's text.
 */
package jetbrains.youtrack.agile.restdoc

import jetbrains.youtrack.gaprest.doc.model.GQueryParamType
import jetbrains.youtrack.gaprest.doc.model.GapMethodDocRef

object CreateBoardDefinition : Function1<GapMethodDocRef, Unit> {
    override fun invoke(it: GapMethodDocRef) {
        it.queryParameter("template", GQueryParamType.STRING, TemplateQueryParameter)
        it.doc(CreateBoardDescription)
    }
}
