/*
 * Tests file import chosen by extension: MusicXML, zipped .mxl and standard MIDI must give the
 * expected piece, and unknown or broken input must raise Syötevirhe. The two-bar partituuri score
 * is also served in the image recognition test, so editing it changes both files' expectations.
 * tarkistaPartituuri holds the shared checks, so the plain and zipped routes meet the same piece.
 */
package com.jalvatro.figurenoter.tuonti

import com.jalvatro.figurenoter.ydin.Kappale
import com.jalvatro.figurenoter.ydin.Kesto
import com.jalvatro.figurenoter.ydin.Oktaavi
import com.jalvatro.figurenoter.ydin.Syötevirhe
import com.jalvatro.figurenoter.ydin.Sävel
import com.jalvatro.figurenoter.ydin.Sävellaji
import com.jalvatro.figurenoter.ydin.Sävelnimi
import com.jalvatro.figurenoter.ydin.Tahtilaji
import java.io.ByteArrayOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.sound.midi.MetaMessage
import javax.sound.midi.MidiEvent
import javax.sound.midi.MidiSystem
import javax.sound.midi.Sequence
import javax.sound.midi.ShortMessage
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

/** Kahden tahdin partituuri: soinnut, sanat ja kertaus. */
internal val partituuri = """<?xml version="1.0" encoding="UTF-8"?>
<score-partwise version="3.1">
  <work><work-title>Tuiki tuiki</work-title></work>
  <identification><creator type="composer">Kansansävelmä</creator></identification>
  <part-list><score-part id="P1"><part-name>Laulu</part-name></score-part></part-list>
  <part id="P1">
    <measure number="1">
      <attributes><divisions>1</divisions><key><fifths>1</fifths></key>
        <time><beats>4</beats><beat-type>4</beat-type></time></attributes>
      <direction><sound tempo="90"/></direction>
      <barline location="left"><repeat direction="forward"/></barline>
      <harmony><root><root-step>G</root-step></root><kind>major</kind></harmony>
      <note><pitch><step>G</step><octave>4</octave></pitch><duration>1</duration><type>quarter</type>
        <lyric><syllabic>begin</syllabic><text>Tui</text></lyric></note>
      <note><pitch><step>A</step><octave>4</octave></pitch><duration>1</duration><type>quarter</type>
        <lyric><syllabic>end</syllabic><text>ki</text></lyric></note>
      <harmony><root><root-step>D</root-step></root><kind>dominant</kind></harmony>
      <note><pitch><step>B</step><octave>4</octave></pitch><duration>2</duration><type>half</type>
        <lyric><syllabic>single</syllabic><text>tä</text></lyric></note>
    </measure>
    <measure number="2">
      <note><pitch><step>C</step><octave>5</octave></pitch><duration>4</duration><type>whole</type></note>
      <barline location="right"><repeat direction="backward"/></barline>
    </measure>
  </part>
</score-partwise>"""

class TuontiTest {
    private fun tarkistaPartituuri(k: Kappale) {
        assertEquals(listOf("Tuiki tuiki", "Kansansävelmä"), listOf(k.nimi, k.tekijä))
        // One fifth in the key element must give G.
        assertEquals(Sävellaji(Sävelnimi.g), k.sävellaji)
        assertEquals(Tahtilaji.neljäNeljäsosaa, k.tahtilaji)
        assertEquals(90.0, k.tempo)
        val o = Oktaavi.yksiviivainen
        // With divisions 1, durations 1, 2 and 4 become quarter, half and whole, only the begin
        // syllable Tui is marked as continuing, and step B is expected as h.
        assertEquals(
            listOf(
                listOf(Sävel(Sävelnimi.g, o, null, Kesto.neljäsosa, false, "Tui", true),
                    Sävel(Sävelnimi.a, o, null, Kesto.neljäsosa, false, "ki"),
                    Sävel(Sävelnimi.h, o, null, Kesto.puoli, false, "tä")),
                listOf(Sävel(Sävelnimi.c, Oktaavi.kaksiviivainen, null, Kesto.koko)),
            ),
            k.tahdit.map { it.tapahtumat },
        )
        // Each harmony takes the beat of the note that follows it, so D dominant sits at 2.0 after
        // two quarters and is named D7, and bar 2 has none.
        assertEquals(listOf(listOf(0.0 to "G", 2.0 to "D7"), emptyList()),
            k.tahdit.map { t -> t.soinnut.map { it.isku to it.sointu.nimi } })
        // The left forward repeat opens the repeat in bar 1, and the right backward repeat closes
        // it in bar 2 with the value 2.
        assertEquals(listOf(true, null), k.tahdit.map { it.kertausAlkaa })
        assertEquals(listOf(null, 2), k.tahdit.map { it.kertausLoppuu })
        // Direct MusicXML import leaves no uncertainty markers, unlike the image route in
        // NuottikuvaTest.
        assertEquals(emptyList(), k.epävarmuudet)
    }

