package com.jalvatro.figurenoter.ydin

// Kappaleen oletusasetukset: tahtilaji, sävellaji ja tempo. Tempo rajataan Tempo.rajattu-funktiolla.
class Kappaleoletukset(val tahtilaji: Tahtilaji, val sävellaji: Sävellaji, tempo: Double) {
    /**
     * Every construction, including copy, goes through this clamp, so copy(tempo = x) may hold a
     * tempo other than x, and equals compares the clamped value.
     */
    val tempo: Double = Tempo.rajattu(tempo)

    /**
     * A song without its own tempo takes oletustempo, which is clamped like any other tempo.
     */
    constructor(kappale: Kappale, oletustempo: Double) :
            this(kappale.tahtilaji, kappale.sävellaji, kappale.tempo ?: oletustempo)

    fun copy(
        tahtilaji: Tahtilaji = this.tahtilaji,
        sävellaji: Sävellaji = this.sävellaji,
        tempo: Double = this.tempo,
    ): Kappaleoletukset = Kappaleoletukset(tahtilaji, sävellaji, tempo)

    override fun equals(other: Any?): Boolean =
        other is Kappaleoletukset && other.tahtilaji == tahtilaji && other.sävellaji == sävellaji &&
            other.tempo == tempo

    override fun hashCode(): Int = (tahtilaji.hashCode() * 31 + sävellaji.hashCode()) * 31 + tempo.hashCode()

    override fun toString(): String = "Kappaleoletukset(${tahtilaji.nimi}, ${sävellaji.teksti}, $tempo)"

    /**
     * Asettaa nämä oletukset kappaleelle: vaihtaa tahtilajin ja asettaa sävellajin ja tempon.
     */
    fun sovella(kappale: Kappale): Kappale =
        kappale.vaihdaTahtilaji(tahtilaji).copy(sävellaji = sävellaji, tempo = tempo)

    /**
     * tehdas also supplies each missing or unrecognised value in tekstistä.
     */
    companion object {
        /** Oletukset, kun muuta ei ole annettu: 4/4, C-duuri, tempo 100. */
        val tehdas = Kappaleoletukset(
            tahtilaji = Tahtilaji.neljäNeljäsosaa,
            sävellaji = Sävellaji(Sävelnimi.c),
            tempo = 100.0,
        )

        /**
         * Tulkitsee oletukset tekstimuodoista. Puuttuva tai tuntematon arvo otetaan [tehdas]-oletuksista
         * -- ei heitä virhettä.
         */
        fun tekstistä(tahtilaji: String?, sävellaji: String?, tempo: Double?): Kappaleoletukset =
            Kappaleoletukset(
                tahtilaji = tahtilaji?.let { Tahtilaji.nimestä(it) } ?: tehdas.tahtilaji,
                sävellaji = sävellaji?.let { Sävellaji.tekstistä(it) } ?: tehdas.sävellaji,
                tempo = tempo ?: tehdas.tempo,
            )
    }
}
