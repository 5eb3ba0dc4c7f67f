package jetbrains.jetpass.pojo.api.settings

import jetbrains.jetpass.api.settings.EndUserAgreement

/** An end user agreement as the program sets it itself, before it is stored. */
class EndUserAgreementImpl : EndUserAgreement {
    /**
     * The only value a caller can set; text and URL stay null and both versions stay zero.
     */
    var enabled: Boolean = false

    override fun isEnabled() = enabled
    override fun getText(): String? = null
    override fun getUrl(): String? = null
    override fun getMajorVersion() = 0
    override fun getMinorVersion() = 0
    override fun isRequiredForREST() = false
}
