package jetbrains.mps.webr.rpc.rest.json.runtime.fieldQuery

/**
 * An orderBy request parameter that does not parse.
 */
class OrderByParseException(message: String, cause: Throwable) : RuntimeException(message, cause)
