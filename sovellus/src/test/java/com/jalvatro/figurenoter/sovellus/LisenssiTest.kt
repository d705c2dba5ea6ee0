/*
 * Tests the licence gate, key activation and removal, email sign-in, background validation, the
 * update check and the update feed. käynnistä starts the global Lisenssit with an in-memory
 * MuistiHolvi, an optional saved licence, a fixed device and a Lisenssiasiakas whose connection is
 * kieltävä. That connection refuses every request except a sign-in code request when koodi is
 * true. Refused records are made with hylätty and written straight into the vault, then
 * Lisenssit.päivitä makes the UI read them. Lisenssit.lopeta runs after each test, and the update
 * test restores the global Päivittäjä state in finally.
 */
package com.jalvatro.figurenoter.sovellus

import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.*
import com.jalvatro.figurenoter.lisenssi.*
import com.jalvatro.figurenoter.sovellus.paivitys.Allekirjoitus
import com.jalvatro.figurenoter.sovellus.paivitys.Appcast
import com.jalvatro.figurenoter.sovellus.paivitys.PäivitysDialogi
import com.jalvatro.figurenoter.sovellus.paivitys.Päivittäjä
import java.io.IOException
import java.nio.file.Files
import java.security.KeyPairGenerator
import java.security.Signature
import java.time.Instant
import java.util.Base64
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.After
import org.junit.BeforeClass
import org.junit.Test

/** Locked features, the licence key, sign-in, background validation and updates. */
@OptIn(ExperimentalTestApi::class)
class LisenssiTest {
    companion object {
        @BeforeClass @JvmStatic fun alusta() = SovellusTest.alusta()
    }

    /** Refuses as the stand-in licence server does; [koodi] lets a sign-in code be sent first. */
    private fun kieltävä(koodi: Boolean) = object : Lisenssiyhteys {
        // Routes on the path after /client/. Activation fails on the key. Validation fails on the
        // key, unless the body holds an activation token, in which case the activation is reported
        // unknown. Deactivation reports the activation unknown. Starting sign-in succeeds only
        // with koodi. Every other path gets a 403 refusal saying there is no licence for the
        // email, which is what the sign-in code step meets.
        override fun lähetä(osoite: String, runko: String) = when (osoite.substringAfter("/client/")) {
            "activate" -> 400 to """{"error":"Invalid license key"}"""
            "validate" -> if ("activationToken" in runko) 404 to """{"error":"Activation not found"}"""
                else 400 to """{"error":"Invalid license key"}"""
            "deactivate" -> 404 to """{"error":"Activation not found"}"""
            "login/start" -> if (koodi) 200 to """{"success":true}""" else 403 to """{"error":"No active licence"}"""
            else -> 403 to """{"error":"No active licence for this email address"}"""
        }
    }

    /**
     * Returns the vault so the test can read and write it; tarkista is passed on to ask for a
     * background check at start.
     */
    private fun käynnistä(tallennettu: TallennettuLisenssi? = null, tarkista: Boolean = false, koodi: Boolean = false) =
        MuistiHolvi(tallennettu).also {
            // Every request from this client goes through the connection given here.
            val asiakas = Lisenssiasiakas("http://127.0.0.1:9", Lisenssipalvelin.TUOTE, kieltävä(koodi))
            // Background work runs in a fresh scope on Dispatchers.Default.
            Lisenssit.käynnistä(Lisenssilähde(asiakas, it, Laite("a".repeat(64), "kone"), null), CoroutineScope(Dispatchers.Default), tarkista)
        }

    /** A key or sign-in the server has refused before; it opens nothing. */
    private fun hylätty(tunnus: Tunnus) = TallennettuLisenssi(tunnus, Lisenssivastaus(false, "invalid"), Instant.now())

    /**
     * Stops Lisenssit after every test, so the next test starts it anew.
     */
    @After fun lopeta() = Lisenssit.lopeta()

    @Test
    fun lukittuOminaisuusOhjaaAvaimenSyöttöön() = runComposeUiTest {
        käynnistä()
        // With no saved licence, no lockable feature is allowed.
        assertTrue(Lukittava.entries.none(Lisenssit::sallii))
        var avattu = false
        // The block must not run for a locked feature; the request is shown by Lisenssiilmoitus as
        // a notice.
        Lisenssit.vaadi(Lukittava.esitys) { avattu = true }
        setContent { Lisenssiilmoitus() }
        g1Odota("Esitys vaatii lisenssin")
        onNodeWithTag("lisenssi.syota").performClick()
        // Choosing to enter a key drops the request without running the block and opens settings
        // at the licence section.
        assertTrue(!avattu && Lisenssit.pyydetty == null && Asetusnäkymä.auki && Asetusnäkymä.kohde == Asetusosio.lisenssi)
        Asetusnäkymä.sulje()
    }

