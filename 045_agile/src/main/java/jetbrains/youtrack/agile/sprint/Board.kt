/*
 * Builds a sprint's agile board by placing the sprint's query-filtered issues into cells. Columns
 * come from the agile's sorted columns and rows come from swimlane settings plus an orphan row.
 * loadCells must run before loadIssues, because addIssue expects one cell per row and column to
 * exist already. loadIssues also refills the per-row and per-column time-tracking data and counts
 * unresolved issues that fit no cell; reading notOnBoardCount triggers loadIssues if it has not
 * run. updateFrom merges swimlanes and swimlane order sent by a client into the board's own.
 */
package jetbrains.youtrack.agile.sprint

import com.fasterxml.jackson.annotation.JsonIgnore
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics
import javax.ws.rs.BadRequestException
import jetbrains.charisma.customfields.rest.CustomField
import jetbrains.charisma.main.isNotEmpty
import jetbrains.youtrack.gaprest.db.util.mapLazy
import jetbrains.charisma.persistence.user.DraftsProvider
import jetbrains.charisma.persistent.Issue
import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.persistent.queries.getAsEntityIterable
import jetbrains.charisma.persistent.sortOrder.EntitySortOrder
import jetbrains.charisma.plugins.CustomFieldType
import jetbrains.charisma.smartui.parser.search.SortProperty
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.PersistentStoreTransaction
import jetbrains.exodus.entitystore.iterate.EntityIterableBase
import jetbrains.gap.resource.components.impl.delegate.SingleValueResourceFactory
import jetbrains.gap.resource.metadata.DelegateProvider
import jetbrains.gap.resource.metadata.cachingReadOnlyDelegate
import jetbrains.gap.resource.metadata.delegate
import jetbrains.gap.resource.metadata.editableDelegate
import jetbrains.gap.resource.metadata.readOnlyDelegate
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.agile.Localization
import jetbrains.youtrack.agile.persistence.shouldSkipAsCardSubtask
import jetbrains.youtrack.agile.persistence.getReportedIssues
import jetbrains.youtrack.agile.persistence.getReportedIssuesSorted
import jetbrains.youtrack.agile.persistence.XdSprint
import jetbrains.youtrack.agile.settings.AgileColumn
import jetbrains.youtrack.agile.sprint.cell.BoardCell
import jetbrains.youtrack.agile.sprint.cell.OrderedBoardCell
import jetbrains.youtrack.agile.sprint.cell.UnorderedBoardCell
import jetbrains.youtrack.agile.sprint.row.BoardRow
import jetbrains.youtrack.agile.sprint.row.BoardSwimlanesResourceFactory
import jetbrains.youtrack.agile.sprint.row.OrphanRow
import jetbrains.youtrack.agile.sprint.timetracking.TimeTrackingData
import jetbrains.youtrack.agile.sprint.timetracking.TimeTrackingDataAccessor
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.util.asIterable
import jetbrains.youtrack.gaprest.db.util.create
import jetbrains.youtrack.gaprest.filters.gapRequest
import jetbrains.youtrack.persistent.XdIssue
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asQuery
import kotlinx.dnq.query.intersect