    @Test
    fun musicXmlJaPakattuMusicXml() {
        // The folder prefix in the name does not stop the .musicxml route.
        tarkistaPartituuri(Tuonti.lue(partituuri.encodeToByteArray(), "kansiot/tuiki.musicxml"))
        val zip = ByteArrayOutputStream()
        // The .mxl archive is built in memory: container.xml names score.xml as the root file
        // through full-path, and the score must read exactly like the plain file.
        ZipOutputStream(zip).use { z ->
            z.putNextEntry(ZipEntry("META-INF/container.xml"))
            z.write("""<container><rootfiles><rootfile full-path="score.xml"/></rootfiles></container>""".encodeToByteArray())
            z.putNextEntry(ZipEntry("score.xml"))
            z.write(partituuri.encodeToByteArray())
        }
        tarkistaPartituuri(Tuonti.lue(zip.toByteArray(), "tuiki.mxl"))
    }

    @Test
    fun midiTiedosto() {
        // 480 ticks per quarter, so the durations 480, 960 and 480 are quarter, half and quarter.
        val sekvenssi = Sequence(Sequence.PPQ, 480)
        val raita = sekvenssi.createTrack()
        // Meta type 3 is the track name, expected as the piece name.
        raita.add(MidiEvent(MetaMessage(0x03, "Tuiki".encodeToByteArray(), 5), 0))
        raita.add(MidiEvent(MetaMessage(0x51, byteArrayOf(0x07, 0xA1.toByte(), 0x20), 3), 0)) // 120 bpm
        var aika = 0L
        // MIDI 60, 64 and 67 are C, E and G in the octave of middle C, expected as yksiviivainen.
        for ((midi, kesto) in listOf(60 to 480, 64 to 960, 67 to 480)) {
            raita.add(MidiEvent(ShortMessage(ShortMessage.NOTE_ON, 0, midi, 90), aika))
            aika += kesto
            raita.add(MidiEvent(ShortMessage(ShortMessage.NOTE_OFF, 0, midi, 0), aika))
        }
        val tavut = ByteArrayOutputStream().also { MidiSystem.write(sekvenssi, 1, it) }.toByteArray()
        val k = Tuonti.lue(tavut, "laulu.mid")
        assertEquals("Tuiki", k.nimi)
        assertEquals(120.0, k.tempo)
        val o = Oktaavi.yksiviivainen
        // The three notes, four quarters in all, are expected in a single bar.
        assertEquals(
            listOf(Sävel(Sävelnimi.c, o, null, Kesto.neljäsosa), Sävel(Sävelnimi.e, o, null, Kesto.puoli),
                Sävel(Sävelnimi.g, o, null, Kesto.neljäsosa)),
            k.tahdit.single().tapahtumat,
        )
        // Bytes after end-of-track inside the chunk's stated length are not read as notes.
        val g = byteArrayOf(0, 0x90.toByte(), 67, 90, 0x83.toByte(), 0x60, 0x80.toByte(), 67, 0)
        val pitkä = tavut.copyOf(tavut.size + g.size).also { g.copyInto(it, tavut.size) }
        pitkä[21] = (pitkä[21] + g.size).toByte()
        // The padded file must give the same bars, so the extra note bytes add nothing.
        assertEquals(k.tahdit, Tuonti.lue(pitkä, "laulu.mid").tahdit)
    }

    @Test
    fun tuntematonJaRikkinäinenTiedosto() {
        // Three zero bytes named .png match no supported format.
        assertFailsWith<Syötevirhe> { Tuonti.lue(ByteArray(3), "kuva.png") }
        assertEquals("Tiedosto ei ole kelvollista MusicXML:ää.",
            assertFailsWith<Syötevirhe> { Tuonti.lue("<html/>".encodeToByteArray(), "a.xml") }.viesti)
        // Thirty zero bytes named .mxl are not a readable archive.
        assertFailsWith<Syötevirhe> { Tuonti.lue(ByteArray(30), "a.mxl") }
    }
}
