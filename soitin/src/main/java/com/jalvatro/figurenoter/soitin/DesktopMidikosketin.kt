/*
 * Finds Java Sound MIDI input devices, keeps one open transmitter for each device, and forwards
 * incoming short messages to the base class on the Swing event thread, each stamped with host
 * time. käynnistä runs one scan right away and, when the interval is positive, starts a daemon
 * timer that repeats the scan. päivitä compares the current device list with the open map under a
 * lock, closing devices that are gone and opening new ones. The visible device list and every
 * forwarded message are passed to the event thread, and both are dropped if pysäytä has cleared
 * the running flag by then.
 */
package com.jalvatro.figurenoter.soitin

import com.jalvatro.figurenoter.ydin.MidiViesti
import java.util.Timer
import java.util.TimerTask
import javax.sound.midi.MidiDevice
import javax.sound.midi.MidiMessage
import javax.sound.midi.MidiSystem
import javax.sound.midi.Receiver
import javax.sound.midi.Sequencer
import javax.sound.midi.ShortMessage
import javax.sound.midi.Synthesizer
import javax.sound.midi.Transmitter
import javax.swing.SwingUtilities

/**
 * Java Sound -toteutus Midikosketimelle. Etsii koneen midilaitteet, joilla on
 * lähettimiä, avaa ne ja välittää niiden viestit eteenpäin. Laitelista
 * tarkistetaan uudelleen ajastimella `tarkistusväli` millisekunnin välein.
 */
class DesktopMidikosketin(
    private val tarkistusväli: Long = 2_000,
) : Midikosketin() {

    private val lukko = Any()
    /**
     * Open devices keyed by their identity string, touched only while holding lukko; insertion
     * order keeps the published list in discovery order.
     */
    private val avoimet = LinkedHashMap<String, Avoin>()

    /**
     * Volatile because the timer thread, MIDI receiver threads and the event thread all read it
     * without the lock.
     */
    @Volatile
    private var käynnissä = false
    private var ajastin: Timer? = null

    override fun käynnistä() {
        if (käynnissä) return
        käynnissä = true
        päivitä()
        // A zero or negative interval means devices are scanned only once, at start.
        if (tarkistusväli > 0) {
            val timer = Timer("Midikosketin", true)
            timer.schedule(object : TimerTask() {
                override fun run() {
                    päivitä()
                }
            }, tarkistusväli, tarkistusväli)
            ajastin = timer
        }
    }

    override fun pysäytä() {
        if (!käynnissä) return
        käynnissä = false
        ajastin?.cancel()
        ajastin = null
        // Closing under the lock stops a scan that is already inside the lock from racing with the
        // clear.
        synchronized(lukko) {
            avoimet.values.forEach { it.sulje() }
            avoimet.clear()
        }
        pääsäikeellä { laitteet = emptyList() }
    }

    /** Etsii laitteet uudelleen ja avaa/sulkee lennosta; UI-päivitys pääsäikeelle. */
    fun päivitä() {
        // The timer can still fire once after pysäytä; this return and the same check under the
        // lock stop it from reopening devices.
        if (!käynnissä) return
        val laitteet = synchronized(lukko) {
            if (!käynnissä) return
            val löydetyt = LinkedHashMap<String, MidiDevice.Info>()
            runCatching { MidiSystem.getMidiDeviceInfo() }
                .getOrDefault(emptyArray())
                .forEach { info ->
                    var avain = info.avain()
                    var versio = 2
                    // Identical infos get suffixed keys: a second identical device becomes key#2
                    // and a third key#3, so each one stays separate.
                    while (avain in löydetyt) avain = "${info.avain()}#${versio++}"
                    löydetyt[avain] = info
                }
            // Poistuneet laitteet suljetaan.
            (avoimet.keys - löydetyt.keys).forEach { avoimet.remove(it)?.sulje() }
            // Uudet avataan ja kytketään vastaanottimeen.
            for ((avain, info) in löydetyt) {
                if (avain in avoimet) continue
                val laitteetJaLähetin = avaa(info) ?: continue
                val (laite, lähetin) = laitteetJaLähetin
                // A blank device name falls back to the description.
                val nimi = info.name.trim().ifEmpty { info.description }
                val tunnus = vapaaTunnus(nimi)
                // The receiver holds the display id so that forwarded messages name their source.
                lähetin.receiver = Vastaanotin(tunnus)
                avoimet[avain] = Avoin(laite, lähetin, tunnus, nimi)
            }
            avoimet.values.map { Midilaite(it.tunnus, it.nimi) }
        }
        pääsäikeellä {
            // Stops a scan that finished just before pysäytä from publishing a stale list after
            // the list was cleared.
            if (käynnissä) this.laitteet = laitteet
        }
    }

    private fun avaa(info: MidiDevice.Info): Pair<MidiDevice, Transmitter>? {
        val laite = runCatching { MidiSystem.getMidiDevice(info) }.getOrNull() ?: return null
        // Sekvensseri ja syntetisaattori jätetään pois — ne ovat sisäisiä
        // järjestelmälaitteita, eivät koskettimia.
        if (laite is Sequencer || laite is Synthesizer) return null
        // Zero transmitters means the device gives no input; -1, meaning unlimited, passes.
        if (laite.maxTransmitters == 0) return null
        return try {
            if (!laite.isOpen) laite.open()
            laite to laite.getTransmitter()
        } catch (e: Exception) {
            // Releases a device that was opened but whose transmitter could not be obtained.
            runCatching { laite.close() }
            null
        }
    }

    private fun MidiDevice.Info.avain(): String =
        "$name|$vendor|$description|$version"

    /**
     * Called only under lukko. A taken id gets a numbered suffix: if "Keys" and "Keys #2" are
     * taken, the result is "Keys #3".
     */
    private fun vapaaTunnus(nimi: String): String {
        val käytössä = avoimet.values.map { it.tunnus }.toSet()
        if (nimi !in käytössä) return nimi
        var numero = 2
        while ("$nimi #$numero" in käytössä) numero++
        return "$nimi #$numero"
    }

    /** Ajaa lohkon Swingin tapahtumasäikeellä; kaikki UI-puolen kosketukset tähän. */
    private fun pääsäikeellä(toiminto: () -> Unit) {
        if (SwingUtilities.isEventDispatchThread()) toiminto()
        else SwingUtilities.invokeLater(toiminto)
    }

    private class Avoin(
        val laite: MidiDevice,
        val lähetin: Transmitter,
        val tunnus: String,
        val nimi: String,
    ) {
        fun sulje() {
            runCatching { lähetin.close() }
            runCatching { laite.close() }
        }
    }

    /** Java Soundin vastaanotin: ShortMessage → [MidiViesti]. */
    private inner class Vastaanotin(private val tunnus: String) : Receiver {
        override fun send(viesti: MidiMessage, aikaleima: Long) {
            // Time is read before any filtering so the stamp is close to arrival; the device's own
            // timestamp is not used.
            val ajoitus = isäntäaikaNyt()
            // Sysex and meta messages are dropped, as are short messages that MidiViesti.tavuista
            // rejects.
            val lyhyt = viesti as? ShortMessage ?: return
            val midi = MidiViesti.tavuista(
                listOf(lyhyt.status, lyhyt.data1, lyhyt.data2),
            ) ?: return
            pääsäikeellä {
                if (käynnissä) välitä(midi, tunnus, ajoitus)
            }
        }

        override fun close() {}
    }
}
