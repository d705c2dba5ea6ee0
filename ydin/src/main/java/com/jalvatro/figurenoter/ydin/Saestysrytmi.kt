package com.jalvatro.figurenoter.ydin

/** Säestysrytmin näytettävä nimi. */
val Säestysrytmi.nimi: String
    get() = when (this) {
        Säestysrytmi.pito -> "Sointu soi vaihtoon asti"
        Säestysrytmi.tahdinAlku -> "Tahdin alussa"
        Säestysrytmi.iskut -> "Joka iskulla"
        Säestysrytmi.kaksiKättä -> "Kaksi k\u00e4tt\u00e4 (basso ja sointu)"
        Säestysrytmi.komppi -> "Vuorok\u00e4sin (valssikomppi)"
    }

/** Bassokäden MIDI-sävel: soinnun basso tai muuten pohjasävel oktaavia alempana. */
val Sointu.bassokäsi: Int
    get() = bassoMidi ?: (pohjaMidi - 12)

/** Soinnun soitettavat MIDI-sävelet säestysosan ja -vaiheen mukaan. */
fun Sointu.midit(osa: Säestysosa, vaiheessa: Säestysvaihe): List<Int> {
    // Only the right-hand parts use plain midit for kolmisointu; kokonainen always goes through
    // midit(vaiheessa).
    val oikea = if (vaiheessa == Säestysvaihe.kolmisointu) midit else midit(vaiheessa)
    return when (osa) {
        Säestysosa.kokonainen -> midit(vaiheessa)
        Säestysosa.basso -> listOf(bassokäsi)
        Säestysosa.oikea -> oikea
        Säestysosa.molemmat -> listOf(bassokäsi) + oikea
    }
}
