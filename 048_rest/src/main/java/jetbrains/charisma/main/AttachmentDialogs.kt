/*
 * Maps action names to handlers that read the issue or attachment from the current request's
 * parameters and then render or drive the attach and image-tool templates, with beans fetched from
 * the service locator. Each handler that changes data hands the template a callback. The callback
 * queues a command response that calls commonController.issueChanged or
 * commonController.attachmentChanged with the entity's id as an escaped JavaScript string.
 */
package jetbrains.charisma.main

import jetbrains.charisma.plugins.AttachTemplates
import jetbrains.charisma.smartui.content.FileAction
import jetbrains.exodus.entitystore.Entity
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil
import jetbrains.mps.webr.rpc.rest.provider.exception.ForbiddenException
import jetbrains.mps.webr.runtime.converter.TypeConvertManager
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdIssueAttachment
import kotlinx.dnq.toXd
import webr.framework.controller.BaseApplication

/**
 * What the issue page does with the attach and image-tool dialogs, as actions of the template servlet: it shows
 * the attach actions, attaches to an issue and opens an attachment in the image tool. Its callbacks tell the
 * page which issue or attachment changed.
 */
object AttachmentDialogs {
    /**
     * The map is handed to the template servlet. Only "attachActions" returns markup; the other
     * two return null, so their output is only the command responses queued on their components.
     */
    val actions: Map<String, () -> String?> = mapOf(
            "attachActions" to { actionsComponent().render() },
            "attach" to ::attach,
            "editImage" to ::editImage)

    /**
     * A getter, so the bean is looked up again on every access rather than kept.
     */
    private val attachTemplates get() = ServiceLocator.getBean("attachTemplates") as AttachTemplates

    /**
     * The parameter's text is converted to an entity, and the entity is kept only if its type
     * matches. A null conversion result or an entity of another type throws NoSuchElementException
     * naming the parameter, e.g. "No issue".
     */
    private fun entity(parameter: String, type: String): Entity =
            (ServiceLocator.getBean("typeConvertManager") as TypeConvertManager).fromString(BaseApplication.getRequest().getParameter(parameter), Entity::class.java.name)
                    ?.let { it as Entity }?.takeIf { it.type == type } ?: throw NoSuchElementException("No $parameter")

    private fun changed(component: TemplateComponent, what: String) = _FunctionTypes._void_P1_E0<Entity?> {
        // The id goes through JsStringUtil.stringLiteral before it is put inside the quotes of the
        // script call.
        component.addCommandResponse("commonController.${what}Changed(\"${JsStringUtil.stringLiteral(it?.toIdString())}\");")
    }

    /** The window's attach actions, with the page's default callback. */
    private fun actionsComponent(): TemplateComponent = TemplateActionController.getController().getComponent(attachTemplates.actionsTemplate).apply {
        // putIfAbsent leaves a defaultCallback the component already holds in place, so repeated
        // calls do not replace it.
        templateParameters.putIfAbsent("defaultCallback", changed(this, "issue"))
    }

    private fun attach(): String? {
        // The "type" parameter defaults to ATTACH_FILE. Text that is no FileAction name makes
        // valueOf throw IllegalArgumentException.
        val type = FileAction.valueOf(BaseApplication.getRequest().getParameter("type") ?: FileAction.ATTACH_FILE.name)
        val component = actionsComponent()
        // The component carries the default callback from actionsComponent and also gets an
        // explicit one; both report issue changes.
        attachTemplates.attach(component, type, entity("issue", XdIssue.entityType), null, changed(component, "issue"))
        return null
    }

    private fun editImage(): String? {
        val attachment = entity("attachment", XdIssueAttachment.entityType)
        // Update permission is checked first, so a user who may only read gets ForbiddenException
        // and no dialog component is fetched.
        if (!attachment.toXd<XdIssueAttachment>().isAccessible(Operation.UPDATE)) throw ForbiddenException("You may not change the attachment")
        val component = TemplateActionController.getController().getComponent(attachTemplates.imageToolDialogTemplate)
        // Unlike attach, this callback reports an attachment change, not an issue change.
        attachTemplates.showImageToolDialog(component, attachment, changed(component, "attachment"))
        return null
    }
}
