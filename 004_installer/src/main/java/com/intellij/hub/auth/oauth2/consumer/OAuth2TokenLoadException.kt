package com.intellij.hub.auth.oauth2.consumer

/** An OAuth 2.0 server refused to give a token: its error code and description. */
class OAuth2TokenLoadException(val error: String, val developerMessage: String?, cause: Throwable? = null) :
    Exception(if (developerMessage.isNullOrEmpty()) error else "$error: $developerMessage", cause)
