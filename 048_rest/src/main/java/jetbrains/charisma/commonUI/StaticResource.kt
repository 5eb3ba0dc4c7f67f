package jetbrains.charisma.commonUI

import webr.framework.url.UrlUtil

/** A static file of the web application, by its path in it. */
class StaticResource(private val path: String) {
    /**
     * The base URL and the path are joined by one slash, so the path is given without a leading
     * one.
     */
    fun getURL(): String = UrlUtil.getBaseUrl() + "/" + path
}
