package com.jalvatro.figurenoter.ydin

/** Askelsyötön apuja. */
object Askelsyöttö {
    /** MIDI-korkeus sävellajin mukaiseen kirjoitusasuun; virhe, jos sävel on alan ulkopuolella. */
    fun korkeus(midi: Int, sävellaji: Sävellaji): Result<Korkeus> {
        // Both bounds are inclusive.
        val korkeus = (midi <= Sävelala.suurin && midi >= Sävelala.pienin)
            .takeIf { it }?.let { Korkeus(midi, sävellaji.kirjoitusasu(midi)) }
        // An out-of-range pitch is returned as a failure carrying a Syötevirhe, not thrown.
        return korkeus?.let { Result.success(it) } ?: Result.failure(
            Syötevirhe(
                viesti = "Soitettu sävel on kuvionuottien alan ulkopuolella (MIDI $midi).",
                ohje = "Tuettu ala on C–h3, eli viisi oktaavia isosta C:stä ylöspäin.",
            ),
        )
    }
}
