/*
 * Describes an instrument's timbre as partial frequency ratios with matching weights, plus attack,
 * decay, level, noise, pitch glide and a struck flag, and holds ready presets for the pitched
 * instruments and for each drum. `ääni` is the entry point: a drum instrument is routed through
 * `rummulle`, while other instruments pair `taajuus(midi)` with their preset from `soittimelle`.
 * Decay depends on the note's frequency through `vaimeneminen`, and drum timbres are built so that
 * it does not.
 */
package com.jalvatro.figurenoter.soitin

import com.jalvatro.figurenoter.ydin.Rumpu
import com.jalvatro.figurenoter.ydin.Soitin
import java.util.Arrays

/**
 * Because two fields are `DoubleArray`, the generated equality and text would work on array
 * identity, so `equals`, `hashCode` and `toString` are written out below to use array contents.
 */
data class Sointiväri(
    /**
     * [suhteet] ovat osasävelten taajuussuhteet perustaajuuteen.
     */
    internal val suhteet: DoubleArray,
    /**
     * [painot] kertovat osasävelten voimakkuudet samassa järjestyksessä kuin [suhteet].
     */
    internal val painot: DoubleArray,
    /**
     * [nousu] määrittää, kuinka nopeasti sävelen ääni kohoaa huipulleen lyönnin jälkeen.
     */
    val nousu: Double,
    /**
     * [vaimenemiskerroin], [vaimenemisvakio] ja [vaimeneminenEnintään] määräävät yhdessä,
     * kuinka voimakkaasti sävelen ääni vaimenee; ks. [vaimeneminen].
     */
    val vaimenemiskerroin: Double,
    val vaimenemisvakio: Double,
    val vaimeneminenEnintään: Double,
    val kestotaso: Double? = null,
    /**
     * [taso] määrittää soittimen äänenvoimakkuuden.
     */
    val taso: Double = 1.0,
    /**
     * [kohina] määrittää, paljonko kohinaa sävelen ääneen sekoittuu.
     */
    val kohina: Double = 0.0,
    /**
     * [liuku] määrittää äänen alkupään äänenkorkeuden poikkeaman ja [liukuaika] ajan, jonka
     * kuluessa äänenkorkeus palaa normaaliin taajuuteensa.
     */
    val liuku: Double = 0.0,
    val liukuaika: Double = 0.03,
    val lyöty: Boolean = false
) {
    /**
     * Laskee äänenvoimakkuuden vaimenemisen, kun äänen peruskorkeus on [taajuus].
     */
    internal fun vaimeneminen(taajuus: Double) =
        minOf(vaimeneminenEnintään, vaimenemiskerroin / taajuus + vaimenemisvakio)

    /**
     * `Arrays.equals` compares ratios and weights element by element, so two separately built
     * timbres with the same numbers are equal.
     */
    override fun equals(other: Any?) =
        other is Sointiväri &&
            Arrays.equals(suhteet, other.suhteet) &&
            Arrays.equals(painot, other.painot) &&
            nousu == other.nousu &&
            vaimenemiskerroin == other.vaimenemiskerroin &&
            vaimenemisvakio == other.vaimenemisvakio &&
            vaimeneminenEnintään == other.vaimeneminenEnintään &&
            kestotaso == other.kestotaso &&
            taso == other.taso &&
            kohina == other.kohina &&
            liuku == other.liuku &&
            liukuaika == other.liukuaika &&
            lyöty == other.lyöty

    /**
     * Each array is hashed by content, matching `equals`, and the other fields go into a list
     * whose hash combines them in order.
     */
    override fun hashCode() = listOf(
        Arrays.hashCode(suhteet),
        Arrays.hashCode(painot),
        nousu,
        vaimenemiskerroin,
        vaimenemisvakio,
        vaimeneminenEnintään,
        kestotaso,
        taso,
        kohina,
        liuku,
        liukuaika,
        lyöty
    ).hashCode()

    /**
     * `Arrays.toString` prints the ratio and weight values rather than array identities.
     */
    override fun toString() =
        "Sointiväri(suhteet=${Arrays.toString(suhteet)}, painot=${Arrays.toString(painot)}" +
            ", nousu=$nousu, vaimenemiskerroin=$vaimenemiskerroin, vaimenemisvakio=$vaimenemisvakio" +
            ", vaimeneminenEnintään=$vaimeneminenEnintään, kestotaso=$kestotaso, taso=$taso" +
            ", kohina=$kohina, liuku=$liuku, liukuaika=$liukuaika, lyöty=$lyöty)"

    companion object {
        const val päästö = 0.07
        const val vapaaKesto = 0.4

        /**
         * Worked example for `vaimeneminen`: at 440 Hz it gives 180 / 440 + 0.35 ≈ 0.76, while at
         * 100 Hz it gives 1.8 + 0.35 = 2.15, which is capped to 1.6.
         */
        val piano = Sointiväri(
            suhteet = doubleArrayOf(1.0, 2.0, 3.0, 4.0, 5.0),
            painot = doubleArrayOf(1.0, 0.45, 0.2, 0.1, 0.05),
            nousu = 0.006,
            vaimenemiskerroin = 180.0,
            vaimenemisvakio = 0.35,
            vaimeneminenEnintään = 1.6,
        )
        private val kitara = Sointiväri(
            suhteet = doubleArrayOf(1.0, 2.0, 3.0, 4.0, 5.0, 6.0),
            painot = doubleArrayOf(1.0, 0.6, 0.4, 0.25, 0.15, 0.08),
            nousu = 0.003,
            vaimenemiskerroin = 110.0,
            vaimenemisvakio = 0.25,
            vaimeneminenEnintään = 1.2,
            taso = 0.8
        )
        /**
         * Low notes reach the cap quickly: at 55 Hz, 250 / 55 + 0.5 ≈ 5.05, so decay is 2.2.
         */
        private val basso = Sointiväri(
            suhteet = doubleArrayOf(1.0, 2.0, 3.0, 4.0),
            painot = doubleArrayOf(1.0, 0.5, 0.15, 0.05),
            nousu = 0.01,
            vaimenemiskerroin = 250.0,
            vaimenemisvakio = 0.5,
            vaimeneminenEnintään = 2.2,
            taso = 1.3
        )
        /**
         * With `vaimenemiskerroin` at zero and both other decay values at 0.1, decay is 0.1 at any
         * frequency; this is the only preset here that sets `kestotaso`.
         */
        private val nokkahuilu = Sointiväri(
            suhteet = doubleArrayOf(1.0, 2.0, 3.0),
            painot = doubleArrayOf(1.0, 0.1, 0.05),
            nousu = 0.035,
            vaimenemiskerroin = 0.0,
            vaimenemisvakio = 0.1,
            vaimeneminenEnintään = 0.1,
            kestotaso = 0.8,
            taso = 0.8
        )
        /**
         * The ratios are not whole numbers, unlike the other pitched presets; at 440 Hz decay is
         * 900 / 440 + 0.8 ≈ 2.85, capped to 2.5.
         */
        private val kellopeli = Sointiväri(
            suhteet = doubleArrayOf(1.0, 2.76, 5.4, 8.93),
            painot = doubleArrayOf(1.0, 0.35, 0.15, 0.06),
            nousu = 0.001,
            vaimenemiskerroin = 900.0,
            vaimenemisvakio = 0.8,
            vaimeneminenEnintään = 2.5,
            taso = 0.8
        )

        /**
         * [soittimelle] hakee soittimelle säädetyn sointivärin [Sointiväri].
         */
        fun soittimelle(soitin: Soitin): Sointiväri = when (soitin) {
            // `soittimelle` on its own gives the piano timbre for `rummut`; `ääni` sends
            // instruments with `onRummut` to the drum table instead. The `when` has no else
            // branch, so a new `Soitin` entry needs a branch here.
            Soitin.piano, Soitin.rummut -> piano
            Soitin.kitara -> kitara
            Soitin.basso -> basso
            Soitin.nokkahuilu -> nokkahuilu
            Soitin.kellopeli -> kellopeli
        }

        /**
         * Kunkin rummun perustaajuus ja sointiväri.
         */
        private val rumpujenÄänet = Rumpu.entries.associateWith {
            // Every `Rumpu` entry gets a pair of base frequency and timbre, so `getValue` in
            // `rummulle` finds a value for each entry.
            when (it) {
                // Positional order is ratios, weights, decay, noise, glide, glide time, level:
                // 0.16 decay, 0.05 noise, a 1.6 glide over 0.025 s, level 2.6.
                Rumpu.bassorumpu -> 52.0 to rumpuväri(copyArray(1.0), copyArray(1.0), 0.16, 0.05, 1.6, 0.025, 2.6)
                Rumpu.virveli -> 190.0 to rumpuväri(
                    copyArray(1.0, 1.6), copyArray(0.5, 0.2), 0.1, 0.9, 0.3, taso = 1.3
                )
                // Empty ratio and weight arrays give no partials; noise is 0.6.
                Rumpu.hihat -> 1000.0 to rumpuväri(copyArray(), copyArray(), 0.035, 0.6, taso = 0.8)
                Rumpu.crash -> 430.0 to rumpuväri(copyArray(1.0, 2.37, 3.91), copyArray(0.12, 0.08, 0.05), 0.8, 0.55, taso = 0.8)
                Rumpu.ride -> 560.0 to rumpuväri(copyArray(1.0, 2.71, 4.24), copyArray(0.35, 0.18, 0.1), 0.5, 0.18, taso = 0.8)
                // The three toms share ratios and weights, with decreasing base frequency, rising
                // decay (0.25, 0.3, 0.35) and rising level (1.6, 1.7, 1.9).
                Rumpu.korkeaTomi -> 210.0 to rumpuväri(copyArray(1.0, 1.5), copyArray(1.0, 0.2), 0.25, 0.12, 0.35, 0.05, 1.6)
                Rumpu.keskitomi -> 160.0 to rumpuväri(copyArray(1.0, 1.5), copyArray(1.0, 0.2), 0.3, 0.12, 0.35, 0.05, 1.7)
                Rumpu.lattiatomi -> 110.0 to rumpuväri(copyArray(1.0, 1.5), copyArray(1.0, 0.2), 0.35, 0.1, 0.35, 0.06, 1.9)
            }
        }

        /**
         * Returns a pair of base frequency and timbre in both branches.
         */
        fun ääni(soitin: Soitin, midi: Int) = if (soitin.onRummut) {
            rummulle(Rumpu(midi))
        } else taajuus(midi) to soittimelle(soitin)

        internal fun rummulle(rumpu: Rumpu) = rumpujenÄänet.getValue(rumpu)

        /**
         * Setting `vaimenemiskerroin` to zero and both other decay values to the same number makes
         * drum decay independent of frequency; `nousu` is fixed at 0.001 and `lyöty` is true.
         */
        private fun rumpuväri(
            suhteet: DoubleArray,
            painot: DoubleArray,
            vaimeneminen: Double,
            kohina: Double,
            liuku: Double = 0.0,
            liukuaika: Double = 0.03,
            taso: Double,
        ) = Sointiväri(
            suhteet = suhteet,
            painot = painot,
            nousu = 0.001,
            vaimenemiskerroin = 0.0,
            vaimenemisvakio = vaimeneminen,
            vaimeneminenEnintään = vaimeneminen,
            taso = taso,
            kohina = kohina,
            liuku = liuku,
            liukuaika = liukuaika,
            lyöty = true
        )

        /**
         * Returns a copy of the given values; with no arguments the result is an empty array, as
         * the hi-hat uses.
         */
        private fun copyArray(vararg arvot: Double) = arvot.copyOf()
    }
}
