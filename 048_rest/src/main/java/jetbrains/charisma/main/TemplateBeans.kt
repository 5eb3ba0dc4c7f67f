/*
 * Builds the Spring singletons the web templates reach by bean name, and on construction fills
 * DnqUtils' map of legacy persistent classes. Each bean method runs once per context, except
 * allUsersGroup: it is prototype-scoped, so each lookup reads the group again in whatever session
 * is current. Beans that only wrap shared values (current user, metadata, visibility factory) hand
 * those same objects to the templates.
 */
package jetbrains.charisma.main

import java.io.InputStreamReader
import java.util.Properties
import jetbrains.charisma.commonUI.StaticResource
import jetbrains.charisma.persistence.user.UserImpl
import jetbrains.charisma.persistent.IssueAttachmentImpl
import jetbrains.charisma.persistent.IssueImpl
import jetbrains.charisma.persistent.currentUser
import jetbrains.charisma.persistent.security.getVisibilityOptionsProviderFactory
import jetbrains.charisma.persistent.xdApplicationMetaData
import jetbrains.charisma.smartui.panel.attachment.AttachmentUtils
import jetbrains.charisma.smartui.panel.attachment.ImageFilePreviewTemplate
import jetbrains.exodus.entitystore.Entity
import jetbrains.mps.internationalization.runtime.LocaleUtil
import jetbrains.mps.internationalization.runtime.Localizer
import jetbrains.mps.internationalization.runtime.Messages
import jetbrains.mps.internationalization.runtime.MessagesContainer
import jetbrains.mps.webr.htmlComponent.runtime.KeyContainer
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.misc.ImageSupport
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdIssueAttachment
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.persistent.XdUserGroup
import org.springframework.beans.factory.config.ConfigurableBeanFactory
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.context.annotation.Scope

/**
 * The beans that the tracker's web templates look up by name: the messages (the default ones from
 * messages/<name>.properties, translations from translations/<locale>/<name>.properties), the shortcuts, the current user, the
 * helpers of the attachment dialogs and the legacy classes of the entity types.
 */
@Configuration
open class TemplateBeans {
    /**
     * Runs when Spring instantiates this configuration, before its bean methods are called. putAll
     * overwrites any class already registered for these three types.
     */
    init {
        // the legacy classes of the entity types, which the templates reach through DnqUtils
        DnqUtils.persistentClassInstances.putAll(mapOf(XdUser.entityType to UserImpl, XdIssue.entityType to IssueImpl,
                XdIssueAttachment.entityType to IssueAttachmentImpl))
    }

    @Bean
    open fun messagesContainer() = MessagesContainer().apply {
        setMessages(ServiceLocator.getResources("messages/*.properties").map { resource ->
            Messages(Properties().apply { InputStreamReader(resource.inputStream, Charsets.UTF_8).use { load(it) } }, LocaleUtil.DEFAULT_LOCALE)
        })
    }

    @Bean
    open fun localizer() = Localizer().apply { setMessagesContainer(messagesContainer()) }

    @Bean
    open fun keyContainer() = KeyContainer().apply {
        // Keys are the names the templates look up; values are key strokes as text. For example,
        // ImageTool_Undo is Ctrl+Z and ImageTool_Redo is the same with Shift added.
        setKeyStrokes(mapOf("AddFile" to "Alt+Shift+A", "Submit" to "Ctrl+Enter", "ImageTool_Crop" to "C", "ImageTool_Blur" to "B",
                "ImageTool_Brush" to "P", "ImageTool_Text" to "T", "ImageTool_Clear" to "Delete", "ImageTool_Highlighting" to "H",
                "ImageTool_Undo" to "Ctrl+Z", "ImageTool_Redo" to "Ctrl+Shift+Z", "ImageTool_Scrolling" to "Space"))
    }

    /**
     * The bean is the shared currentUser object itself, taken once when the context refreshes.
     */
    @Bean
    open fun currentUser() = currentUser

    /**
     * Each of these helpers is built with its no-argument constructor, and nothing is set on it
     * here.
     */
    @Bean
    open fun attachmentUtils() = AttachmentUtils()

    @Bean
    open fun imageFilePreviewTemplate() = ImageFilePreviewTemplate()

    @Bean
    open fun imageSupport() = ImageSupport()

    /**
     * The factory is obtained once, at context refresh, and kept as a singleton.
     */
    @Bean
    open fun visibilityOptionsProviderFactory() = getVisibilityOptionsProviderFactory()

    /** The all-users group, read in the session of the request. */
    @Bean
    @Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
    open fun allUsersGroup(): Entity = XdUserGroup.allUsers.entity

    @Bean
    open fun applicationMetaData() = xdApplicationMetaData

    /**
     * The name has underscores, so it is given explicitly; otherwise the bean would be named after
     * the method, attachmentInputUi.
     */
    @Bean(name = ["attachment_input_ui"])
    open fun attachmentInputUi() = StaticResource("scripts/attachment-input.js")
}