    @Test
    fun avainHylätäänJaAktivointiPoistetaan() = runComposeUiTest {
        val holvi = käynnistä()
        setContent { Lisenssiosio() }
        // The key is typed in lowercase, the server refuses it, and nothing is saved.
        onNodeWithTag("lisenssi.avain").performTextInput("abcd-efgh-ijkl-mnop")
        onNodeWithTag("lisenssi.aktivoi").performClick()
        g1Odota(Lisenssivirhe.VirheellinenAvain.viesti)
        assertNull(holvi.lue())
        // A refused record is saved directly, with the key in uppercase; päivitä makes the section
        // show it with the third group replaced by dots.
        holvi.tallenna(hylätty(Tunnus.Avain("ABCD-EFGH-IJKL-MNOP")))
        Lisenssit.päivitä()
        g1Odota("ABCD-EFGH-••••-MNOP")
        onNodeWithTag("lisenssi.poista").performClick()
        onNodeWithTag("lisenssi.vahvistaPoisto").performClick()
        // The server no longer knowing the activation counts as removed.
        waitUntil(timeoutMillis = 10_000) { holvi.lue() == null && !g1Näkyy("ABCD-EFGH-••••-MNOP") }
    }

    @Test
    fun kirjautuminenHylätäänJaUloskirjautuminen() = runComposeUiTest {
        val holvi = käynnistä(koodi = true)
        // The sign-in dialog shows first, and the licence section once the test sets this state.
        var kirjautunut by mutableStateOf(false)
        setContent { if (kirjautunut) Lisenssiosio() else KirjautumisDialogi {} }
        onNodeWithTag("kirjautuminen.sahkoposti").performTextInput("Opettaja@Koulu.example")
        onNodeWithTag("kirjautuminen.laheta").performClick()
        g1Odota("kirjautuminen.koodi", tag = true)
        // Starting sign-in succeeds because koodi is true, so the code field appears; completing
        // it is refused and no email is recorded.
        onNodeWithTag("kirjautuminen.koodi").performTextInput("123 456")
        onNodeWithTag("kirjautuminen.kirjaudu").performClick()
        g1Odota(Lisenssivirhe.EiLisenssiäSähköpostille.viesti)
        assertNull(Lisenssit.sähköposti)
        // A refused sign-in record saved directly makes the section show its email. Signing out
        // and confirming empties the vault and brings the sign-in button back.
        holvi.tallenna(hylätty(Tunnus.Kirjautuminen("t", "opettaja@koulu.example")))
        Lisenssit.päivitä()
        kirjautunut = true
        g1Odota("opettaja@koulu.example")
        onNodeWithTag("lisenssi.kirjauduUlos").performClick()
        onNodeWithTag("lisenssi.vahvistaPoisto").performClick()
        g1Odota("lisenssi.kirjaudu", tag = true)
        assertNull(holvi.lue())
    }

    @Test
    fun taustatarkistusKirjaaPalvelimenVastauksen() = runComposeUiTest {
        käynnistä(hylätty(Tunnus.Avain("ABCD-EFGH")), tarkista = true)
        // The background check of a saved key ends in EiVoimassa, carrying the server's
        // invalid-key message.
        waitUntil(timeoutMillis = 10_000) { Lisenssit.tila == Lisenssitila.EiVoimassa(Lisenssivirhe.VirheellinenAvain.viesti) }
        // A sign-in the server no longer knows is wiped.
        val holvi = käynnistä(hylätty(Tunnus.Kirjautuminen("t", "a@b.fi")), tarkista = true)
        waitUntil(timeoutMillis = 10_000) { holvi.lue() == null && Lisenssit.sähköposti == null }
        // With the sign-in wiped there is no licence at all, so the state is EiAvainta rather than
        // EiVoimassa.
        assertEquals(Lisenssitila.EiAvainta, Lisenssit.tila)
    }

