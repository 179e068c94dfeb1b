/*
 * Checks the string tables behind Strings and AppLocale. Every supported language's properties
 * file must fill every string and the plural forms that language needs. An empty language choice
 * must follow the JVM default locale when it is supported and fall back to English otherwise.
 * Plural selection must follow each language's rules. The tests change the global default locale
 * and the active language, so restore() puts both back after each test.
 */
package com.syvoto.app

import java.util.Locale
import java.util.Properties
import kotlin.test.assertEquals
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test

class StringsTest {
    /**
     * Captured when the test instance is built, before any test changes the default locale.
     */
    private val system = Locale.getDefault()

    @AfterEach
    fun restore() { Locale.setDefault(system); Strings.use("en") }

    @Test
    fun `every language has every text and its plural categories`() {
        // withDefault only affects getValue: every language not listed needs "one other", while
        // Arabic needs all six categories.
        val plurals = mapOf("ar" to "zero one two few many other").withDefault { "one other" }
        for ((lang, _) in AppLocale.supported) {
            val p = Properties().apply { load(Strings::class.java.getResourceAsStream("/strings/$lang.properties")!!.reader()) }
            // Example: in Arabic, the plural expires_days needs expires_days.zero through
            // expires_days.other, six keys; German needs only expires_days.one and
            // expires_days.other.
            val want = R.stringNames + R.pluralNames.flatMap { n -> plurals.getValue(lang).split(' ').map { "$n.$it" } }
            // Lists every missing or blank key at once, with the language as the message; an empty
            // list passes.
            assertEquals(emptyList(), want.filter { p.getProperty(it).isNullOrBlank() }, lang)
        }
    }

    @Test
    fun `no chosen language follows the system one when supported, else English`() {
        // German is expected to be supported and Japanese not, so the same key gives the German
        // text first and the English fallback second.
        Locale.setDefault(Locale.GERMAN)
        Strings.use("")
        assertEquals("Zurück", Strings.get(R.string.back))
        Locale.setDefault(Locale.JAPANESE)
        Strings.use("")
        assertEquals("Back", Strings.get(R.string.back))
    }

    @Test
    fun `plural forms follow each language's rules`() {
        // Strings.use is called before each count, so each plural lookup runs with the language
        // that was asked for.
        fun days(lang: String, vararg n: Int) = n.map { Strings.use(lang); Strings.plural(R.plurals.expires_days, it, it) }
        assertEquals(listOf("0 days", "1 day", "2 days"), days("en", 0, 1, 2))
        // French puts 0 in the singular form, unlike English.
        assertEquals(listOf("0 jour", "1 jour", "2 jours"), days("fr", 0, 1, 2))
        assertEquals(listOf("1 Tag", "2 Tagen"), days("de", 1, 2))
        // Arabic shows its digits in Arabic-Indic form and uses a distinct form for each of 0, 1,
        // 2, 3 (few), 11 (many) and 100 (other).
        assertEquals(listOf("٠ يوم", "يوم واحد", "يومين", "٣ أيام", "١١ يومًا", "١٠٠ يوم"), days("ar", 0, 1, 2, 3, 11, 100))
    }
}
