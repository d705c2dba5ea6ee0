package com.jalvatro.figurenoter.sovellus

import com.jalvatro.figurenoter.ydin.Käyttöohje
import java.net.URI

/**
 * Paikallinen HTTP-palvelin ohjeen näyttämistä varten. Ohjeen tiedostot tulevat classpathista
 * (`/Ohje/`) ja ne tarjotaan selaimelle osoitteesta `http://127.0.0.1:portti`.
 * Vain [tiedostot]-luettelossa mainitut tiedostot palvellaan.
 */
object Ohjepalvelin {

    /** Ohjeen tiedostot kielikansioineen, luettu resurssista `tiedostot.txt`. */
    val tiedostot: Set<String> by lazy {
        // A missing list resource gives an empty set, so every request gets 404 and no default
        // languages are found.
        Ohjepalvelin::class.java.getResourceAsStream("/Ohje/tiedostot.txt")
            ?.bufferedReader()?.useLines { rivit ->
                rivit.map { it.trim() }.filter { it.isNotEmpty() }.toSet()
            }
            ?: emptySet()
    }

    /** Ohjeen kielet; oletuksena [oletuskielet]. */
    var kielet: List<String> = oletuskielet()

    /** Käynnissä oleva paikallispalvelin; käynnistetään laiskasti [osoite]ssa. */
    private var palvelin: com.sun.net.httpserver.HttpServer? = null

    /** Kielet, joiden kielikansion juuressa on `index.html`, aakkosjärjestyksessä. */
    fun oletuskielet(): List<String> =
        tiedostot.filter { it.count { c -> c == '/' } == 1 && it.endsWith("/index.html") }
            .map { it.substringBefore('/') }
            .sorted()

    /**
     * Osoite [kieli]n ohjesivulle. Käynnistää paikallispalvelimen
     * laiskasti, jos se ei ole jo käynnissä.
     */
    @Synchronized
    fun osoite(kieli: String): URI {
        // Synchronized so concurrent first calls start only one server; later calls reuse its
        // port.
        val polvin = palvelin ?: käynnistä().also { palvelin = it }
        val portti = polvin.address.port
        return URI("http://127.0.0.1:$portti/${Käyttöohje.polku(kieli)}")
    }

    /** Käynnistää uuden paikallispalvelimen loopback-osoitteeseen vapaaseen porttiin. */
    private fun käynnistä(): com.sun.net.httpserver.HttpServer {
        // Port 0 lets the system pick a free port, and the loopback address keeps the server
        // unreachable from other machines.
        val palvelin = com.sun.net.httpserver.HttpServer.create(
            java.net.InetSocketAddress(java.net.InetAddress.getLoopbackAddress(), 0), 0
        )
        palvelin.createContext("/Ohje/") { vaihto ->
            vaihto.use {
                val polku = vaihto.requestURI.path.removePrefix("/Ohje/")
                // Only GET requests for names listed in tiedostot reach the resource lookup. Any
                // other path, including unlisted ones, gets 404.
                val sisältö = polku.takeIf { vaihto.requestMethod == "GET" && it in tiedostot }
                    ?.let { Ohjepalvelin::class.java.getResourceAsStream("/Ohje/$it")?.use { v -> v.readBytes() } }
                if (sisältö == null) {
                    // A length of -1 sends 404 with no response body.
                    vaihto.sendResponseHeaders(404, -1)
                } else {
                    vaihto.responseHeaders.add("Content-Type", sisältötyyppi(polku))
                    vaihto.sendResponseHeaders(200, sisältö.size.toLong())
                    vaihto.responseBody.write(sisältö)
                }
            }
        }
        // A null executor runs handlers on the server's own thread, so requests are served one at
        // a time.
        palvelin.executor = null
        palvelin.start()
        return palvelin
    }

    /** Sisältötyyppi tiedostopäätteen mukaan. */
    private fun sisältötyyppi(polku: String): String = when (polku.substringAfterLast('.').lowercase()) {
        "html" -> "text/html; charset=utf-8"
        "css" -> "text/css; charset=utf-8"
        "jpg", "jpeg" -> "image/jpeg"
        "png" -> "image/png"
        "woff2" -> "font/woff2"
        else -> "application/octet-stream"
    }
}
