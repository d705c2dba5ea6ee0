/*
 * Tests the image recognition client over HTTP against a local JDK HttpServer. The handler logs
 * each request, answers the POST with a job id, moves later polls from in progress to done with
 * the partituuri score, and answers any /huono path with 413 and an error state.
 */
package com.jalvatro.figurenoter.tuonti

import com.jalvatro.figurenoter.ydin.Epävarmuus
import com.jalvatro.figurenoter.ydin.Syötevirhe
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.serialization.json.Json
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.time.Duration.Companion.milliseconds

class NuottikuvaTest {
    /**
     * Port 0 lets the system pick a free port, which osoite then reads from the bound address.
     */
    private val palvelin = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val osoite = "http://127.0.0.1:${palvelin.address.port}"
    private val saadut = mutableListOf<String>()
    /**
     * Counts polls: the pre-increment makes the first GET see 1 and report progress 40, and the
     * second see 2 and finish.
     */
    private var kyselyt = 0

    init {
        // POST aloittaa työn, ensimmäinen kysely on kesken ja toinen valmis; /huono vastaa virheellä.
        palvelin.createContext("/") { v ->
            saadut += "${v.requestMethod} ${v.requestURI} ${v.requestHeaders.getFirst("x-functions-key")} " +
                v.requestBody.readBytes().decodeToString()
            val (status, tila) = when {
                v.requestURI.path.startsWith("/huono") ->
                    413 to Nuottikuva.Tila("virhe", viesti = "Kuva on liian suuri.", ohje = "Pienennä kuvaa.")
                v.requestMethod == "POST" -> 200 to null
                ++kyselyt < 2 -> 200 to Nuottikuva.Tila("kesken", edistyminen = 40)
                else -> 200 to Nuottikuva.Tila("valmis", musicxml = partituuri)
            }
            // A null state means the POST reply, whose body carries only the job id t1.
            val runko = (tila?.let { Json.encodeToString(Nuottikuva.Tila.serializer(), it) } ?: """{"id":"t1"}""")
                .encodeToByteArray()
            v.sendResponseHeaders(status, runko.size.toLong())
            v.responseBody.use { it.write(runko) }
        }
        palvelin.start()
    }

    @AfterTest
    fun lopeta() = palvelin.stop(0)

    private fun palvelu(polku: String) = Nuottikuva("$osoite/$polku/", "avain", HttpYhteys(), kyselyväli = 5.milliseconds)

    @Test
    fun tunnistaaKuvanPalvelulla() {
        val vaiheet = mutableListOf<Nuottikuva.Vaihe>()
        val tulos = palvelu("ok").tunnista("kuva".encodeToByteArray(), "image/png", "tuiki_tähti.png") { vaiheet += it }
        // GET bodies are empty, hence the trailing space, and the client adds omr and the job id
        // to the base path.
        assertEquals(listOf("POST /ok/omr avain kuva", "GET /ok/omr/t1 avain ", "GET /ok/omr/t1 avain "), saadut)
        // Only the send and the one in-progress poll report a step, and the finished poll adds
        // none.
        assertEquals(listOf(Nuottikuva.Vaihe.lähetetään, Nuottikuva.Vaihe.tunnistetaan(40)), vaiheet)
        assertEquals("t1", tulos.työ)
        assertEquals("Tuiki tuiki", tulos.kappale.nimi)
        assertEquals(2, tulos.kappale.tahdit.size)
        assertEquals(listOf(Epävarmuus.Lähde.ai), tulos.kappale.epävarmuudet.map { it.lähde })
    }

    @Test
    fun virhevastausOnSyötevirhe() {
        val virhe = assertFailsWith<Syötevirhe> { palvelu("huono").tunnista(ByteArray(1), null, "a.jpg") }
        assertEquals(Syötevirhe("Kuva on liian suuri.", "Pienennä kuvaa."), virhe)
    }
}
