/*
 * Wraps the receiver so that reading past sizeLimit bytes throws.
 */
package jetbrains.jetpass.core.io

import java.io.InputStream

fun InputStream.limitSize(sizeLimit: Long, getException: () -> Exception) = SizeLimitingInputStream(this, sizeLimit, getException)