open class Board(
        open val sprint: Sprint? = null,
        open val query: String? = query()
) : DelegateProvider<Board>() {

  /**
   * Computed once and cached; each column is wrapped with this board as its owner, unlike
   * getColumns in the companion.
   */
  open val columns: Iterable<BoardColumn> by cachingReadOnlyDelegate {
    val agile = sprint!!.agile!!
    agile.xdEntity.sortedColumns.asIterable().map {
      BoardColumn(XodusDatabase.wrap(AgileColumn::class.java, it.entity), this)
    }
  }.resource(BoardColumnsResourceFactory)

  /**
   * Cached so that rows, loadCells and loadIssues all see the same orphan instance.
   */
  open val orphanRow: OrphanRow by cachingReadOnlyDelegate {
    OrphanRow(this)
  }.resource(SingleValueResourceFactory())

  var swimlanes: MutableCollection<BoardRow> by delegate<MutableCollection<BoardRow>> {
    sprint!!.xdEntity.agile.swimlaneSettingsLogic.getSwimlanes(this)
  }.resource(BoardSwimlanesResourceFactory)

  // a page of swimlanes selected by the $skipSwimlanes / $topSwimlanes request parameters
  open val trimmedSwimlanes: Iterable<BoardRow> by readOnlyDelegate {
    // With no parameters the page is the first 10 swimlanes; for example $skipSwimlanes=10 and
    // $topSwimlanes=5 give swimlanes 11 to 15, with the orphan row excluded before skipping.
    val skip = gapRequest?.getParameter("\$skipSwimlanes")?.toInt() ?: 0
    val top = gapRequest?.getParameter("\$topSwimlanes")?.toInt() ?: 10

    swimlanes.asSequence().filter { it !is OrphanRow }.drop(skip).take(top).asIterable()
  }

  /**
   * A new collection on each access, with the orphan row appended after all swimlanes.
   */
  internal val rows: Collection<BoardRow> get() = swimlanes + orphanRow

  open val swimlaneOrder: EntitySortOrder<out BoardRow> by editableDelegate {
    sprint!!.xdEntity.agile.swimlaneSettingsLogic.getSwimlaneOrder(this)
  }.resource(SingleValueResourceFactory())

  /**
   * Runs the query once on first access and keeps the issues in query order; the lazy mode has no
   * locking.
   */
  val filteredIssues: LinkedHashSet<XdIssue> by lazy(LazyThreadSafetyMode.NONE) {
    val result = LinkedHashSet<XdIssue>()
    result.addAll(filteredByQuery.asIterable())
    result
  }

  @get:JsonIgnore
  private val queryResult: Pair<XdQuery<XdIssue>, Iterable<SortProperty>> by lazy(LazyThreadSafetyMode.NONE) {
    sprint!!.xdEntity.getReportedIssuesSorted(query)
  }

  @get:JsonIgnore
  private val filteredByQuery: XdQuery<XdIssue> get() = queryResult.first

  /**
   * When the query sorts, cells are built unordered so they keep query order instead of the
   * board's own order.
   */
  val sortByQuery: Boolean
    get() = queryResult.second.isNotEmpty()

  /**
   * Set by loadIssues when it stops early at MAX_ISSUES_PROCESSED.
   */
  var tooManyIssues: Boolean = false

  /**
   * Null when the agile has no time-tracking accessor; otherwise it adds every row's data into a
   * fresh default, so rows must already carry data set by loadIssues.
   */
  val timeTrackingData: TimeTrackingData<*>? by readOnlyDelegate {
    TimeTrackingDataAccessor.getAccessor(sprint!!.xdEntity.agile)
            ?.let { accessor ->
              rows.fold(accessor.getDefaultTimeTrackingData()) { acc, row -> acc.apply { add(row.timeTrackingData!!) } }
            }
  }

  /**
   * The first of the logged-in user's drafts that passes the swimlane filter, belongs to this
   * sprint and can be accessed.
   */
  open val draftSwimlane: Issue? by readOnlyDelegate {
    val agile = sprint!!.agile!!
    val filteredSwimlanes = agile.xdEntity.swimlaneSettingsLogic.filterSwimlanes(DraftsProvider(loggedInUser).orderedDrafts.asQuery(XdIssue), true)
    val sprintLogic = agile.xdEntity.sprintLogic
    filteredSwimlanes.intersect(sprintLogic.getIssues(sprint!!.xdEntity)).asIterable()
            .mapLazy { XodusDatabase.wrap(Issue::class.java, it.entity) }
            .firstOrNull { it.canAccess() }
  }.resource(BoardDraftSwimlaneResourceFactory)

  // -1 means the issues have not been loaded yet
  private var _notOnBoardCount: Int = -1

  open val notOnBoardCount: Int
    get() {
      // The -1 sentinel is replaced as soon as loadIssues sets the counter to 0.
      if (_notOnBoardCount == -1) {
        loadIssues()
      }
      return _notOnBoardCount
    }

  /**
   * Creates one cell per row and column and registers it on both sides, so a cell can be reached
   * from its row or its column.
   */
  fun loadCells() {
    rows.forEach { row ->
      columns.forEach { column ->
        val cell = if (sortByQuery) UnorderedBoardCell(row, column) else OrderedBoardCell(row, column)
        row.addCell(cell)
        column.addCell(cell)
      }
    }
  }

  fun loadIssues() {
    val sprint = sprint
    val agile = sprint!!.agile!!
    // Keys are lower-cased value names, so "Open" and "open" reach the same column; if a name
    // repeats, the later column wins.
    val columnFieldToColumnMap = columns.flatMap { column -> column.agileColumn!!.fieldValues.map { it.name!!.toLowerCase() to column } }.toMap()
    val rowIdToRowMap = rows.associateBy { it.entityLocalId }
    var count = 0
    with(agile) {
      val swimlaneSettingsLogic = xdEntity.swimlaneSettingsLogic
      val sprintLogic = xdEntity.sprintLogic
      val xdSprint = sprint.xdEntity
      val accessor = TimeTrackingDataAccessor.getAccessor(xdEntity)
      // Resets are done first so that the totals built up by addIssue start from the defaults.
      rows.forEach { it.timeTrackingData = accessor?.getDefaultTimeTrackingData() }
      columns.forEach { it.timeTrackingData = accessor?.getDefaultTimeTrackingData() }
      // A board without a column field cannot place issues, so the request is rejected.
      val columnField = columnSettings.field ?: throw BadRequestException(Localization.noColumnField())
      val columnFieldType = columnField.xdEntity.type
      // Set to 0 before the loop so that onIssueNotOnBoard counts from zero and notOnBoardCount
      // treats the issues as loaded.
      _notOnBoardCount = 0
      val issueIdFilterOrMatchesSprint: (o: XdIssue) -> Boolean
      val issues = swimlaneSettingsLogic.filterSwimlanes(filteredByQuery, false)
      val entityIterable = issues.entityIterable.getAsEntityIterable()
      // subtasks are checked against the issues found by the query, or against the sprint when these are not available as a set
      issueIdFilterOrMatchesSprint = if (entityIterable is EntityIterableBase) {
        if (entityIterable === EntityIterableBase.EMPTY) {
          nop
        } else {
          // Loads the matched entity ids into a set in the current transaction, so each subtask
          // check is a set lookup.
          entityIterable.toSet(DnqUtils.getCurrentPersistentSession() as PersistentStoreTransaction).let { ids ->
            { issue: XdIssue -> ids.contains(issue.entity.id) }
          }
        }
      } else {
        { issue: XdIssue -> sprintLogic.matchesIssue(xdSprint, issue) }
      }
      for (issue in issues.asIterable()) {
        val value = getSingleValue(columnFieldType, columnField, issue)
        if (xdSprint.shouldSkipAsCardSubtask(issue, issueIdFilterOrMatchesSprint, swimlaneSettingsLogic)) {
          continue
        }
        // An issue with no column value has no column and is counted as not on the board.
        if (value == null) {
          onIssueNotOnBoard(issue)
          continue
        }
        val columnName = PrimitiveAssociationSemantics.get(value, "name", null) as String
        // The lookup is case-insensitive, matching the lower-cased keys built above.
        val column = columnFieldToColumnMap[columnName.toLowerCase()]
        if (column == null) {
          onIssueNotOnBoard(issue)
          continue
        }
        // Row is null when the issue's swimlane id matches no current row; such issues are neither
        // placed nor counted.
        val row = rowIdToRowMap[swimlaneSettingsLogic.getSwimlaneId(issue, xdSprint)]
        val swimlaneSettings = agile.swimlaneSettings
        // Hides orphan issues only when swimlanes are enabled and the agile hides the orphan row;
        // those issues count as not on the board.
        if (swimlaneSettings != null && swimlaneSettings.enabled && agile.hideOrphansSwimlane && row is OrphanRow) {
          onIssueNotOnBoard(issue)
          continue
        }
        if (issue.isReported && row != null) {
          addIssue(column, row, issue)
        }

        // Only issues that reach this point are counted, and the post-increment means the loop
        // stops after the 10002nd such issue.
        if (count++ > MAX_ISSUES_PROCESSED) {
          tooManyIssues = true
          break
        }
      }
      // Every cell is marked loaded, even after an early break.
      rows.forEach { row: BoardRow ->
        row.cells.forEach { cell: BoardCell ->
          cell.boardCellIssues.issuesLoaded = true
        }
      }
    }
  }

  fun filterIssues(q: String?): XdQuery<XdIssue> = sprint!!.xdEntity.getReportedIssues(q, false, true)

  /**
   * Only unresolved, reported issues add to the count.
   */
  private fun onIssueNotOnBoard(issue: XdIssue) {
    if (issue.resolved == null && issue.isReported) {
      _notOnBoardCount++
    }
  }

  private fun getSingleValue(customFieldType: CustomFieldType<*, *>, columnField: CustomField, issue: XdIssue): Entity? {
    // An entity value is used as it is; for a collection the first entity element is used, and an
    // empty collection gives null; any other value type is rejected.
    val value = customFieldType.getValue(issue.entity, columnField.entity) ?: return null

    if (value is Entity) {
      return value
    } else if (value is Iterable<*>) {
      val firstOf = value.firstOrNull { it is Entity } as Entity?
      if (firstOf != null) {
        return firstOf
      }
    } else {
      throw BadRequestException(Localization.badValueType())
    }
    return null
  }

  private fun addIssue(column: BoardColumn, row: BoardRow, issue: XdIssue) {
    val id = row.entityLocalId
    // Finds the column's cell for this row by local id, which is why loadCells has to run first.
    column.cells.find { it.row?.entityLocalId == id }!!.addIssue(XodusDatabase.wrap(Issue::class.java, issue.entity))
    row.timeTrackingData?.addIssue(issue)
    column.timeTrackingData?.addIssue(issue)
  }

  /**
   * The board shares its id with its sprint.
   */
  override val id: String
    get() = sprint!!.id

  override fun updateFrom(that: jetbrains.gap.resource.Entity) {
    super.updateFrom(that)
    // Incoming rows without an id are created; rows with an id update the matching current row;
    // current rows that were not matched are removed. For example, current {A,B} and incoming {A,
    // new} update A, remove B and add the new row.
    if (that.provides(Board::swimlanes)) {
      val currentIds = HashMap<String, BoardRow>()
      swimlanes.forEach { swimlane -> currentIds.put(swimlane.id, swimlane) }
      val toAdd = mutableListOf<BoardRow>()
      (that as Board).swimlanes.forEach { thatRow ->
        if (!thatRow.provides(BoardRow::id)) {
          toAdd.add(thatRow.create())
        } else {
          currentIds.remove(thatRow.id)?.updateFrom(thatRow)
        }
      }

      swimlanes.removeAll(currentIds.values)
      swimlanes.addAll(toAdd)
    }
    if (that.provides(Board::swimlaneOrder)) {
      swimlaneOrder.updateFrom((that as Board).swimlaneOrder)
    }
  }

  companion object {
    const val QUERY_PARAM_NAME = "issuesQuery"
    /**
     * The cap on issues loadIssues handles before it sets tooManyIssues.
     */
    val MAX_ISSUES_PROCESSED = 10000

    /**
     * Builds columns without a board owner, for callers that have only the sprint.
     */
    fun getColumns(sprint: XdSprint): Iterable<BoardColumn> {
      return sprint.agile.sortedColumns.asIterable().map {
        BoardColumn(XodusDatabase.wrap(AgileColumn::class.java, it.entity), null)
      }
    }
  }
}
