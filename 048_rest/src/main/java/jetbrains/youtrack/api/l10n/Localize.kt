/*
 * Builds delegated properties for message containers: each localizeN takes a message key and
 * yields a function of N arguments that asks localizer for that message, so the lookup happens on
 * each call of the function.
 */
package jetbrains.youtrack.api.l10n

import kotlin.properties.ReadOnlyProperty

/** An object whose properties are the messages of one part, each read through [localizer]. */
interface LocalizationMessagesContainer

/**
 * The delegate ignores the container and the property; only the key given here decides the
 * message.
 */
fun localize0(key: String) = ReadOnlyProperty<LocalizationMessagesContainer, () -> String> { _, _ ->
    { localizer.localizedMsg(key) }
}

fun localize1(key: String) = ReadOnlyProperty<LocalizationMessagesContainer, (Any?) -> String> { _, _ ->
    { a -> localizer.localizedMsg(key, a) }
}

fun localize2(key: String) = ReadOnlyProperty<LocalizationMessagesContainer, (Any?, Any?) -> String> { _, _ ->
    { a, b -> localizer.localizedMsg(key, a, b) }
}

fun localize3(key: String) = ReadOnlyProperty<LocalizationMessagesContainer, (Any?, Any?, Any?) -> String> { _, _ ->
    { a, b, c -> localizer.localizedMsg(key, a, b, c) }
}

fun localize4(key: String) = ReadOnlyProperty<LocalizationMessagesContainer, (Any?, Any?, Any?, Any?) -> String> { _, _ ->
    { a, b, c, d -> localizer.localizedMsg(key, a, b, c, d) }
}
