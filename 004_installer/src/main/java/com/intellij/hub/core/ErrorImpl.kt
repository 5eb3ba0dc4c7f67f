package com.intellij.hub.core

import java.net.URI

/**
 * A plain error value; the description, when given, is the message for developers.
 */
class ErrorImpl(
    private val name: String,
    private val statusCode: Int,
    private val message: String,
    private val description: String? = null
) : Error {
  override fun getError(): String = name

  override fun getStatusCode(): Int = statusCode

  override fun getMessage(): String = message

  /**
   * Null when no description was given.
   */
  override fun getDeveloperMessage(): String? = description

  /**
   * A plain error names no page and no form field.
   */
  override fun getURI(): URI? = null

  override fun getField(): String? = null
}
