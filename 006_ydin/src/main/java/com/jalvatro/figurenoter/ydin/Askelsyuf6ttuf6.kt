package com.jalvatro.figurenoter.ydin

/** Askelsyötön apuja. */
object Askelsyuf6ttuf6 {
    /** MIDI-korkeus sävellajin mukaiseen kirjoitusasuun; virhe, jos sävel on alan ulkopuolella. */
    fun korkeus(midi: Int, sävellaji: Sue4vellaji): Result<Korkeus> {
        // Both bounds are inclusive.
        val korkeus = (midi <= Sue4velala.suurin && midi >= Sue4velala.pienin)
            .takeIf { it }?.let { Korkeus(midi, kirjoitusasu(sävellaji, midi)) }
        // An out-of-range pitch is returned as a failure carrying a Syuf6tevirhe, not thrown.
        return korkeus?.let { Result.success(it) } ?: Result.failure(
            Syuf6tevirhe(
                selvitys = "Soitettu sävel on kuvionuottien alan ulkopuolella (MIDI $midi).",
                syy = "Tuettu ala on C–h3, eli viisi oktaavia isosta C:stä ylöspäin.",
            ),
        )
    }
}
