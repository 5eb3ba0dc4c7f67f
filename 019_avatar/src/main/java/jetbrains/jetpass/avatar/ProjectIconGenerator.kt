/*
 * Produces SVG project icon bytes. generateIcon uppercases the project key and picks one of 11
 * colour strings by hashing the lowercased project name. renderImage then fills a template that is
 * loaded once from a resource.
 */
package jetbrains.jetpass.avatar

import kotlin.math.absoluteValue

object ProjectIconGenerator : ImageGenerator() {
    enum class Size constructor(val boxSize: Int) {
        S32(32),
        S48(48),
        S128(128)
        ;

        companion object {
            /**
             * Returns the smallest size whose boxSize covers the request. For example, 40 gives
             * S48, and 200 falls back to S128.
             */
            fun approximate(size: Int): Size {
                return Size.values().find { it.boxSize >= size } ?: Size.values().last()
            }
        }
    }

    fun generateIcon(projectKey: String, projectName: String, size: Size = Size.S128, devicePixelRatio: Double = 2.0): ByteArray {
        val key = projectKey.toUpperCase()
        return renderImage(key, colors[projectName.toLowerCase().hashCode().absoluteValue % colors.size])
    }

    val templateImage: String by lazy {
        val resourceAsStream = ProjectIconGenerator::class.java.getResourceAsStream("project-icon-template.svg")
        resourceAsStream.reader().readText()
    }
    val colors: List<String> = listOf(
        "#00d4db",
        "#0ed5eb",
        "#00c4f5",
        "#18b1f2",
        "#3ce6ad",
        "#d175ff",
        "#e875ff",
        "#ff8aff",
        "#ff8ac8",
        "#ff70a0",
        "#ffb47a"
    )

    fun renderImage(letters: String, color: String): ByteArray {
        return templateImage
            .replace("\${key}", letters.take(3))
            .replace("\${color}", color)
            .toByteArray()
    }
}
