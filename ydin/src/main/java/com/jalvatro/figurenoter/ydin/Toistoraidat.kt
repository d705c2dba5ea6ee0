package com.jalvatro.figurenoter.ydin

/**
 * Toistoraitojen tila: mykistetyt raidat ja mahdollinen yksin soitettava raita sekä
 * päivityssäännöt raidojen järjestyksen ja määrän muutoksille.
 */
data class Toistoraidat(
    val mykistetyt: Set<Int> = emptySet(),
    val yksin: Int? = null
) {
    /**
     * Raidat, joita toistetaan. Yksin ohittaa mykistykset; null = mitään ei ole
     * mykistetty eikä yksin-raitaa ole, joten kaikki raidat kuuluvat.
     */
    fun kuuluvat(raitoja: Int): Set<Int>? = if (yksin != null) {
        // Solo wins even when that track is also in the muted set.
        setOf(yksin)
    } else if (mykistetyt.isEmpty()) {
        // Null stands for every track; callers must not treat it as an empty set.
        null
    } else {
        (0 until raitoja).toSet() - mykistetyt
    }

    /**
     * Toggles the track; the index is not checked against the track count.
     */
    fun vaihdaMykistys(raita: Int): Toistoraidat = copy(
        mykistetyt = if (raita in mykistetyt) mykistetyt - raita else mykistetyt + raita
    )

    /** Saman raidan uusi painallus vapauttaa yksin-tilan. */
    fun vaihdaYksin(raita: Int): Toistoraidat = copy(yksin = if (yksin == raita) null else raita)

    /**
     * Raitojen paikkojen vaihto: mykistykset ja yksin seuraavat raitaansa uuteen paikkaan.
     */
    fun vaihda(a: Int, b: Int): Toistoraidat {
        // Tracks other than a and b keep their index; a == b changes nothing.
        fun siirretty(r: Int) = when (r) { a -> b; b -> a; else -> r }
        return Toistoraidat(
            mykistetyt = mykistetyt.map { siirretty(it) }.toSet(),
            yksin = yksin?.let { siirretty(it) }
        )
    }

    /**
     * Raitalistan muutoksen vaikutus toistoraitoihin: jos raitojen määrä muuttuu, tila
     * nollataan; jos täsmälleen kaksi raitaa vaihtoi paikkaa, tila seuraa vaihtoa;
     * muuten tila säilyy ennallaan.
     *
     * @return toistoraidat ja mahdollinen vaihdettu paikkapari.
     */
    fun mukauta(vanhat: List<Raitatieto>?, uudet: List<Raitatieto>?): Pair<Toistoraidat, Pair<Int, Int>?> {
        val v = vanhat.orEmpty()
        val u = uudet.orEmpty()
        // A null list counts as empty, so going from null to one track also resets mute and solo.
        if (v.size != u.size) return Toistoraidat() to null
        val eroavat = v.indices.filter { v[it] != u[it] }
        // Only an exact swap counts, e.g. [A,B,C] → [C,B,A] gives pair (0, 2); other same-size
        // edits keep the state as is.
        if (eroavat.size == 2 && v[eroavat[0]] == u[eroavat[1]] && v[eroavat[1]] == u[eroavat[0]]) {
            return vaihda(eroavat[0], eroavat[1]) to (eroavat[0] to eroavat[1])
        }
        return this to null
    }
}
