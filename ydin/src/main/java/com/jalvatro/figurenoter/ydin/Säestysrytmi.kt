package com.jalvatro.figurenoter.ydin

/** Säestyksen rytmi. */
enum class Säestysrytmi {
    /** Sointu pidetään; ei jatku seuraaville iskuille. */
    pito,
    /** Koko sointu tahdin alussa. */
    tahdinAlku,
    /** Koko sointu iskuittain. */
    iskut,
    /** Molemmat kädet yhtä aikaa. */
    kaksiKättä,
    /** Iskuittain: vahvoilla iskuilla basso, heikoilla oikea käsi. */
    komppi;

    /** Jatkaako rytmi sointua (kaikki paitsi pito). */
    internal val jatkaaSointua: Boolean
        get() = this != pito

    /** Soitetaanko rytmi iskuittain. */
    internal val iskuittain: Boolean
        get() = this == iskut || this == komppi

    /** Isku-indeksin mukaan valittu soitettava osa. */
    internal fun osa(isku: Int, iskuja: Int): Säestysosa =
        when (this) {
            pito, tahdinAlku, iskut -> Säestysosa.kokonainen
            kaksiKättä -> Säestysosa.molemmat
            // Beats count from 0, so beat 0 is always strong. With 6 beats, 0 and 3 take basso;
            // with 4 beats, 0 and 2; the rest take oikea.
            komppi -> if (vahva(isku, iskuja)) Säestysosa.basso else Säestysosa.oikea
        }

    companion object {
        /** Oletusrytmi: pito. */
        val oletus: Säestysrytmi = pito

        /** Vahva isku: kolmella jaollisessa iskumäärässä joka kolmas, muuten joka toinen isku. */
        internal fun vahva(isku: Int, iskuja: Int): Boolean =
            if (iskuja % 3 == 0) isku % 3 == 0 else isku % 2 == 0
    }
}
