/*
 * Drives Lisenssilähde through a fake connection whose reply is swapped per test, with a movable
 * clock and a temp-file vault. Each test activates a key at alku, then asks tila at chosen
 * instants to find exact boundaries. Those boundaries are expiry, trial end, offline grace and
 * signed validity.
 */
package com.jalvatro.figurenoter.lisenssi

import java.io.File
import java.io.IOException
import java.security.KeyPairGenerator
import java.security.Signature
import java.time.Duration
import java.time.Instant
import java.util.Base64
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.Test

/** Expiry, trial end and offline grace, through Lisenssilähde with a canned server reply. */
class LisenssilahdeTest {
    private val alku = Instant.parse("2026-03-01T12:00:00Z")
    private var nyt = alku
    /**
     * Each call yields an HTTP status and a body; assigning a lambda that throws simulates a lost
     * connection.
     */
    private var vastaus: () -> Pair<Int, String> = { 500 to "" }
    private val holvi = TiedostoHolvi(File.createTempFile("lisenssi", ".json").apply { deleteOnExit() })
    /**
     * The id is 64 characters; the signed payload below must carry the same id.
     */
    private val laite = Laite("a".repeat(64), "kone", "linux")

    private fun lähde(julkinenAvain: ByteArray? = null) = Lisenssilähde(
        Lisenssiasiakas("http://palvelin", "figurenoter", object : Lisenssiyhteys {
            override fun lähetä(osoite: String, runko: String) = vastaus()
        }),
        holvi, laite, julkinenAvain, kello = { nyt },
    )

    private fun päivät(n: Long): Instant = alku.plus(Duration.ofDays(n))

    @Test
    fun vanhentunutLisenssi(): Unit = runBlocking {
        val loppu = päivät(10)
        vastaus = { 200 to """{"valid":true,"status":"active","expirationDate":"$loppu","offlineGraceDays":30}""" }
        val lähde = lähde()
        lähde.aktivoi("abcd-efgh")
        assertTrue(lähde.tila(loppu.minusSeconds(1)).onVoimassa)
        // At exactly the expiry instant the licence is already invalid, because vanhenee <= nyt is
        // checked.
        assertEquals(Lisenssitila.EiVoimassa(null), lähde.tila(loppu))
        // The server's word on expiry is final: it replaces the stored licence, message and all.
        vastaus = { 403 to """{"error":"License has expired"}""" }
        lähde.tarkistaNyt()
        // The 403 reply is stored as an invalid response carrying the server's error text.
        assertEquals(Lisenssitila.EiVoimassa(Lisenssivirhe.Vanhentunut.viesti), lähde.tila())
    }

    @Test
    fun päättynytKokeilu(): Unit = runBlocking {
        val loppu = päivät(7)
        vastaus = { 200 to """{"valid":true,"status":"trial","trialEndsAt":"$loppu","offlineGraceDays":30}""" }
        val lähde = lähde()
        lähde.aktivoi("kokeilu")
        assertTrue(lähde.tila(loppu.minusSeconds(1)).sallii("esitys"))
        assertEquals(Lisenssitila.EiVoimassa(null), lähde.tila(loppu))
        // "Trial has expired" must not read as a plain expiry.
        vastaus = { 403 to """{"error":"Trial has expired"}""" }
        lähde.tarkistaNyt()
        assertEquals(Lisenssitila.EiVoimassa(Lisenssivirhe.KokeiluPäättynyt.viesti), lähde.tila())
        // Activation rethrows the client's error, so the trial cannot be restarted.
        assertFailsWith<Lisenssivirhe.KokeiluPäättynyt> { lähde.aktivoi("kokeilu") }
    }

    @Test
    fun offlineArmonaikaKuluuLoppuun(): Unit = runBlocking {
        vastaus = { 200 to """{"valid":true,"status":"active","offlineGraceDays":3}""" }
        val lähde = lähde()
        lähde.aktivoi("avain")
        // Without a connection the check keeps the stored licence and its check time.
        vastaus = { throw IOException("ei yhteyttä") }
        nyt = päivät(2)
        lähde.tarkistaNyt()
        // The failed check at day 2 left the check time at alku, so grace of 3 days ends at
        // päivät(3). Since nyt > käytettävissä is strict, that instant is still valid.
        assertTrue(lähde.tila(päivät(3)).onVoimassa)
        assertEquals(Lisenssitila.EiVoimassa(null), lähde.tila(päivät(3).plusSeconds(1)))
        // A check time in the future is pulled back to now, so it cannot stretch the grace.
        holvi.tallenna(holvi.lue()!!.copy(tarkistettu = päivät(100)))
        // This call clamps the day-100 check time back to alku and saves it, so day 4 is past
        // grace.
        assertTrue(lähde.tila(alku).onVoimassa)
        assertEquals(Lisenssitila.EiVoimassa(null), lähde.tila(päivät(4)))
    }

    @Test
    fun allekirjoitettuVoimassaoloJatkaaArmonaikaaVainLoppuunsa(): Unit = runBlocking {
        val avaimet = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()
        val sisältö = """{"machineId":"${laite.id}","status":"active","expiresAt":"${päivät(30)}","licenseKey":"AVAIN"}"""
            .encodeToByteArray()
        val merkki = Signature.getInstance("Ed25519").run { initSign(avaimet.private); update(sisältö); sign() }
        // The signature and payload are sent as URL-safe base64 without padding.
        fun b64(tavut: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(tavut)
        vastaus = {
            200 to """{"valid":true,"status":"active","offlineGraceDays":3,"licensePayload":"${b64(sisältö)}","signature":"${b64(merkki)}"}"""
        }
        // An X.509-encoded Ed25519 public key ends with the 32 raw key bytes, which is what
        // takeLast extracts.
        val lähde = lähde(avaimet.public.encoded.takeLast(32).toByteArray())
        lähde.aktivoi("avain")
        // Day 10 is past the 3-day grace, so validity comes from the signed date at day 30.
        assertTrue(lähde.tila(päivät(10)).onVoimassa)
        assertEquals(Lisenssitila.EiVoimassa(null), lähde.tila(päivät(30).plusSeconds(1)))
    }
}
