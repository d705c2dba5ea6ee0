package com.jalvatro.figurenoter.soitin

/**
 * Ajoitettu ääni: taajuus, voimakkuus, alkuhetki soittokellon ajassa ja valinnainen kesto.
 */
data class ScheduledNote(
    val taajuus: Double,
    val voimakkuus: Double,
    val alku: Double,
    val kesto: Double? = null,
    val väri: Sointiväri = Sointiväri.piano,
    /** Interaktiivisen äänen tunniste `vapauta`-kutsua varten; `null`-tunnisteisia ääniä se ei päästä. */
    val palaute: Int? = null,
) {
    /**
     * Same fields as the generated form, labelled Ääni.
     */
    override fun toString(): String =
        "Ääni(taajuus=$taajuus, voimakkuus=$voimakkuus, alku=$alku, kesto=$kesto, väri=$väri, palaute=$palaute)"
}

typealias Ääni = ScheduledNote
