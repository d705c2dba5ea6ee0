/*
 * Stores settings as doubles, booleans and strings under one per-user Preferences node. Absent
 * keys come back as null, so callers can tell an unset value from a default.
 */
package com.jalvatro.figurenoter.sovellus

import java.util.prefs.Preferences

/**
 * Sovelluksen asetukset Javan [Preferences]-varastossa.
 */
object Asetusvarasto {

    /** Käyttäjäkohtainen solmu sovelluksen asetuksille. */
    private val preferences: Preferences =
        Preferences.userRoot().node("com/jalvatro/figurenoter")

    /**
     * A key counts as present when its raw string value exists, whatever type it was written as.
     */
    private fun hasKey(avain: String): Boolean = preferences.get(avain, null) != null

    /**
     * Because absent keys return null first, the 0.0 fallback only appears for a stored value that
     * is not a number.
     */
    fun luku(avain: String): Double? = if (hasKey(avain)) preferences.getDouble(avain, 0.0) else null

    fun totuus(avain: String): Boolean? = if (hasKey(avain)) preferences.getBoolean(avain, false) else null

    fun teksti(avain: String): String? = preferences.get(avain, null)

    fun aseta(avain: String, arvo: Double) = preferences.putDouble(avain, arvo)

    fun aseta(avain: String, arvo: Boolean) = preferences.putBoolean(avain, arvo)

    fun aseta(avain: String, arvo: String) = preferences.put(avain, arvo)

    fun poista(avain: String) = preferences.remove(avain)

    fun avaimet(): Set<String> = preferences.keys().toSet()
}
