package jetbrains.charisma.smartui.parser.searchRequest

import jetbrains.charisma.smartui.parser.search.SyntaxError
import jetbrains.charisma.smartui.persistent.Context
import jetbrains.mps.webr.runtime.templateComponent.LogicException

/** A search that cannot be read where it must be: the message, then what is wrong in it. */
class ParseErrorException(errors: List<SyntaxError>, @Suppress("UNUSED_PARAMETER") context: Context, @Suppress("UNUSED_PARAMETER") key: String, message: String) :
        LogicException("$message: ${errors.joinToString()}")
