/*
 * Recognises words in an image with a PowerShell script: sanat copies the bundled script and the
 * image bytes into a fresh temporary directory, runs the script with stderr sent to a file, and
 * hands its standard output to jäsennä. jäsennä reads the JSON into word boxes together with the
 * reported image size, with luku and lista tolerating missing or differently shaped fields. The
 * temporary directory is deleted in a finally block once it exists, and the failures caught here
 * are reported as Syötevirhe.
 */
package com.jalvatro.figurenoter.sovellus

import com.jalvatro.figurenoter.tuonti.Tekstintunnistin
import com.jalvatro.figurenoter.tuonti.Tekstintunnistus
import com.jalvatro.figurenoter.ydin.Syötevirhe
import java.io.File
import java.io.IOException
import kotlin.math.roundToInt
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull

/**
 * Tunnistaa kuvan tekstin Windowsin tekstintunnistuksella PowerShell-skriptin avulla.
 */
internal object WindowsOcr : Tekstintunnistin {

	val onWindows: Boolean get() = System.getProperty("os.name").orEmpty().startsWith("Windows", ignoreCase = true)

	override fun sanat(kuva: ByteArray, kielikorjaus: Boolean): List<Tekstintunnistus.Sana> {
		// createTempFile reserves a unique name; deleting that file and creating a directory in
		// its place gives this call its own working directory.
		val hakemisto = try { File.createTempFile("tekstintunnistus", "").apply { delete(); mkdirs() } }
			catch (e: IOException) { throw Syötevirhe("Windowsin tekstintunnistusta ei voitu käynnistää.") }
		try {
			val skripti = File(hakemisto, "tekstintunnistus-windows.ps1")
			val kuvatiedosto = File(hakemisto, "kuva")
			val virheet = File(hakemisto, "virheet.txt")
			try {
				(WindowsOcr::class.java.getResourceAsStream("/tekstintunnistus-windows.ps1") ?: throw IOException("script missing")).use { sisään ->
					skripti.outputStream().use { sisään.copyTo(it) }
				}
				kuvatiedosto.writeBytes(kuva)
			} catch (e: IOException) { throw Syötevirhe("Windowsin tekstintunnistusta ei voitu käynnistää.") }

			val prosessi = try {
				ProcessBuilder(
					"powershell.exe", "-NoProfile", "-NonInteractive", "-ExecutionPolicy", "Bypass",
					"-File", skripti.absolutePath, kuvatiedosto.absolutePath,
				).redirectError(virheet).start()
			} catch (e: IOException) { throw Syötevirhe("Windowsin tekstintunnistusta ei voitu käynnistää.") }
			// Closing standard input gives the script end-of-input at once, so it cannot block
			// waiting to read from it.
			prosessi.outputStream.close()
			// A null result here leads to the process being killed and the image reported as
			// unreadable.
			val tuloste = prosessi.tulosteAikarajassa(aikaraja) ?: run {
				prosessi.destroyForcibly()
				throw Syötevirhe("Kuvan tekstiä ei voitu tunnistaa.", "Kokeile tarkempaa ja paremmin valaistua kuvaa.")
			}
			// Exit code 0 means the output is parsed, eiKieltä (3) is mapped to the
			// missing-language message, and any other code logs the redirected stderr.
			return when (prosessi.exitValue()) {
				0 -> Kuvasanat.tarkista(jäsennä(tuloste))
				eiKieltä -> throw Syötevirhe("Windowsiin ei ole asennettu tekstintunnistuksen kieltä.", "Lisää kieli Windowsin asetuksista (Aika ja kieli > Kieli ja alue).")
				else -> {
					val viesti = if (virheet.isFile) virheet.readText() else ""
					System.err.println("Windows OCR failed: $viesti")
					throw Syötevirhe("Kuvan tekstiä ei voitu tunnistaa.", "Kokeile tarkempaa ja paremmin valaistua kuvaa.")
				}
			}
		} finally {
			// This runs after success and after each throw once the directory exists, removing the
			// script, the image and the error log.
			hakemisto.deleteRecursively()
		}
	}

	private const val eiKieltä = 3
	private const val aikaraja = 90L

	/** Jäsentää skriptin JSON-tulosteen kuvan sanoiksi. */
	fun jäsennä(json: String): List<Tekstintunnistus.Sana> {
		// Invalid JSON and a root that is not an object both lead to the same error.
		val juuri = try { Json.parseToJsonElement(json.trim()) as? JsonObject } catch (e: Exception) { null }
			?: throw Syötevirhe("Kuvan tekstiä ei voitu tunnistaa.", "Kokeile tarkempaa ja paremmin valaistua kuvaa.")
		val leveys = (juuri.luku("leveys") ?: 0.0).roundToInt()
		val korkeus = (juuri.luku("korkeus") ?: 0.0).roundToInt()
		// A missing or non-positive image size rejects the whole result, for example leveys 0.4,
		// which rounds to 0.
		if (leveys <= 0 || korkeus <= 0) throw Syötevirhe("Kuvan tekstiä ei voitu tunnistaa.", "Kokeile tarkempaa ja paremmin valaistua kuvaa.")
		// rivit and each row's sanat may be an array or a single object; anything else contributes
		// no words.
		return juuri["rivit"].lista().flatMap { rivi ->
			(rivi as? JsonObject)?.get("sanat").lista()
		}.mapNotNull { alkio ->
			val sana = alkio as? JsonObject ?: return@mapNotNull null
			val teksti = (sana["teksti"] as? JsonPrimitive)?.takeIf { it.isString }?.content?.trim()
			// Words whose text is not a string, or is only whitespace, are dropped.
			if (teksti.isNullOrEmpty()) return@mapNotNull null
			// A missing or non-numeric coordinate drops only that word.
			val x = sana.luku("x") ?: return@mapNotNull null
			val y = sana.luku("y") ?: return@mapNotNull null
			val l = sana.luku("leveys") ?: return@mapNotNull null
			val k = sana.luku("korkeus") ?: return@mapNotNull null
			// The box becomes corner coordinates: x 10.4 with leveys 20.3 gives a left edge of 10
			// and a right edge of 31, from 30.7 rounded.
			Kuvasanat.sana(teksti, x.roundToInt(), y.roundToInt(), (x + l).roundToInt(), (y + k).roundToInt(), leveys, korkeus)
		}
	}

	private fun JsonObject.luku(avain: String): Double? {
		// An absent key, or a value that is an object or an array, gives null, so the caller
		// treats it as missing.
		val alkio = this[avain] as? JsonPrimitive ?: return null
		return alkio.doubleOrNull ?: alkio.intOrNull?.toDouble()
	}

	/** Taulukko sellaisenaan, yksittäinen olio yhden alkion listana, muuten tyhjä lista. */
	private fun JsonElement?.lista(): List<JsonElement> = when (this) {
		is JsonArray -> this
		is JsonObject -> listOf(this)
		else -> emptyList()
	}
}
