/*
 * Wraps the receiver so that reading past maxSize characters throws.
 */
package jetbrains.jetpass.core.io

import java.io.Reader

fun Reader.limitSize(maxSize: Long, getException: () -> Exception) = SizeLimitingReader(this, maxSize, getException)