    @Test
    fun päivitysVainPaketoidussaWindowsissa() = runComposeUiTest {
        // syötteenHaku is global. It is saved here and restored in finally, along with käytössä
        // reset and the updater closed.
        val haku = Päivittäjä.syötteenHaku
        var päällä by mutableStateOf(false)
        try {
            setContent {
                // key(päällä) rebuilds Sovellus when päällä changes, so the start screen is
                // composed anew after käytössä is turned on; PäivitysDialogi sits alongside it.
                key(päällä) { Sovellus(Kappalekirjasto(Files.createTempDirectory("g1p").toFile().path)) }
                PäivitysDialogi {}
            }
            g1Odota("aloitus.asetukset", tag = true)
            // With the updater off, the start screen has no update button, and settings show the
            // automatic option disabled and no manual check.
            assertFalse(Päivittäjä.käytössä || g1Näkyy("aloitus.paivitykset", tag = true))
            onNodeWithTag("aloitus.asetukset").performClick()
            onNodeWithTag("asetukset.paivitykset.automaattinen").assertIsNotEnabled()
            assertFalse(g1Näkyy("asetukset.paivitykset.tarkista", tag = true))
            Asetusnäkymä.sulje()
            // Where the updater runs, a manual check that fails says so.
            Päivittäjä.käytössä = true
            // From here on, the feed fetch throws an IOException.
            Päivittäjä.syötteenHaku = { throw IOException("ei verkkoa") }
            päällä = true
            g1Odota("aloitus.paivitykset", tag = true)
            onNodeWithTag("aloitus.paivitykset").performClick()
            g1Odota("Päivitysten tarkistus epäonnistui.")
        } finally {
            Päivittäjä.sulje()
            Päivittäjä.käytössä = false
            Päivittäjä.syötteenHaku = haku
        }
    }

    @Test
    fun syötteenJulkaisutJaAllekirjoitus() {
        // A fresh Ed25519 key pair is made on each run, and the signature over the bytes is
        // base64-encoded.
        val avaimet = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()
        val msi = "msi".toByteArray()
        val b64 = Base64.getEncoder()
        val merkki = b64.encodeToString(Signature.getInstance("Ed25519").run { initSign(avaimet.private); update(msi); sign() })
        // The last 32 bytes of the X.509-encoded public key are the raw Ed25519 key, which is the
        // form Allekirjoitus.kelpaa takes here.
        val avain = b64.encodeToString(avaimet.public.encoded.takeLast(32).toByteArray())
        // kelpaa accepts the signed bytes, rejects bytes with one letter changed, and returns
        // false rather than throwing for a signature that is not base64.
        assertTrue(Allekirjoitus.kelpaa(msi, merkki, avain))
        assertFalse(Allekirjoitus.kelpaa("msj".toByteArray(), merkki, avain))
        assertFalse(Allekirjoitus.kelpaa(msi, "ei base64", avain))
        // Of the five items, julkaisut keeps only the first two: one with its version in an
        // element and os windows, and one with neither. It leaves out the macOS item, the one with
        // a plain http link and the one without a signature.
        val syöte = """<rss xmlns:sparkle="http://www.andymatuschak.org/xml-namespaces/sparkle"><channel>
            <item><sparkle:version>1.10.0</sparkle:version><description><![CDATA[<ul><li>Uutta</li></ul>]]></description>
              <enclosure url="https://x/a.msi" sparkle:os="windows" sparkle:edSignature="$merkki"/></item>
            <item><enclosure url="https://x/b.msi" sparkle:version="1.9.5" sparkle:edSignature="s"/></item>
            <item><enclosure url="https://x/c.dmg" sparkle:os="macos" sparkle:version="2.0" sparkle:edSignature="s"/></item>
            <item><enclosure url="http://x/d.msi" sparkle:version="3.0" sparkle:edSignature="s"/></item>
            <item><enclosure url="https://x/e.msi" sparkle:version="4.0"/></item>
        </channel></rss>"""
        val julkaisut = Appcast.julkaisut(syöte.toByteArray())
        assertEquals(listOf("1.10.0", "1.9.5"), julkaisut.map { it.versio })
        // The HTML list in the description becomes bulleted plain text.
        assertEquals("• Uutta", julkaisut[0].muutokset)
        // Versions compare as numbers, not text: 1.10.0 is newer than 1.9.9, and 1.10 counts as
        // equal to 1.10.0, so nothing is newer than it.
        assertEquals("1.10.0", Appcast.uusinUudempi(julkaisut, "1.9.9")?.versio)
        assertNull(Appcast.uusinUudempi(julkaisut, "1.10"))
    }
}
