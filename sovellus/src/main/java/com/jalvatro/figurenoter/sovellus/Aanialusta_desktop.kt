/*
 * Desktop audio platform built on Java Sound and AWT: it opens audio files, creates recorders that
 * write into a temp folder, plays recordings with a Clip, deletes files and maps audio errors to
 * help strings. A separate composable shows a native file dialog and passes the chosen absolute
 * path and file name to its callback.
 */
package com.jalvatro.figurenoter.sovellus

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.jalvatro.figurenoter.aani.Aanivirhe
import com.jalvatro.figurenoter.aani.Tallennin
import com.jalvatro.figurenoter.aani.Virtatallennin
import com.jalvatro.figurenoter.aani.Äänitiedostonavaaja

import java.awt.FileDialog
import java.awt.Frame
import java.io.File

import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.LineEvent

import lanrotix.sovellus.generated.resources.Res
import lanrotix.sovellus.generated.resources.audio_choose_file
import lanrotix.sovellus.generated.resources.audio_formats_desktop
import lanrotix.sovellus.generated.resources.audio_mic_permission_desktop

import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.stringResource

/** Oletusnäytteenottotaajuus 44,1 kHz. */
private const val laitetaajuus = 44_100f

/**
 * 16-bit signed little-endian PCM with the given channel count; for example, pcmMuoto(1) is mono
 * at 44,100 Hz.
 */
internal fun pcmMuoto(kanavia: Int, taajuus: Float = laitetaajuus): AudioFormat =
  AudioFormat(taajuus, 16, kanavia, true, false)

@Composable
fun rememberÄänialusta(): Äänialusta = remember {
  object : Äänialusta {
    override val avaaja: Äänitiedostonavaaja =
      Äänitiedostonavaaja { polku -> DesktopÄänitiedosto(polku) }

    override fun uusiTallennin(): Tallennin = Virtatallennin(
      kansio = File(System.getProperty("java.io.tmpdir"), "figurenoter-tallenteet"),
      // Työpöydällä tallennuksen saa aina aloittaa.
      lupa = { true },
      avaaMikrofoni = { DesktopMikrofoni() },
      avaaKaiutin = { DesktopKaiutin() },
    )

    override fun kuuntele(polku: String, loppui: () -> Unit): () -> Unit {
      // Jos tiedostoa ei voi avata, kuuntelu päättyy heti.
      val leike = try {
        AudioSystem.getClip().also { clip ->
          try {
            javaSoundVirta(File(polku)).use { clip.open(it) }
          } catch (e: Exception) {
            // Closing the clip before rethrowing means a failed open does not leave the line
            // allocated, and the outer catch then reports an immediate end.
            clip.close()
            throw e
          }
        }
      } catch (e: Exception) {
        loppui()
        return {}
      }
      // Whenever the line reports STOP, the listener closes the clip and signals the end to the
      // caller.
      leike.addLineListener { tapahtuma ->
        if (tapahtuma.type == LineEvent.Type.STOP) {
          leike.close()
          loppui()
        }
      }
      leike.start()
      // The returned function stops and closes the clip, so callers can end playback early.
      return {
        leike.stop()
        leike.close()
      }
    }

    override fun poista(polku: String) {
      File(polku).delete()
    }

    override fun ohje(virhe: Aanivirhe): StringResource? = when (virhe) {
      Aanivirhe.eiLuettavissa -> Res.string.audio_formats_desktop
      Aanivirhe.mikrofoniEstetty, Aanivirhe.eiSyötettä ->
        Res.string.audio_mic_permission_desktop
      else -> null
    }
  }
}

@Composable
fun rememberÄänitiedostonValitsin(valittu: (String, String) -> Unit): () -> Unit {
  val otsikko = stringResource(Res.string.audio_choose_file)
  // The lambda is remembered per title and callback, so a fresh one is built only when either
  // changes.
  return remember(otsikko, valittu) {
    {
      val dialogi = FileDialog(null as Frame?, otsikko, FileDialog.LOAD)
      dialogi.isVisible = true
      // A null file means the dialog was cancelled, and in that case valittu is not called.
      dialogi.file?.let { nimi ->
        val polku = File(dialogi.directory, nimi).absolutePath
        valittu(polku, nimi)
      }
    }
  }
}
