package com.jalvatro.figurenoter.soitin.esitys

import com.jalvatro.figurenoter.ydin.Aikajana
import com.jalvatro.figurenoter.ydin.Sivuasettelu
import com.jalvatro.figurenoter.ydin.Sävel
import com.jalvatro.figurenoter.ydin.Tahtiasettelu
import com.jalvatro.figurenoter.ydin.Tekstipala
import com.jalvatro.figurenoter.ydin.onHäntää
import kotlin.math.max
import kotlin.math.min

/**
 * Pallon radan pisteiden laskenta: paikan kohta symbolin tai tavun mukaan sekä
 * pallon sijainti hypyn eri vaiheissa.
 */
object Pallopiste {

    /** Hypyn kaaren korkeus sävelnuoteilla. */
    val kaarenKorkeus = 33.6

    /** Hypyn kaaren korkeus; tavuja seurattaessa matalampi. */
    fun kaarenKorkeus(tavuilla: Boolean): Double = if (tavuilla) 17.6 else kaarenKorkeus

    /** Pallon halkaisija. */
    val halkaisija = 13.200000000000001

    /** Sävelsymbolin keskipiste tahdin koordinaatistossa. */
    internal fun symbolinKeskipiste(sävel: Sävel, x: Double, leveys: Double, raitaY: Double): Piste {
        // The symbol is at most 24 wide. Otherwise it is the place width minus 3. For example,
        // with leveys 40 a tailed note is centred at x + 12, and any other note at x + 18.5.
        val koko = min(24.0, leveys - 3)
        val keskiX = x + (if (sävel.kesto.onHäntää) koko / 2 else (leveys - 3) / 2)
        return Piste(keskiX, raitaY + 21.0)
    }

    /** Pallon lepokohta paikan yläpuolella; null, jos paikka puuttuu asettelusta. */
    fun piste(kohde: Aikajana.Paikka, asettelu: Sivuasettelu, tavuilla: Boolean): Piste? {
        val tahti = asettelu.tahdit.firstOrNull { it.indeksi == kohde.tahti } ?: return null
        val paikka = tahti.paikat.getOrNull(kohde.indeksi) ?: return null
        val säde = halkaisija / 2
        val raitaY = tahti.sävelraitaY
        val sävel = paikka.tapahtuma
        // Syllable placement is used when syllables are followed, when the bar has no note track,
        // or when the event is not a Sävel.
        if (!tavuilla && raitaY != null && sävel is Sävel) {
            val g = symbolinKeskipiste(sävel, paikka.x, paikka.leveys, raitaY)
            // The ball's bottom sits 2 units above the track top, since the radius is 6.6.
            return Piste(tahti.x + g.x, tahti.y + raitaY - säde - 2)
        }
        val pala = tahti.ensimmäinenPala(kohde.indeksi)
        if (pala != null) {
            // Each text row is 22 units tall, and the ball rests 1 unit above its row. For
            // example, row 1 gives tavuraitaY + 22 − 6.6 − 1.
            return Piste(tahti.x + pala.x + pala.leveys / 2, tahti.y + tahti.tavuraitaY + 22.0 * pala.rivi - säde - 1)
        }
        return Piste(tahti.x + paikka.x + paikka.leveys / 2, tahti.y + tahti.tavuraitaY - säde - 1)
    }

    /**
     * Paikan keskipiste: tavuilla tekstipalan keskellä, sävelnuotilla symbolin keskellä;
     * null, jos paikka puuttuu asettelusta.
     */
    fun keskipiste(kohde: Aikajana.Paikka, asettelu: Sivuasettelu, tavuilla: Boolean): Piste? {
        val tahti = asettelu.tahdit.firstOrNull { it.indeksi == kohde.tahti } ?: return null
        val paikka = tahti.paikat.getOrNull(kohde.indeksi) ?: return null
        val raitaY = tahti.sävelraitaY
        val sävel = paikka.tapahtuma
        if (!tavuilla && raitaY != null && sävel is Sävel) {
            val g = symbolinKeskipiste(sävel, paikka.x, paikka.leveys, raitaY)
            return Piste(tahti.x + g.x, tahti.y + g.y)
        }
        val pala = tahti.ensimmäinenPala(kohde.indeksi)
        if (pala != null) {
            // This is the middle of the row: row 0 gives +11, the same as the fallback below.
            return Piste(tahti.x + pala.x + pala.leveys / 2, tahti.y + tahti.tavuraitaY + 22.0 * (pala.rivi + 0.5))
        }
        return Piste(tahti.x + paikka.x + paikka.leveys / 2, tahti.y + tahti.tavuraitaY + 11.0)
    }

    /**
     * Pallon sijainti hypyn vaiheessa [vaihe] (0…1): paikasta [lähtö] paikkaan [kohde]
     * paraabelin muotoista kaarta pitkin.
     */
    fun sijainti(
        lähtö: Aikajana.Paikka,
        kohde: Aikajana.Paikka,
        vaihe: Double,
        asettelu: Sivuasettelu,
        tavuilla: Boolean,
    ): Piste? {
        val a = piste(lähtö, asettelu, tavuilla) ?: return null
        val b = piste(kohde, asettelu, tavuilla) ?: return null
        // Out-of-range phases are clamped, so the ball never goes past either end.
        val u = min(max(vaihe, 0.0), 1.0)
        return Piste(
            a.x + (b.x - a.x) * u,
            a.y + (b.y - a.y) * u - kaarenKorkeus(tavuilla) * 4 * u * (1 - u),
        )
    }

}

/**
 * Only the first text piece of the event is used.
 */
private fun Tahtiasettelu.ensimmäinenPala(tapahtuma: Int): Tekstipala? =
    tekstipalat.firstOrNull { it.tapahtuma == tapahtuma }
