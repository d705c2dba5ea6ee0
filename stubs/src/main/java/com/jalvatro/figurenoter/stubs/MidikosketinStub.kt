/*
 * STAND-IN, not part of the program: a MIDI keyboard for machines that have none.
 *
 * A javax.sound.midi device provider, registered in META-INF/services/javax.sound.midi.spi.MidiDeviceProvider,
 * so MidiSystem.getMidiDeviceInfo lists the keyboard whenever stubs/ is on the class path and a tune is
 * set. The device is neither a Sequencer nor a Synthesizer and has transmitters, so the program takes
 * it for a keyboard. Each transmitter, once given a receiver, plays the tune once on a thread of its own:
 * a note-on (channel 1, velocity 100) at each note's start and a note-off at its end.
 *
 * Settings (system property / environment variable):
 * - figurenoter.stubs.midi / FIGURENOTER_STUB_MIDI: the tune as note:beats pairs, e.g. "60:1,62:1,64:2"
 *   (MIDI note numbers; beats may be fractions, 1 when left out). Unset: no keyboard is attached.
 * - figurenoter.stubs.midiTempo / FIGURENOTER_STUB_MIDI_TEMPO: beats per minute, default 120.
 * - figurenoter.stubs.midiViive / FIGURENOTER_STUB_MIDI_VIIVE: seconds from the receiver being set to the
 *   first note, default 1.
 * Only the members the program calls do work; the others throw UnsupportedOperationException.
 */
package com.jalvatro.figurenoter.stubs

import javax.sound.midi.MidiDevice
import javax.sound.midi.MidiUnavailableException
import javax.sound.midi.Receiver
import javax.sound.midi.ShortMessage
import javax.sound.midi.Transmitter
import javax.sound.midi.spi.MidiDeviceProvider

private fun asetus(ominaisuus: String, ympäristö: String): String? =
    System.getProperty(ominaisuus) ?: System.getenv(ympäristö)

private fun eiKäytössä(): Nothing = throw UnsupportedOperationException("not used by the program; not stood in")

private val TIEDOT = object : MidiDevice.Info(
    "Figurenoter stand-in keyboard", "Figurenoter stubs", "Plays the notes that figurenoter.stubs.midi names", "1.0",
) {}

/** The provider that the service file names. */
class MidikosketinStub : MidiDeviceProvider() {
    override fun getDeviceInfo(): Array<MidiDevice.Info> =
        if (asetus("figurenoter.stubs.midi", "FIGURENOTER_STUB_MIDI") == null) arrayOf() else arrayOf(TIEDOT)

    override fun getDevice(info: MidiDevice.Info): MidiDevice =
        if (info == TIEDOT) Kosketin else throw IllegalArgumentException("$info")
}

object Kosketin : MidiDevice {
    @Volatile private var auki = false
    private var alkoi = 0L
    private val lähettimet = mutableListOf<Lähetin>()

    override fun getDeviceInfo(): MidiDevice.Info = TIEDOT
    override fun open() {
        if (!auki) alkoi = System.nanoTime()
        auki = true
    }
    override fun isOpen() = auki
    override fun close() = synchronized(lähettimet) {
        auki = false
        lähettimet.toList().forEach { it.close() }
    }
    override fun getMicrosecondPosition(): Long = if (auki) (System.nanoTime() - alkoi) / 1000 else -1
    override fun getMaxReceivers() = 0
    override fun getMaxTransmitters() = -1
    override fun getTransmitter(): Transmitter = Lähetin().also { synchronized(lähettimet) { lähettimet += it } }
    override fun getReceiver(): Receiver = throw MidiUnavailableException("a keyboard has no receiver")

    override fun getReceivers(): List<Receiver> = eiKäytössä()
    override fun getTransmitters(): List<Transmitter> = eiKäytössä()

    private class Lähetin : Transmitter {
        @Volatile private var vastaanotin: Receiver? = null
        private var soitto: Thread? = null

        @Synchronized
        override fun setReceiver(receiver: Receiver?) {
            vastaanotin = receiver
            if (receiver != null && soitto == null) {
                soitto = Thread(::soita, "midikosketin").apply { isDaemon = true; start() }
            }
        }

        override fun getReceiver(): Receiver? = vastaanotin

        override fun close() {
            synchronized(lähettimet) { lähettimet -= this }
            synchronized(this) { soitto?.interrupt() }
        }

        private fun soita() {
            val sävelet = asetus("figurenoter.stubs.midi", "FIGURENOTER_STUB_MIDI").orEmpty()
                .split(',').filter { it.isNotBlank() }
                .map { val osat = it.split(':'); osat[0].trim().toInt() to (osat.getOrNull(1)?.trim()?.toDouble() ?: 1.0) }
            val isku = 60.0 / (asetus("figurenoter.stubs.midiTempo", "FIGURENOTER_STUB_MIDI_TEMPO")?.toDouble() ?: 120.0)
            var hetki = asetus("figurenoter.stubs.midiViive", "FIGURENOTER_STUB_MIDI_VIIVE")?.toDouble() ?: 1.0
            val alku = System.nanoTime()
            // Times are kept from the start, so sleeping late does not pile up.
            fun odota(sekunteja: Double) =
                Thread.sleep(((alku + (sekunteja * 1e9).toLong() - System.nanoTime()) / 1_000_000).coerceAtLeast(0))
            try {
                for ((sävel, iskuja) in sävelet) {
                    odota(hetki)
                    lähetä(ShortMessage.NOTE_ON, sävel, 100)
                    hetki += iskuja * isku
                    odota(hetki)
                    lähetä(ShortMessage.NOTE_OFF, sävel, 0)
                }
            } catch (_: InterruptedException) {
            }
        }

        private fun lähetä(komento: Int, sävel: Int, voima: Int) =
            vastaanotin?.send(ShortMessage(komento, 0, sävel, voima), getMicrosecondPosition())
    }
}
