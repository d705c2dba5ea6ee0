/*
 * Resolves the app's language setting. lue splits a stored comma-separated AppleLanguages value,
 * and appleLanguagesista picks a case from the first entry's language code, falling back to
 * järjestelmä. tallenna writes the case back, passing null for järjestelmä. kieli walks the case's
 * fixed list, or else the system languages, in order against the available ones.
 */
package com.jalvatro.figurenoter.ydin

/**
 * Sovelluksen kielivalinta: järjestelmän kieli tai AppleLanguages-asetuksella valittu kieli.
 */
enum class Sovelluskieli {
    järjestelmä,
    suomi,
    englanti;

    val appleLanguages: List<String>?
        get() = when (this) {
            järjestelmä -> null
            suomi -> listOf("fi")
            englanti -> listOf("en")
        }

    fun kieli(järjestelmänKielet: List<String>, saatavilla: List<String>): String? {
        val järjestys = appleLanguages ?: järjestelmänKielet
        return ensisijainenKieli(saatavilla, järjestys)
    }

    fun tallenna(aseta: (String, String?) -> Unit) {
        aseta(avain, appleLanguages?.joinToString(","))
    }

    companion object {
        const val avain = "AppleLanguages"

        fun appleLanguagesista(kielet: List<String>?): Sovelluskieli =
            when (kielet?.firstOrNull()?.let(::kielikoodi)) {
                "fi" -> suomi
                "en" -> englanti
                else -> järjestelmä
            }

        fun lue(lue: (String) -> String?): Sovelluskieli {
            val kielet = lue(avain)
                ?.split(",")
                ?.map { it.trim() }
                ?.filter { it.isNotEmpty() }
            return appleLanguagesista(kielet)
        }

        private fun kielikoodi(tunniste: String): String =
            tunniste.substringBefore('-').substringBefore('_').lowercase()

        private fun ensisijainenKieli(saatavilla: List<String>, toiveet: List<String>): String? {
            // For each wish, an exact case-insensitive match wins, then a language-code match:
            // wish "fi-FI" against ["en", "fi"] returns "fi". The next wish is tried only if
            // neither check hits.
            for (toive in toiveet) {
                saatavilla.firstOrNull { it.equals(toive, ignoreCase = true) }?.let { return it }
                saatavilla.firstOrNull { kielikoodi(it) == kielikoodi(toive) }?.let { return it }
            }
            return null
        }
    }
}
