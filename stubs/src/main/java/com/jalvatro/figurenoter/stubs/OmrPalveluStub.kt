/*
 * Stand-in for the note-image (OMR) service: a loopback HTTP server with POST /omr,
 * GET /omr/{id} and DELETE /omr/{id}, checking the x-functions-key header, in the forms
 * Nuottikuva reads. It recognises nothing musical: from the uploaded image itself it writes a
 * plain one-part MusicXML, one quarter note per group of dark columns, left to right, the pitch
 * from the group's height (C4 at the bottom edge to C6 at the top). A file that is no readable
 * image ends in tila "virhe" with a message.
 * Point the program at it with OMR_PALVELU=http://127.0.0.1:<port> and OMR_AVAIN=<key>.
 * Start: main [port [key]] (port 0 = a free port; key defaults to OMR_AVAIN or "omr-stub").
 */
package com.jalvatro.figurenoter.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.imageio.ImageIO
import kotlin.math.roundToInt

object OmrPalveluStub {
    @JvmStatic
    fun main(args: Array<String>) {
        val avain = args.getOrNull(1) ?: System.getenv("OMR_AVAIN")?.ifBlank { null } ?: "omr-stub"
        val palvelin = käynnistä(args.firstOrNull()?.toInt() ?: 0, avain)
        println("OMR_PALVELU=http://127.0.0.1:${palvelin.address.port} OMR_AVAIN=$avain")
    }

    /** Starts the server on 127.0.0.1 at [portti] (0 = a free port), accepting only [avain]. */
    fun käynnistä(portti: Int = 0, avain: String): HttpServer {
        val työt = ConcurrentHashMap<String, String>()
        val palvelin = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), portti), 0)
        palvelin.createContext("/omr") { vaihto ->
            vaihto.use {
                val runko = it.requestBody.readBytes()
                val id = it.requestURI.path.removePrefix("/omr").trim('/')
                when {
                    it.requestHeaders.getFirst("x-functions-key") != avain ->
                        lähetä(it, 401, virhe("Palvelun avain ei kelpaa.", "Tarkista OMR_AVAIN."))
                    it.requestMethod == "POST" && id.isEmpty() -> {
                        val uusi = UUID.randomUUID().toString()
                        työt[uusi] = tila(runko)
                        lähetä(it, 202, """{"id":"$uusi"}""")
                    }
                    id.isEmpty() || "/" in id -> lähetä(it, 404, virhe("Osoitetta ei ole.", null))
                    it.requestMethod == "GET" ->
                        työt[id]?.let { t -> lähetä(it, 200, t) } ?: lähetä(it, 404, virhe("Työtä ei löydy.", null))
                    it.requestMethod == "DELETE" -> { työt.remove(id); lähetä(it, 204, "") }
                    else -> lähetä(it, 405, virhe("Menetelmä ei käy.", null))
                }
            }
        }
        palvelin.start()
        return palvelin
    }

    private fun tila(tiedosto: ByteArray): String {
        val kuva = runCatching { ImageIO.read(ByteArrayInputStream(tiedosto)) }.getOrNull()
            ?: return virhe("Tiedostoa ei voitu lukea kuvana.", "Lähetä PNG-, JPEG-, GIF- tai BMP-kuva.")
        return """{"tila":"valmis","edistyminen":100,"musicxml":${jsonTeksti(musicxml(kuva))}}"""
    }

    private fun virhe(viesti: String, ohje: String?): String =
        """{"tila":"virhe","viesti":${jsonTeksti(viesti)}${ohje?.let { ",\"ohje\":" + jsonTeksti(it) }.orEmpty()}}"""

    /** One diatonic step index (0 = C4) per run of columns holding a dark pixel, left to right. */
    private fun sävelet(kuva: BufferedImage): List<Int> {
        val sävelet = mutableListOf<Int>()
        var summa = 0L
        var määrä = 0
        for (x in 0..kuva.width) {
            var sarakkeessa = 0
            if (x < kuva.width) for (y in 0 until kuva.height) {
                val p = kuva.getRGB(x, y)
                val kirkkaus = (299 * (p shr 16 and 255) + 587 * (p shr 8 and 255) + 114 * (p and 255)) / 1000
                if (p ushr 24 >= 128 && kirkkaus < 128) { summa += y; määrä++; sarakkeessa++ }
            }
            if (sarakkeessa == 0 && määrä > 0) {
                val korkeus = 1.0 - summa.toDouble() / määrä / maxOf(1, kuva.height - 1)
                sävelet += (korkeus * 14).roundToInt()
                summa = 0; määrä = 0
            }
        }
        return sävelet
    }

    private fun musicxml(kuva: BufferedImage): String = buildString {
        val sävelet = sävelet(kuva)
        val tauot = if (sävelet.isEmpty()) 4 else (4 - sävelet.size % 4) % 4
        val nuotit = sävelet.map {
            "<note><pitch><step>${"CDEFGAB"[it % 7]}</step><octave>${4 + it / 7}</octave></pitch>" +
                "<duration>1</duration><type>quarter</type></note>"
        } + List(tauot) { "<note><rest/><duration>1</duration><type>quarter</type></note>" }
        append("""<?xml version="1.0" encoding="UTF-8"?>""").append('\n')
        append("""<score-partwise version="3.1"><part-list><score-part id="P1"><part-name>Kuva</part-name>""")
        append("""</score-part></part-list><part id="P1">""").append('\n')
        nuotit.chunked(4).forEachIndexed { i, tahti ->
            append("""<measure number="${i + 1}">""")
            if (i == 0) append("<attributes><divisions>1</divisions><key><fifths>0</fifths></key>" +
                "<time><beats>4</beats><beat-type>4</beat-type></time><clef><sign>G</sign><line>2</line></clef></attributes>")
            tahti.forEach(::append)
            append("</measure>\n")
        }
        append("</part></score-partwise>\n")
    }

    private fun jsonTeksti(teksti: String): String =
        "\"" + teksti.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\""

    private fun lähetä(vaihto: HttpExchange, tila: Int, json: String) {
        val tavut = json.toByteArray()
        if (tavut.isNotEmpty()) vaihto.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        vaihto.sendResponseHeaders(tila, if (tavut.isEmpty()) -1 else tavut.size.toLong())
        vaihto.responseBody.write(tavut)
    }
}
