package com.jalvatro.figurenoter.tuonti

import java.net.HttpURLConnection
import java.net.URI

/**
 * Yhteys-toteutus, joka käyttää java.net.HttpURLConnectionia suoraan.
 */
class HttpYhteys : Nuottikuva.Yhteys {
    override fun lähetä(pyyntö: Nuottikuva.Pyyntö): Nuottikuva.Vastaus {
        val yhteys = URI(pyyntö.osoite).toURL().openConnection() as HttpURLConnection
        return try {
            yhteys.requestMethod = pyyntö.metodi
            // Aikaraja annetaan sekunteina (Nuottikuva.Pyyntö), HttpURLConnection puhuu
            // millisekunneista; *1000 yhdenmukaistaa.
            yhteys.connectTimeout = pyyntö.aikaraja * 1000
            yhteys.readTimeout = pyyntö.aikaraja * 1000
            yhteys.useCaches = false
            // Uudelleenohjaukset seurataan automaattisesti.
            yhteys.instanceFollowRedirects = true
            // Headers must be set before the body write or responseCode opens the connection,
            // otherwise setting them throws.
            for ((nimi, arvo) in pyyntö.otsakkeet) yhteys.setRequestProperty(nimi, arvo)
            // Runko lähetetään vain, jos pyynnöllä on sellainen.
            pyyntö.runko?.let { bytet ->
                yhteys.doOutput = true
                yhteys.setFixedLengthStreamingMode(bytet.size)
                yhteys.outputStream.use { it.write(bytet) }
            }
            val status = yhteys.responseCode
            // 4xx/5xx-vastauksen runko luetaan errorStreamista; kaadon sijaan tavut palautetaan
            // kutsujalle.
            val virta = if (status >= 400) yhteys.errorStream else yhteys.inputStream
            // errorStream can be null when there is no body, so an empty array is returned.
            val bytet = virta?.use { it.readBytes() } ?: ByteArray(0)
            Nuottikuva.Vastaus(status, bytet)
        } finally {
            // Runs on success and on failure, so the connection is released even when writing or
            // reading throws.
            yhteys.disconnect()
        }
    }
}
