/*
 * Deprecated workflow extension functions on project versions, sprints and boards that simply
 * forward to existing properties, kept only for the older API; the annotations on each one decide
 * which API flavours publish it.
 */
package jetbrains.youtrack.agile.obsolete

import jetbrains.charisma.customfields.persistence.fields.XdProjectVersion
import jetbrains.youtrack.agile.persistence.XdAgile
import jetbrains.youtrack.agile.persistence.XdSprint
import jetbrains.youtrack.api.workflow.annotations.ApiDoc
import jetbrains.youtrack.api.workflow.annotations.ApiJsIgnore
import jetbrains.youtrack.api.workflow.annotations.ApiKtIgnore
import jetbrains.youtrack.api.workflow.annotations.ApiMethod
import jetbrains.youtrack.api.workflow.annotations.ApiMpsIgnore
import jetbrains.youtrack.api.workflow.annotations.ApiScope
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.persistent.XdUser

/**
 * Always returns null whatever project is passed; the empty scopes list and the JS and Kotlin
 * ignore annotations keep it out of those APIs.
 */
@ApiDoc("@deprecated")
@ApiMethod(scopes = [])
@ApiJsIgnore
@ApiKtIgnore
@Deprecated(message = "Initially it was deprecated to remove dependency from CF to Agile")
fun XdProjectVersion.getSprint(project: XdProject): XdSprint? = null

@Deprecated("Use property directly, remove when MPS-based API is removed", replaceWith = ReplaceWith("this.archived"))
@ApiMethod(scopes = [ApiScope.WORKFLOW])
@ApiMpsIgnore
@ApiDoc("If the sprint is currently archived, this property is `true`.")
fun XdSprint.isArchived(): Boolean = archived

/**
 * Unlike its neighbours it carries no MPS ignore annotation, so it stays visible there as well.
 */
@Deprecated("Use property directly, remove when MPS-based API is removed", replaceWith = ReplaceWith("this.name"))
@ApiMethod(scopes = [ApiScope.WORKFLOW])
@ApiDoc("The name of the sprint.")
fun XdSprint.getName(): String = name

/**
 * Reads the board's owner and exposes it under the name author.
 */
@Deprecated("Use property directly, remove when MPS-based API is removed", replaceWith = ReplaceWith("this.owner"))
@ApiMethod(scopes = [ApiScope.WORKFLOW])
@ApiMpsIgnore
@ApiDoc("The user who created the board.")
val XdAgile.author: XdUser
    get() = owner
