/*
 * Checks how LocaleContainer maps tags to locales, falling back to its default for unknown or null
 * tags, and how it reads extra locales and their translation files from a custom folder on disk.
 */
package jetbrains.jetpass.locale

import java.io.File
import java.nio.file.Files
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class LocaleContainerTest {

    @Test
    fun `a tag resolves to the locale of its language, an unknown tag to the default`() {
        val container = LocaleContainer()
        // Region and separator do not matter here: de-DE and en_GB resolve by their language.
        assertSame(PredefinedLocale.GERMAN, container.fromTag("de-DE"))
        assertSame(PredefinedLocale.ENGLISH, container.fromTag("en_GB"))
        assertSame(CommunityLocale.CZECH, container.fromTag("cz"))
        // An unknown tag gives null from the nullable form but the default from fromTag, and so
        // does a null tag.
        assertNull(container.fromTagNullable("xx-YY"))
        assertSame(container.default, container.fromTag("xx-YY"))
        assertSame(container.default, container.fromTag(null))
    }

    @Test
    fun `a custom locale folder gives a locale and its translations`() {
        val dir = Files.createTempDirectory("locales").toFile()
        // Only the folder named like a locale, eo_XX, should become a locale; the folder
        // not-a-locale and the file at the root are there to be ignored, and secret.json is the
        // target of the path check below.
        val custom = File(dir, "eo_XX").apply { mkdirs() }
        File(custom, "messages.json").writeText("{\"Save\": \"Konservi\"}")
        File(dir, "not-a-locale").mkdirs()
        File(dir, "secret.json").writeText("{}")

        val container = LocaleContainer()
        container.setCustomLocalesLocation(dir.path)

        val locale = container.fromTag("eo_XX")
        assertEquals("eo", locale.language)
        assertEquals("XX", locale.region)
        assertTrue(locale in container.getAvailableLocales(false).toList())
        assertEquals("{\"Save\": \"Konservi\"}", container.getCustomTranslation(locale, "messages.json")!!.reader().readText())
        // a path that leaves the locale folder is cut to its file name
        assertNull(container.getCustomTranslation(locale, "../secret.json"))
        // A predefined locale has no custom translation file, even with a custom folder set.
        assertNull(container.getCustomTranslationFile(PredefinedLocale.ENGLISH, "messages.json"))
        // With the custom folder, the available locales are all the predefined ones, the one
        // custom locale and all the community ones; not-a-locale adds none.
        assertEquals(PredefinedLocale.values().size + 1 + CommunityLocale.values().size, container.getAvailableLocales(true).count())
    }
}
