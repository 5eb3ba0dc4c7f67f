package jetbrains.mps.webr.rpc.rest.json.runtime.fieldQuery

/**
 * A fields request parameter that does not parse.
 */
class FieldsExpressionParseException(message: String, cause: Throwable) : RuntimeException(message, cause)
