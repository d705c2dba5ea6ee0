/*
 * Builds a salted, hashed device identity for licensing, starting from an operating-system machine
 * UUID. nykyinen takes the raw ID from the supplied UUID source, then from the Varatunnisteet
 * store, then from a fresh random UUID that it saves there. It hashes that ID with tiiviste.
 * alustanUUID runs reg on Windows or ioreg on macOS through komento; other systems yield null. The
 * os.name value is read once and shared by alustanUUID and getAlusta.
 */
package com.jalvatro.figurenoter.lisenssi

import java.net.InetAddress
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.TimeUnit

/**
 * Laitetunniste.
 *
 * Tunniste muodostetaan käyttöjärjestelmän pysyvästä UUID:stä eikä
 * laitteistoserialista, ja se tiivistetään suolan kanssa ennen käyttöä.
 */
object Laitetunniste {

    private val käyttöjärjestelmä: String = (System.getProperty("os.name") ?: "")

    /**
     * Palauttaa nykyisen laitteen tiivistetunnisteen.
     *
     * Pysyvyysketju:
     *  1. järjestelmän UUID (Windows: `HKLM\SOFTWARE\Microsoft\Cryptography` MachineGuid),
     *  2. varatunnisteisiin tallennettu tunniste,
     *  3. uusi satunnainen tunniste, tallennetaan varatunnisteisiin.
     */
    fun nykyinen(
        suola: String,
        laitteistoUUID: () -> String? = { alustanUUID() },
        vara: Varatunnisteet
    ): Laite {
        // An empty UUID counts as missing and falls through to the stored ID. A new random ID is
        // stored so that later calls give the same hash.
        val raaka = laitteistoUUID()?.takeIf { it.isNotEmpty() }
            ?: vara.lue()
            ?: UUID.randomUUID().toString().uppercase().also { vara.tallenna(it) }
        return Laite(
            id = tiiviste(raaka, suola),
            nimi = getKoneenNimi(),
            alusta = getAlusta()
        )
    }

    /** SHA-256(raaka + "|" + suola) heksamerkkijonona. */
    fun tiiviste(raaka: String, suola: String): String {
        val data = "$raaka|$suola".toByteArray(Charsets.UTF_8)
        val hash = MessageDigest.getInstance("SHA-256").digest(data)
        // Each byte becomes two lowercase hex digits, giving 64 characters; a negative byte such
        // as -1 formats as ff.
        return hash.joinToString("") { "%02x".format(it) }
    }

    /** Pysyvä koneen UUID käyttöjärjestelmän kautta (ei laitteistoserialia). */
    fun alustanUUID(): String? = runCatching {
        when {
            käyttöjärjestelmä.startsWith("Windows") -> {
                val rivit = komento(
                    "reg", "query",
                    "HKLM\\SOFTWARE\\Microsoft\\Cryptography", "/v", "MachineGuid"
                )
                // The last whitespace-separated token on the first line mentioning MachineGuid is
                // taken as the value.
                rivit?.lines()
                    ?.firstOrNull { "MachineGuid" in it }
                    ?.trim()
                    ?.split(Regex("""\s+"""))
                    ?.lastOrNull()
            }
            käyttöjärjestelmä.startsWith("Mac") -> {
                val ulostulo = komento("ioreg", "-rd1", "-c", "IOPlatformExpertDevice")
                ulostulo?.let {
                    Regex("\"IOPlatformUUID\" = \"([^\"]+)\"")
                        .find(it)?.groupValues?.get(1)
                }
            }
            else -> null
        }
    }.getOrNull()

    private fun komento(vararg osat: String): String? {
        val prosessi = ProcessBuilder(*osat).redirectErrorStream(true).start()
        // Stdout and stderr are merged and read to the end before waitFor, so the 10-second limit
        // counts from when output ends.
        val tulos = prosessi.inputStream.bufferedReader().readText()
        if (!prosessi.waitFor(10, TimeUnit.SECONDS)) {
            prosessi.destroy(); return null
        }
        // A nonzero exit status discards the output and returns null.
        return if (prosessi.exitValue() == 0) tulos else null
    }

    /**
     * Uses COMPUTERNAME first, then the local host name, then "PC" if the lookup throws or yields
     * null.
     */
    fun getKoneenNimi(): String =
        System.getenv("COMPUTERNAME")?.takeIf { it.isNotBlank() }
            ?: runCatching { InetAddress.getLocalHost().hostName }.getOrNull()
            ?: "PC"

    /**
     * Any OS not starting with Windows or Mac, including an empty os.name, is reported as linux.
     */
    fun getAlusta(): String = when {
        käyttöjärjestelmä.startsWith("Windows") -> "windows"
        käyttöjärjestelmä.startsWith("Mac") -> "macos"
        else -> "linux"
    }
}
