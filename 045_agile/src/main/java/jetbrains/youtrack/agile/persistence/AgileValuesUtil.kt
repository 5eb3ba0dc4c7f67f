/*
 * Extension functions that answer value questions for an agile board's custom fields across all of
 * the board's projects: whether a named value may be edited, which values a field can take, which
 * projects accept new issues, and which value a required field can still take. Each resolves a
 * field prototype to the project field and bundle of every project, then merges bundles or values
 * across projects. Value lists keep first-seen order. User bundles contribute the logins of users
 * who are not banned.
 */
package jetbrains.youtrack.agile.persistence

import jetbrains.charisma.customfields.persistence.findProjectField

import jetbrains.charisma.customfields.complex.common.BundleFieldType
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.customfields.persistence.fields.XdBundle
import jetbrains.charisma.customfields.persistence.fields.XdFieldBundle
import jetbrains.charisma.customfields.persistence.fields.XdUsersBundle
import jetbrains.charisma.keyword.predefinedFieldProject
import jetbrains.charisma.keyword.predefinedFieldService
import jetbrains.charisma.main.isNotEmpty
import jetbrains.charisma.persistent.xdLoggedInUser
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.agile.Localization
import jetbrains.youtrack.api.customfields.DetalizationLevel
import jetbrains.youtrack.api.customfields.FieldValueRenderer
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.gaprest.db.util.asIterable
import jetbrains.youtrack.gaprest.db.util.fromXdEntity
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.persistent.XdUser
import kotlinx.dnq.toXd
import kotlinx.dnq.query.ne
import kotlinx.dnq.query.query
import kotlinx.dnq.query.asSequence

/**
 * Returns true only for a bundle-typed prototype where every bundle containing the name allows
 * UPDATE; if no bundle contains the name, `all` over the empty list also yields true.
 */
fun XdAgile.isValueEditable(field: IField?, name: String): Boolean {
    if (field != null) {
        val prototype = field.customFieldPrototype?.toXd<XdCustomFieldPrototype>()
        if (prototype != null) {
            if (prototype.type !is BundleFieldType) return false

            return getAllFieldBundles(prototype)
                    .filter { it.findElement(name) != null }
                    .all { it.isAccessible(Operation.UPDATE) }
        }
    }
    return false
}

/**
 * Projects without the field are skipped, and a bundle shared by several projects appears once
 * because of `distinct`.
 */
fun XdAgile.getAllFieldBundles(prototype: XdCustomFieldPrototype): Iterable<XdBundle<*>> =
        projects.asSequence().mapNotNull { it.findProjectField(prototype)?.bundle }
                .distinct()
                .asIterable()


fun XdAgile.getProjectsForIssueCreation(user: XdUser = xdLoggedInUser): Iterable<XdProject> = projects
        .asIterable()
        .filter { user.hasPermissionInProject(Permission.CREATE_ISSUE, it) }

fun XdAgile.getPossibleValues(field: XdCustomFieldPrototype, user: XdUser? = null): Iterable<String> {
    return projects.asIterable().getPossibleValues(field, user)
}

/**
 * A null user skips the READ check, so every project field is used. Project order decides value
 * order: if one project yields "Open" and a later one "open", only "Open" is kept. Logins are not
 * checked against lowercaseValues.
 */
fun Iterable<XdProject>.getPossibleValues(field: XdCustomFieldPrototype, user: XdUser?): LinkedHashSet<String> {
    val result: LinkedHashSet<String> = linkedSetOf()
    val lowercaseValues = hashSetOf<String>()
    val projectCustomFields = mapNotNull { it.findProjectField(field) }
            .filter { user == null || it.isAccessible(Operation.READ, user) }
    projectCustomFields.forEach { projectCustomField ->
        val bundle = projectCustomField.bundle
        if (bundle is XdFieldBundle) {
            // values differing only in letter case from an already collected one are skipped
            val values = bundle.sortedValues
                    .asSequence()
                    .map { it.name }
                    .filter { lowercaseValues.add(it.toLowerCase()) }
            result.addAll(values)
        } else if (bundle is XdUsersBundle) {
            result.addAll(bundle.getUsers()
                    .query(XdUser::banned.ne(true))
                    .asSequence()
                    .map { it.login })
        }
    }
    return result
}

fun XdAgile.getPossibleValues(field: IField, user: XdUser? = null): Iterable<String> {
    // The project field lists project short names and instant fields offer nothing. Any other
    // field must have a prototype, or `!!` throws.
    if (field == predefinedFieldProject) {
        return projects.asIterable().map { it.shortName }
    } else if (predefinedFieldService.instantFields.contains(field)) {
        return arrayListOf()
    } else {
        val xdField = field.customFieldPrototype!!.toXd<XdCustomFieldPrototype>()
        return getPossibleValues(xdField, user)
    }
}

/**
 * Chooses a value for a required field from the values not in usedValues. It returns null when the
 * field may be empty, has no bundle, or its bundle is neither a user nor a field bundle.
 */
fun XdProjectCustomField.getUnusedValueForProject(usedValues: Iterable<String>): Any? {
    if (canBeEmpty) return null
    val bundle = bundle ?: return null
    val defaultValues = defaultValues

    val allValues = let {
        if (bundle is XdUsersBundle) {
            return@let bundle.getUsers().query(XdUser::banned.ne(true)).asIterable().map { it.login }
        } else if (bundle is XdFieldBundle) {
            return@let bundle.children.asIterable().map { it.name }
        } else return null
    }

    // Example: bundle values A, B, C with A used leaves B, C; if the defaults include C, element C
    // is returned, otherwise B.
    val availableValues = allValues.minus(usedValues)
    if (defaultValues.isNotEmpty()) {
        // Defaults are rendered without localization, so their presentations can be compared with
        // the plain names or logins in availableValues.
        val renderer = prototype.type.getSingleValueRenderer(null) as FieldValueRenderer<Entity>
        val presentations = defaultValues.map { renderer.getPresentation(fromXdEntity(it) as Entity, DetalizationLevel.PRIMITIVE_NO_LOCALIZATION) }.asIterable()
        val intersection = availableValues.intersect(presentations).firstOrNull()
        if (intersection != null) {
            return bundle.findElement(intersection)
        }
    }
    return availableValues.firstOrNull()?.let { bundle.findElement(it) }

}

fun XdAgile.getDefaultSprintName(): String = Localization.defaultSprintName()
