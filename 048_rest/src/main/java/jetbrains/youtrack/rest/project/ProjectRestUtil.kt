package jetbrains.youtrack.rest.project

import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.customfields.persistence.fields
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.rest.RestEntities
import jetbrains.youtrack.rest.assertExist
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.query
import webr.framework.url.UrlUtil

/** The project with this short name; an unknown one answers 404. */
fun String.getProjectById(): XdProject {
    val project = XdProject.findByKey(this)
    // True asks that the project exist. The !! below relies on assertExist having thrown when the
    // project is null.
    assertExist(RestEntities.PROJECT, project, this, true)
    return project!!
}

/** Answers 409 when a project with this short name exists. */
fun String.checkProjectDoesntExist() {
    // False asks that no project with this key exist.
    assertExist(RestEntities.PROJECT, XdProject.findByKey(this), this, false)
}

fun String.getProjectUrl(): UrlUtil.Url = UrlUtil.getRestPathUri("admin", "project").addPathElements(this)

/** Deletes the project with its issues and its fields. */
fun XdProject.deleteProject() {
    // Issues and fields are copied into lists before any is deleted, so no query is read while its
    // results are removed. The project itself goes last.
    XdIssue.all().query(XdIssue::project eq this).asSequence().toList().forEach { it.delete() }
    fields.asSequence().toList().forEach(XdProjectCustomField::delete)
    delete()
}
