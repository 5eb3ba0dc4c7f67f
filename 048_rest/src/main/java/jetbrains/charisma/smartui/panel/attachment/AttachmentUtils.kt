package jetbrains.charisma.smartui.panel.attachment

import jetbrains.charisma.maintenance.MaintenanceUtil
import jetbrains.charisma.persistent.xdApplicationMetaData
import jetbrains.mps.internationalization.runtime.Localizer
import jetbrains.springframework.configuration.runtime.ServiceLocator
import webr.framework.controller.BaseApplication

/** What the attach dialogs tell about the browser and the upload limit. */
class AttachmentUtils {
    /** Whether the browser pastes images from the clipboard as WebKit browsers do. */
    fun webkitPasteSupport(): Boolean = BaseApplication.getRequest()?.getHeader("User-Agent")?.contains("AppleWebKit") == true

    /**
     * Puts the application's upload limit, formatted as a file size, into the localized message
     * found under this key.
     */
    fun getMaxUploadSizeDescription(): String = (ServiceLocator.getBean("localizer") as Localizer).localizedMsg(
            "AttachmentUtils.Maximum_file_size_{0}", MaintenanceUtil.formatFileSizeNoParenthesis(xdApplicationMetaData.maxUploadFileSize))
}
