package com.jalvatro.figurenoter.sovellus

import java.io.File
import java.util.ServiceLoader

import javax.sound.sampled.AudioInputStream
import javax.sound.sampled.UnsupportedAudioFileException
import javax.sound.sampled.spi.AudioFileReader

/**
 * Avaa tiedoston ensimmäisellä asennetulla lukijalla, joka tunnistaa sen
 * muodon. JAAD-kirjaston lukijat ohitetaan.
 */
internal fun javaSoundVirta(tiedosto: File): AudioInputStream {
  // Readers are tried in ServiceLoader order, and the first that accepts the file wins.
  for (lukija in ServiceLoader.load(AudioFileReader::class.java)) {
    if (lukija.javaClass.name.startsWith("net.sourceforge.jaad.")) continue
    try {
      return lukija.getAudioInputStream(tiedosto)
    } catch (e: UnsupportedAudioFileException) {
      // lukija ei tunne muotoa, kokeillaan seuraavaa
    }
  }
  // Reached when no reader recognises the format, or only skipped readers were installed.
  throw UnsupportedAudioFileException(tiedosto.name)
}
