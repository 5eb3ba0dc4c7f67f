package jetbrains.jetpass.auth.module.dnq.serialization

import com.fasterxml.jackson.databind.JsonNode

/** The text of the field; null when the node has no such field or it is null. */
fun JsonNode.getText(key: String): String? = get(key)?.takeUnless { it.isNull }?.asText()

/**
 * Null unless the field holds a JSON object.
 */
fun JsonNode.getObject(key: String): JsonNode? = get(key)?.takeIf { it.isObject }

/**
 * Null unless the field is a JSON boolean, so the text "true" gives null.
 */
fun JsonNode.getBoolean(key: String): Boolean? = get(key)?.takeIf { it.isBoolean }?.asBoolean()
