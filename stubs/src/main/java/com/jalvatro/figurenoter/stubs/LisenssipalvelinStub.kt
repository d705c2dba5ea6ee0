/*
 * Stand-in for the licence server: a loopback HTTP server with the five routes of the licence
 * client (POST /api/v1/client/activate, validate, deactivate, login/start, login/verify), in the
 * reply forms Lisenssiasiakas reads. It grants nothing: no key is valid and no sign-in exists;
 * login/start is accepted (no code is mailed: there is no mail here) and every login/verify is refused. Point the program at it with LISENSSI_PALVELIN=http://127.0.0.1:<port>.
 * Start: main [port] (default 0 = a free port; the address is printed).
 */
package com.jalvatro.figurenoter.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress

object LisenssipalvelinStub {
    private const val JUURI = "/api/v1/client/"

    @JvmStatic
    fun main(args: Array<String>) {
        val palvelin = käynnistä(args.firstOrNull()?.toInt() ?: 0)
        println("LISENSSI_PALVELIN=http://127.0.0.1:${palvelin.address.port}")
    }

    /** Starts the server on 127.0.0.1 at [portti] (0 = a free port). */
    fun käynnistä(portti: Int = 0): HttpServer {
        val palvelin = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), portti), 0)
        palvelin.createContext(JUURI) { vaihto -> vaihto.use { vastaa(it) } }
        palvelin.start()
        return palvelin
    }

    private fun vastaa(vaihto: HttpExchange) {
        val runko = vaihto.requestBody.readBytes().decodeToString()
        val kohta = vaihto.requestURI.path.removePrefix(JUURI).trimEnd('/')
        val (tila, virhe) = when {
            vaihto.requestMethod != "POST" -> 405 to "Method not allowed"
            // A key is never valid; a login token never names an activation.
            kohta == "activate" -> 400 to "Invalid license key"
            kohta == "validate" && "\"activationToken\"" in runko -> 404 to "Activation not found"
            kohta == "validate" -> 400 to "Invalid license key"
            kohta == "deactivate" -> 404 to "Activation not found"
            kohta == "login/start" -> 200 to null
            kohta == "login/verify" -> 403 to "No active licence for this email address"
            else -> 404 to "No such route"
        }
        lähetä(vaihto, tila, if (virhe == null) """{"success":true}""" else """{"success":false,"valid":false,"error":"$virhe"}""")
    }

    private fun lähetä(vaihto: HttpExchange, tila: Int, json: String) {
        val tavut = json.toByteArray()
        vaihto.responseHeaders.add("Content-Type", "application/json")
        vaihto.sendResponseHeaders(tila, tavut.size.toLong())
        vaihto.responseBody.write(tavut)
    }
}
