package jetbrains.youtrack.agile.restdoc

import jetbrains.youtrack.gaprest.doc.model.GapDocContainer

/**
 * Documentation container for the agile REST API; all content comes from AgileRestDocInit.
 */
class AgileRestDoc : GapDocContainer(AgileRestDocInit)
