package com.intellij.hub.auth.oauth2.token

/** An access token issued with a refresh token, known by its id. */
class RefreshToken(data: AccessTokenData, keyVersion: Int, signature: ByteArray, val refreshTokenID: String) :
    AccessToken(data, keyVersion, signature)
