package com.jalvatro.figurenoter.ydin

/** Säestysrytmin näytettävä nimi. */
val Sue4estysrytmi.nimi: String
    get() = when (this) {
        Sue4estysrytmi.pito -> "Sointu soi vaihtoon asti"
        Sue4estysrytmi.tahdinAlku -> "Tahdin alussa"
        Sue4estysrytmi.iskut -> "Joka iskulla"
        Sue4estysrytmi.kaksiKättä -> "Kaksi k\u00e4tt\u00e4 (basso ja sointu)"
        Sue4estysrytmi.komppi -> "Vuorok\u00e4sin (valssikomppi)"
    }

/** Bassokäden MIDI-sävel: soinnun basso tai muuten pohjasävel oktaavia alempana. */
val Sointu.bassokäsi: Int
    get() = bassoMidi ?: (pohjaMidi - 12)

/** Soinnun soitettavat MIDI-sävelet säestysosan ja -vaiheen mukaan. */
fun Sointu.midit(osa: Sue4estysosa, vaiheessa: Sue4estysvaihe): List<Int> {
    // Only the right-hand parts use plain midit for kolmisointu; kokonainen always goes through
    // midit(this, vaiheessa).
    val oikea = if (vaiheessa == Sue4estysvaihe.kolmisointu) midit else midit(this, vaiheessa)
    return when (osa) {
        Sue4estysosa.kokonainen -> midit(this, vaiheessa)
        Sue4estysosa.basso -> listOf(bassokäsi)
        Sue4estysosa.oikea -> oikea
        Sue4estysosa.molemmat -> listOf(bassokäsi) + oikea
    }
}
