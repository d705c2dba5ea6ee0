/*
 * POSTs a JSON body over HttpURLConnection and returns the status code together with the response
 * text, disconnecting even when a step throws.
 */
package com.jalvatro.figurenoter.lisenssi

import java.net.HttpURLConnection
import java.net.URI

class HttpLisenssiyhteys : Lisenssiyhteys {
    override fun lähetä(osoite: String, runko: String): Pair<Int, String> {
        val yhteys = URI(osoite).toURL().openConnection() as HttpURLConnection
        return try {
            yhteys.requestMethod = "POST"
            yhteys.connectTimeout = 20_000
            yhteys.readTimeout = 20_000
            yhteys.useCaches = false
            yhteys.setRequestProperty("Content-Type", "application/json")
            val tavut = runko.toByteArray(Charsets.UTF_8)
            yhteys.doOutput = true
            // Declares the exact UTF-8 byte count as the content length, so the body is streamed
            // rather than buffered.
            yhteys.setFixedLengthStreamingMode(tavut.size)
            yhteys.outputStream.use { it.write(tavut) }
            val tilakoodi = yhteys.responseCode
            // Status 400 or higher reads the error stream, and a null stream becomes an empty
            // string.
            val sisältö = (if (tilakoodi >= 400) yhteys.errorStream else yhteys.inputStream)
                ?.use { it.readBytes().decodeToString() }
                .orEmpty()
            tilakoodi to sisältö
        } finally {
            yhteys.disconnect()
        }
    }
}
