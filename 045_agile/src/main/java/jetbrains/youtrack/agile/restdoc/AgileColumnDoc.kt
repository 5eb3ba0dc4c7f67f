/*
 * Supplies REST documentation text for agile board column settings, single columns and their WIP
 * limits by passing a builder lambda to GapDocContainer. Each entity block describes a type and
 * some of its properties through property references, so renaming one of those properties in the
 * settings classes breaks compilation here instead of leaving stale text.
 */
package jetbrains.youtrack.agile.restdoc

import jetbrains.youtrack.agile.settings.AgileColumn
import jetbrains.youtrack.agile.settings.ColumnSettings
import jetbrains.youtrack.agile.settings.WIPLimit
import jetbrains.youtrack.gaprest.doc.model.GapDocContainer

class AgileColumnDoc : GapDocContainer({
    entity<ColumnSettings> {
        doc { "Agile board columns settings." }
        property(ColumnSettings::field) {
            doc { "Custom field, which values are used for columns." }
        }
        property(ColumnSettings::columns) {
            doc { "Columns that are shown on the board." }
        }
    }
    entity<AgileColumn> {
        doc { "Represents settings for a single board column" }
        property(AgileColumn::presentation) {
            // Only presentation and parent get the readOnly flag; every other column property is
            // documented without it.
            readOnly { true }
            doc { "Text presentation of values stored in a column." }
        }
        property(AgileColumn::isResolved) {
            // The update restriction exists only in the description text, because this property
            // has no readOnly flag.
            doc { "true if a column represents resolved state of an issue. Can be updated only for newly created value." }
        }
        property(AgileColumn::ordinal) {
            doc { "Order of this column on board, counting from left to right." }
        }
        property(AgileColumn::parent) {
            readOnly { true }
            doc { "Link to agile column settings this column belongs to." }
        }
        property(AgileColumn::wipLimit) {
            doc { "WIP limit for this column." }
        }
        property(AgileColumn::fieldValues) {
            doc { "Field values represented by this column." }
        }
    }
    entity<WIPLimit> {
        doc { "Represents WIP limits for particular column. If they are not satisfied, the column will be highlighted in UI." }
        // Nothing in this block relates max to min; each bound only gets its own description.
        property(WIPLimit::max) {
            doc { "Maximum number of cards in column." }
        }
        property(WIPLimit::min) {
            doc { "Minimum number of cards in column." }
        }
        property(WIPLimit::column) {
            doc { "A column, this WIP is applied to." }
        }
    }
})
