/*
 * Records microphone audio into a WAV file at 22050 Hz, resampled from the microphone's own rate,
 * and can play metronome clicks on a speaker at the same time. aloita checks permission, discards
 * any earlier take and opens the microphone, the writer and the optional speaker. It then starts
 * three threads: one reads and writes audio, one renders clicks, and a watchdog discards the take
 * if no input arrives in time. lopeta finishes a take once and publishes a Tallenne, while hylkää
 * stops without publishing and deletes the file. The sukupolvi counter and the identity check on
 * kirjoittaja let a discard override a stop that is already running.
 */
package com.jalvatro.figurenoter.aani

import java.io.File
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean

/**
 * [Tallennin]n toteutus mikrofonivirrasta: lupa-tarkistus, syötteen
 * odotusvahti, lukulanka joka kirjoittaa virran WAV-tiedostoon, ja
 * metronomin ollessa asetettu naksutus kaiuttimeen omassa langassaan.
 */
class Virtatallennin(
    kansio: File,
    private val lupa: suspend () -> Boolean,
    private val avaaMikrofoni: () -> Mikrofonivirta,
    private val avaaKaiutin: () -> Kaiutinvirta,
) : Tallennin {

    /**
     * These public fields are volatile because the recording thread and the watchdog write them
     * while other threads read them.
     */
    @Volatile
    override var tila = Tallennin.Tila.valmis
        private set

    @Volatile
    override var taso = 0f
        private set

    @Volatile
    override var kesto = 0.0
        private set

    @Volatile
    override var virhe: Aanivirhe? = null
        private set

    @Volatile
    override var tallenne: Tallenne? = null
        private set

    /**
     * This is read only when aloita runs, so a change made during recording applies to the next
     * take.
     */
    override var metronomi: Metronomi.Asetukset? = null

    /** Kuinka kauan (ms) odotetaan ensimmäistä syötettä, ennen kuin
     *  tallennus hylätään virheellä. */
    var syötteenOdotus = 3000L

    /** Tallennuksen enimmäiskesto sekunteina; sen täytyttyä tallennus
     *  lopetetaan. */
    var enimmäiskesto = 600.0

    private val kansio = kansio

    // Kasvaa jokaisella hylkäyksellä; lupaa odottava aloitus ja
    // syötevahti vertaavat siihen, onko niiden tallennus yhä voimassa.
    @Volatile
    private var sukupolvi = 0
    /**
     * These are set only in aloita and cleared by lopeta or hylkää.
     */
    private var mikrofoni: Mikrofonivirta? = null
    private var kaiutin: Kaiutinvirta? = null
    private var kirjoittaja: WavKirjoittaja? = null
    private var näytteistäjä: Uudelleennäytteistäjä? = null
    private var tallennuslanka: Thread? = null
    private var metronomilanka: Thread? = null

    @Volatile
    private var käynnissä = false
    /**
     * Starts as true so that calling lopeta before any aloita just returns the current tallenne,
     * and aloita sets it to false.
     */
    private val lopetettu = AtomicBoolean(true)

    /** Mikrofonin ja kaiuttimen yhteenlaskettu viive. */
    private var viive = 0.0

    @Volatile
    private var keskeytyi = false

    /** Metronomin asetukset, jos kaiutin saatiin auki; iskut lasketaan
     *  vasta lopetettaessa, kun pituus on tiedossa. */
    private var naksutti: Metronomi.Asetukset? = null

    init {
        // Aiemmilta kerroilta jääneet tallenteet pois.
        siivoaVanhat(kansio)
    }

    override suspend fun aloita() {
        // The generation is captured before suspending, so a hylkää during the permission wait is
        // detected afterwards.
        val n = sukupolvi
        if (!lupa()) throw Aanivirhe.mikrofoniEstetty
        // Peruttu sillä aikaa kun lupaa odotettiin.
        if (n != sukupolvi) throw Aanivirhe.peruttu

        // Discards any previous take and deletes its file before new resources are opened.
        hylkää()

        val m = try {
            avaaMikrofoni()
        } catch (e: Aanivirhe) {
            throw e
        } catch (_: Exception) {
            throw Aanivirhe.mikrofoniaEiOle
        }
        kansio.mkdirs()
        val kirj = try {
            // The file name matches the tallenne-*.wav pattern that siivoaVanhat removes.
            WavKirjoittaja(File(kansio, "tallenne-${UUID.randomUUID()}.wav"), 22050)
        } catch (_: Exception) {
            m.close()
            throw Aanivirhe.mikrofoniaEiOle
        }

        // Kaiutin avataan vain metronomia varten; jos se ei aukea,
        // tallennetaan ilman naksutusta.
        val asetukset = metronomi
        // A speaker that fails to open gives null rather than an error.
        val kaiutin = if (asetukset != null) runCatching { avaaKaiutin() }.getOrNull() else null
        // naksutti is non-null only when both the settings and an open speaker exist, so beats are
        // computed only for takes that had clicks.
        naksutti = kaiutin?.let { asetukset }

        mikrofoni = m
        this.kaiutin = kaiutin
        kirjoittaja = kirj
        val näyt = Uudelleennäytteistäjä(m.näytetaajuus)
        näytteistäjä = näyt
        viive = m.viive + (kaiutin?.viive ?: 0.0)
        keskeytyi = false
        virhe = null
        kesto = 0.0
        taso = 0f
        // käynnissä and lopetettu must be set before the threads start, otherwise their loops exit
        // at once and lopeta returns early.
        käynnissä = true
        lopetettu.set(false)
        tila = Tallennin.Tila.tallentaa

        try {
            m.aloita()
        } catch (_: Exception) {
            // tila is already tallentaa here, so hylkää runs lopeta without publishing and deletes
            // the empty file.
            hylkää()
            throw Aanivirhe.mikrofoniaEiOle
        }

        kaiutin?.let { kaiutinvirta ->
            asetukset?.let { a ->
                metronomilanka = Thread({
                    val metro = Metronomi(a, kaiutinvirta.näytetaajuus)
                    val puskuri = FloatArray(256)
                    // Errors on the speaker end the click loop silently without affecting the
                    // recording.
                    runCatching {
                        kaiutinvirta.aloita()
                        while (käynnissä) {
                            metro.renderöi(puskuri)
                            kaiutinvirta.kirjoita(puskuri)
                        }
                    }
                }, "metronomi").apply { isDaemon = true; priority = Thread.MAX_PRIORITY }.also { it.start() }
            }
        }

        val raja = enimmäiskesto
        val tallennusLanka = Thread({
            // Noin 50 ms:n lukupuskuri, vähintään 256 näytettä.
            val puskuri = FloatArray((m.näytetaajuus / 20).toInt().coerceAtLeast(256))
            var lue = 0L
            var itse = false
            try {
                while (käynnissä) {
                    val kuultu = m.lue(puskuri)
                    // Virta loppui: lopetetaan itse, ettei tila jää
                    // "tallentaa"-tilaan.
                    if (kuultu < 0) {
                        keskeytyi = true
                        itse = true
                        break
                    }
                    if (kuultu == 0) continue
                    // The copy holds only the samples actually read, so the level and resampler
                    // never see stale buffer contents.
                    val pala = puskuri.copyOf(kuultu)
                    kirj.kirjoita(näyt.syötä(pala))
                    lue += kuultu
                    taso = Tallennin.rms(pala)
                    // Duration is counted in source samples, for example 88200 read at 44100 Hz
                    // gives 2.0 s.
                    kesto = lue.toDouble() / m.näytetaajuus
                    if (kesto >= raja) {
                        itse = true
                        break
                    }
                }
            } catch (_: Exception) {
                keskeytyi = true
                itse = true
            }
            // Lanka lopetti itse, joten tallenne viimeistellään ja julkaistaan täältä.
            if (itse) lopeta()
        }, "tallennus").apply { isDaemon = true }
        tallennuslanka = tallennusLanka
        tallennusLanka.start()

        val vahti = sukupolvi
        Thread({
            Thread.sleep(syötteenOdotus)
            // The take is discarded only if it belongs to the same generation, is still recording
            // and has produced no samples, since kesto changes only after a non-empty read.
            if (vahti == sukupolvi && tila == Tallennin.Tila.tallentaa && kesto == 0.0) {
                hylkää(Aanivirhe.eiSyötettä)
            }
        }, "tallennusvahti").apply { isDaemon = true }.also { it.start() }
    }

    override fun lopeta(): Tallenne? = lopeta(julkaise = true)

    private fun lopeta(julkaise: Boolean): Tallenne? {
        // Lopetetaan vain kerran; myöhemmät kutsut palauttavat jo valmiin tallenteen.
        if (!lopetettu.compareAndSet(false, true)) return tallenne
        käynnissä = false
        // Waits are bounded, so a stuck read cannot block lopeta indefinitely.
        tallennuslanka?.takeIf { it != Thread.currentThread() }?.join(2_000)
        metronomilanka?.join(1_000)
        runCatching { mikrofoni?.close() }
        runCatching { kaiutin?.close() }
        mikrofoni = null
        kaiutin = null
        tallennuslanka = null
        metronomilanka = null
        val kirj = kirjoittaja ?: return null
        // Flushes the samples still held in the resampler before the file is closed.
        näytteistäjä?.let { runCatching { kirj.kirjoita(it.lopeta()) } }
        näytteistäjä = null
        runCatching { kirj.sulje() }

        // The length comes from samples actually written at the fixed rate, for example 44100
        // written gives 2.0 s, and the beats are computed from it.
        val s = kirj.näytteitä.toDouble() / 22050.0
        val valmis = Tallenne(
            polku = kirj.tiedosto.absolutePath,
            kesto = s,
            iskut = naksutti?.let { Tallennin.iskut(it, s) },
            viive = viive,
            keskeytyi = keskeytyi,
        )
        synchronized(this) {
            // Hylätty sillä välin: tiedosto on jo poistettu, joten mitään ei julkaista.
            if (kirjoittaja !== kirj) return null
            taso = 0f
            kesto = s
            tallenne = valmis
            if (julkaise) tila = Tallennin.Tila.tallennettu
        }
        return valmis
    }

    override fun hylkää() {
        hylkää(null)
    }

    private fun hylkää(virhe: Aanivirhe?) {
        // Incrementing the generation invalidates a pending aloita and any running watchdog.
        sukupolvi++
        if (tila == Tallennin.Tila.tallentaa) lopeta(julkaise = false)
        synchronized(this) {
            this.virhe = virhe
            (tallenne?.polku?.let { File(it) } ?: kirjoittaja?.tiedosto)?.delete()
            tallenne = null
            kirjoittaja = null
            kesto = 0.0
            taso = 0f
            tila = Tallennin.Tila.valmis
        }
    }

    companion object {
        /** Poistaa kansiosta tallenne-*.wav-tiedostot, joita ei ole muutettu
         *  [vanhempiKuin] millisekuntiin. */
        fun siivoaVanhat(kansio: File, vanhempiKuin: Long = 3_600_000) {
            val nyt = System.currentTimeMillis()
            // listFiles can return null, which orEmpty turns into no files. The default age is
            // 3,600,000 ms, which is one hour.
            kansio.listFiles().orEmpty()
                .filter { it.name.startsWith("tallenne-") && it.extension == "wav" && nyt - it.lastModified() > vanhempiKuin }
                .forEach { it.delete() }
        }
    }
}
