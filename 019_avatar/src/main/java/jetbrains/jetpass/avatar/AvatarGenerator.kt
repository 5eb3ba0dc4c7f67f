/*
 * Produces SVG avatar bytes for a name. extractLetters reduces the name to two uppercase initials.
 * generateAvatar hashes the lowercased name to pick a gradient pair from colors. renderImage then
 * puts the initials and both hex colours into the SVG template for the chosen Size. Each Size
 * reads its template from a resource only when the template is first needed.
 */
package jetbrains.jetpass.avatar

import java.awt.Color
import kotlin.math.absoluteValue

object AvatarGenerator : ImageGenerator() {
    enum class Size constructor(val boxSize: Int, val letters: Int, templateName: String) {
        S18(18, 1, "avatar-18.svg"),
        S24(24, 2, "avatar-24.svg"),
        S32(32, 2, "avatar-32.svg"),
        S40(40, 2, "avatar-40.svg");

        companion object {
            /**
             * Sizes are declared in ascending boxSize order, so this returns the first one at
             * least as large as the request. For example, 20 gives S24, and 50 falls back to the
             * last entry, S40.
             */
            fun approximate(size: Int): Size {
                return Size.values().find { it.boxSize >= size } ?: Size.values().last()
            }
        }

        val templateName: String = templateName
        /**
         * The template is read once per enum constant. The relative name is resolved against the
         * package of AvatarGenerator.
         */
        val templateImage: String by lazy {
            val resourceAsStream = AvatarGenerator::class.java.getResourceAsStream(templateName)
            resourceAsStream.reader().readText()
        }
    }

    /**
     * There are 21 gradient pairs, and generateAvatar uses the name hash modulo this count as the
     * index.
     */
    val colors: List<Pair<Color, Color>> = listOf(
            Color(0x60A800) to Color(0xD5CA00),
            Color(0x21D370) to Color(0x03E9E1),
            Color(0x3BA1FF) to Color(0x36E97D),
            Color(0x00C243) to Color(0x00FFFF),
            Color(0x4BE098) to Color(0x627FFF),
            Color(0x168BFA) to Color(0x26F7C7),
            Color(0x9D4CFF) to Color(0x39D3C3),
            Color(0x0A81F6) to Color(0x0ACFF6),
            Color(0x765AF8) to Color(0x5A91F8),
            Color(0x9E54FF) to Color(0x0ACFF6),
            Color(0xB345F1) to Color(0x669DFF),
            Color(0x765AF8) to Color(0xC059EE),
            Color(0x9039D0) to Color(0xC239D0),
            Color(0x9F2AFF) to Color(0xFD56FD),
            Color(0xAB3AF2) to Color(0xE40568),
            Color(0x9F2AFF) to Color(0xE9A80B),
            Color(0xD50F6B) to Color(0xE73AE8),
            Color(0xED5502) to Color(0xE73AE8),
            Color(0xED358C) to Color(0xDBED18),
            Color(0xED358C) to Color(0xF9902E),
            Color(0xFF7500) to Color(0xFFCA00)
    )

    fun generateAvatar(name: String, size: Size, devicePixelRatio: Double): ByteArray {
        val letters = extractLetters(name)
        // extractLetters always returns two characters, and S18 keeps only the first. Because the
        // name is lowercased before hashing, "Ann" and "ann" get the same colour pair.
        return renderImage(letters.substring(0 until size.letters), size, colors[name.toLowerCase().hashCode().absoluteValue % colors.size])
    }

    fun renderImage(letters: String, size: Size, color: Pair<Color, Color>): ByteArray {
        // This call needs at least size.letters characters in letters, or substring throws.
        val text = letters.substring(0, size.letters)
        return size.templateImage
            .replace("\${text}", text)
            .replace("\${fromColor}", "#%06X".format(color.first.rgb and 0xFFFFFF))
            .replace("\${toColor}", "#%06X".format(color.second.rgb and 0xFFFFFF))
            .toByteArray()
    }

    fun extractLetters(name: String): String {
        // Runs of whitespace, dots and underscores split the name, and empty pieces are dropped.
        // For example, "john.doe" gives "JD".
        val names = name.split("[\\s._]+".toRegex()).filter { it.isNotEmpty() }
        return when {
            names.size >= 2 -> names[0].first().toUpperCase().toString() + names[1].first().toUpperCase()
            // A single part such as "anna" gives "AN", and "a" gives "AX". An empty name, or one
            // made only of separators, gives "XX".
            names.size == 1 -> if (names[0].length >= 2) names[0].toUpperCase().substring(0, 2) else names[0].first().toUpperCase() + "X"
            else -> "XX"
        }
    }
}
