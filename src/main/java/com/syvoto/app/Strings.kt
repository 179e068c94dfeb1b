/*
 * Loads each language's texts lazily from a properties resource and keeps one table per language.
 * use() picks a supported language and loads its table before publishing it in language. get() and
 * plural() turn an id into a name through R's name lists and look that name up in the current
 * language, then in English, then fall back to the name itself. The result is formatted with the
 * current language's locale.
 */
package com.syvoto.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import java.util.Locale
import java.util.Properties
import java.util.concurrent.ConcurrentHashMap

/** App texts from the classpath resource /strings/<tag>.properties (UTF-8), one per language. */
object Strings {
    /**
     * Filled through computeIfAbsent, so each language's resource is read once. A missing resource
     * caches an empty table that is not reread.
     */
    private val loaded = ConcurrentHashMap<String, Map<String, String>>()
    /** The resolved language in use ("en", "ar", "fr", "de"); Compose readers track changes. */
    val language: MutableState<String> = mutableStateOf("en")

    /** "" means the system language when supported, else English; loads before switching. */
    fun use(tag: String) {
        val want = tag.ifEmpty { Locale.getDefault().language }
        val lang = if (AppLocale.supported.any { it.first == want }) want else "en"
        texts(lang)
        // Set only after the table is cached, so anything recomposed by this change finds its
        // texts ready.
        language.value = lang
    }

    fun get(id: Int, vararg args: Any): String {
        // String ids start at 1: id 1 reads stringNames[0].
        val name = R.stringNames[id - 1]
        return format(texts(language.value)[name] ?: texts("en")[name] ?: name, args)
    }

    fun plural(id: Int, n: Int, vararg args: Any): String {
        // Plural ids start at 5001: id 5001 reads pluralNames[0].
        val name = R.pluralNames[id - 5001]
        val l = language.value
        return format(texts(l)["$name.${category(l, n)}"] ?: texts(l)["$name.other"]
            ?: texts("en")["$name.${category("en", n)}"] ?: texts("en")["$name.other"] ?: name, args)
    }

    private fun category(lang: String, n: Int): String = when {
        lang == "fr" -> if (n == 0 || n == 1) "one" else "other"
        lang != "ar" -> if (n == 1) "one" else "other"
        n == 0 -> "zero"; n == 1 -> "one"; n == 2 -> "two"
        // Arabic example: 103 has remainder 3, giving few; 111 gives many; 100 has remainder 0,
        // giving other.
        n % 100 in 3..10 -> "few"; n % 100 in 11..99 -> "many"; else -> "other"
    }

    /**
     * A format failure, such as a specifier that doesn't match the arguments, returns the raw text
     * instead of throwing.
     */
    private fun format(s: String, args: Array<out Any>): String = if (args.isEmpty()) s
        else runCatching { String.format(Locale.forLanguageTag(language.value), s, *args) }.getOrDefault(s)

    private fun texts(lang: String): Map<String, String> = loaded.computeIfAbsent(lang) {
        val p = Properties()
        Strings::class.java.getResourceAsStream("/strings/$lang.properties")
            ?.reader(Charsets.UTF_8)?.use { p.load(it) }
        p.stringPropertyNames().associateWith { p.getProperty(it) }
    }
}
