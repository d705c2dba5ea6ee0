package com.jalvatro.figurenoter.ydin

/**
 * Muuttumaton kumoa/uudelleentee -historia mielivaltaiselle tilamallille.
 *
 * Kumottavien tilojen määrä rajataan [enimmäiskoko]on; vanhimmat pudotetaan [lisää]:ssä.
 */
class Historia<T> private constructor(
    val nykyinen: T,
    private val menneet: List<T>, // viimeisin viimeisenä
    private val tulevat: List<T>, // seuraava askel ensimmäisenä
    val enimmäiskoko: Int,
) {
    constructor(alku: T, enimmäiskoko: Int = OLETUSKOKO) : this(alku, emptyList(), emptyList(), enimmäiskoko)

    init {
        require(enimmäiskoko >= 0) { "enimmäiskoko ei voi olla negatiivinen" }
    }

    val voiKumota get() = menneet.isNotEmpty()
    val voiTehdäUudelleen get() = tulevat.isNotEmpty()
    val kumottavia get() = menneet.size
    val uudelleentehtäviä get() = tulevat.size

    /** Uusi tila; tyhjentää uudelleentein pinon. Identtinen tila ohitetaan (ei kuluta kumoa). */
    fun lisää(uusi: T): Historia<T> {
        if (uusi == nykyinen) return this
        // The oldest states are dropped first. For example, with size 2, past [a, b] and current
        // c, adding d gives past [b, c]. With size 0 nothing can ever be undone.
        return Historia(uusi, (menneet + nykyinen).takeLast(enimmäiskoko), emptyList(), enimmäiskoko)
    }

    /** Korvaa nykyisen tilan tekemättä siitä kumoa-askelta; tyhjentää uudelleentein pinon. */
    fun korvaa(uusi: T): Historia<T> {
        if (uusi == nykyinen) return this
        // The replaced state is lost; undo goes back to the state before it.
        return Historia(uusi, menneet, emptyList(), enimmäiskoko)
    }

    fun kumoa(): Historia<T> {
        if (menneet.isEmpty()) return this
        return Historia(menneet.last(), menneet.dropLast(1), listOf(nykyinen) + tulevat, enimmäiskoko)
    }

    fun teeUudelleen(): Historia<T> {
        if (tulevat.isEmpty()) return this
        // No trimming is needed, since redo only restores entries that undo removed.
        return Historia(tulevat.first(), menneet + nykyinen, tulevat.drop(1), enimmäiskoko)
    }

    companion object {
        const val OLETUSKOKO = 200
    }
}
