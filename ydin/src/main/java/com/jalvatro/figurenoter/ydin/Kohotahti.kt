package com.jalvatro.figurenoter.ydin

import kotlin.math.abs
import kotlin.math.roundToLong

/** Onko kirjoitettu kohotahti käytössä? */
val Kappale.onKohotahti: Boolean get() = kohotahti > 1e-6 && tahdit.isNotEmpty()

/** Tahdin odotettu kesto: ensimmäisessä tahdissa kohotahti, jos se on käytössä, muuten tahtilajin kesto */
fun Kappale.odotettuKesto(tahti: Int): Double =
    if (tahti == 0 && onKohotahti) kohotahti else tahtilaji.kesto

/** Tahdin näytettävä numero (1-pohjainen); kohotahdilla ei ole numeroa */
fun Kappale.tahdinNumero(i: Int): Int? = if (!onKohotahti) i + 1 else if (i == 0) null else i

fun Kappale.tahdinNimi(i: Int): String = tahdinNumero(i)?.let { "Tahti $it" } ?: "Kohotahti"

/** Huomautuksen (1-pohjaisen) tahdin nimi, jos tahti on kappaleen sisällä */
fun Kappale.tahdinNimi(huomautukselle: Epävarmuus): String? = huomautukselle.tahti
    ?.takeIf { it - 1 in tahdit.indices }?.let { tahdinNimi(it - 1) }

/** Asettaa kohotahdin pituuden; pituus, joka ei ole nollan ja tahdin
 *  keston välissä, poistaa kohotahdin. Sointulehdessä ensimmäisen
 *  tahdin sanat asetetaan uudelleen. */
fun Kappale.asetaKohotahti(pituus: Double): Kappale {
    val k = copy(
        kohotahti = if (pituus > 1e-6 && pituus < tahtilaji.kesto - 1e-6) pituus else 0.0
    )
    return if (k.laji == Kappalelaji.sointulehti && k.tahdit.isNotEmpty())
        // The check skips an empty piece, since measure 0 would not exist to reapply lyrics to.
        k.asetaSanat(k.sanat(0), 0) else k
}

/** Tahdissa tyhjää ennen ensimmäistä nuottia kohotahdin kohdalla */
fun Kappale.alkusiirtymä(tahti: Int): Double =
    if (tahti == 0 && onKohotahti) tahtilaji.kesto - kohotahti else 0.0

/** Paikan pituus: isku, jos odotettu kesto on kokonainen määrä iskuja,
 *  muuten kohotahdin yksikkö */
fun Kappale.paikanPituus(tahti: Int): Double {
    val odotettu = odotettuKesto(tahti)
    // A pickup of 1.5 with isku 1.0 is 1.5 beats, not whole, so kohotahdinYksikkö is used.
    val iskuja = odotettu / tahtilaji.isku
    return if (abs(iskuja - iskuja.roundToLong()) < 1e-6) tahtilaji.isku else tahtilaji.kohotahdinYksikkö
}
