/*
 * Derives property-style names from reflected function or method names by dropping a get or is
 * prefix and lowercasing a leading abbreviation.
 */
package jetbrains.jetpass.core.lang

import java.lang.reflect.Method
import kotlin.reflect.KFunction

val KFunction<*>.strippedName: String
    get() = name.stripName()

val Method.strippedName: String
    get() = name.stripName()

/**
 * For example, "getURLPath" becomes "URLPath". U, R and L are lowercased, and P is kept because
 * the next letter is lowercase, which gives "urlPath".
 */
private fun String.stripName() =
    removePrefix("get")
        .removePrefix("is")
        .let { name ->
            var isReadingLeadingAbbreviation = true
            name.asSequence().mapIndexed { i, char ->
                if (isReadingLeadingAbbreviation) {
                    isReadingLeadingAbbreviation = when {
                        !char.isUpperCase() -> false // the leading abbreviation has ended
                        i == 0 -> true // the first letter is upper case
                        name.getOrNull(i + 1)?.isUpperCase() ?: false -> true // the previous and the next letters are upper case
                        else -> false
                    }
                } else {
                    // Once the leading run ends it never restarts, so any later capitals stay as
                    // they are.
                    isReadingLeadingAbbreviation = false
                }
                if (isReadingLeadingAbbreviation) char.toLowerCase() else char
            }
        }
        .joinToString("")
