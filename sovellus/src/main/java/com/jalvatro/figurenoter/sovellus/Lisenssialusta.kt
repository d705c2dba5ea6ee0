/*
 * Decides whether feature flags are allowed and starts the license check at most once.
 * Configuration is read once when the object initialises: whether the app is packaged, which
 * server to use, and a development override taken from the environment. käynnistä builds a device
 * identifier, a client, a file vault and a verification key from these values. It hands them,
 * together with a shared coroutine scope, to Lisenssit. sallii then answers from Lisenssit.tila
 * unless store distribution or the override already allows the flag.
 */
package com.jalvatro.figurenoter.sovellus

import com.jalvatro.figurenoter.lisenssi.Laitetunniste
import com.jalvatro.figurenoter.lisenssi.Lisenssiasiakas
import com.jalvatro.figurenoter.lisenssi.Lisenssilähde
import com.jalvatro.figurenoter.lisenssi.TiedostoHolvi
import com.jalvatro.figurenoter.lisenssi.TiedostoVaratunniste

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * Lisenssialustan käynnistys ja lippujen tarkistus.
 */
object Lisenssialusta {

    /** Ajetaanko jpackage-paketoituna sovelluksena. */
    private val pakattu: Boolean =
        System.getProperty("jpackage.app-version") != null

    /**
     * Jakelu.lisenssipalvelin resolves the server from packaging, the test flag and the
     * LISENSSI_PALVELIN environment variable.
     */
    private val palvelin: String =
        Jakelu.lisenssipalvelin(
            pakattu,
            Jakelu.testi,
            System.getenv("LISENSSI_PALVELIN"),
        )

    /** Kehityskoneella/testeissä tarvittaessa lisensoitu tila. */
    private val testiLisensoitu: Boolean =
        !pakattu && System.getenv("FIGURENOTER_LISENSSI") == "lisensoitu"

    /**
     * True for any server other than production. Trailing slashes are trimmed first, so a
     * production address ending in a slash still counts as production.
     */
    val testipalvelin: Boolean = Lisenssipalvelin.testipalvelin(palvelin)

    // Tallennushakemisto: APPDATA, jos asetettu, muuten kotihakemisto.
    private val hakemisto: File = run {
        val appdata = System.getenv("APPDATA")
        // A blank APPDATA is treated as unset. Both the fallback device identifier and
        // lisenssi.json are stored in this directory.
        if (!appdata.isNullOrBlank()) File(appdata, "Figurenoter")
        else File(System.getProperty("user.home"), ".figurenoter")
    }

    /**
     * SupervisorJob keeps a failing child coroutine from cancelling the scope and the other work
     * Lisenssit starts in it.
     */
    private val alue = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    private var käynnissä = false

    /** Lisenssiavaimen syöttö on tarjolla. */
    val avainsyöttö: Boolean get() = true

    /** Lisenssiasiat ovat käytössä muualla kuin kauppajakelussa. */
    val käytössä: Boolean get() = !Jakelu.store

    /** Onko lippu sallittu – kauppajakelussa, testilisensoituna tai
     *  lisenssin perusteella. */
    fun sallii(lippu: String): Boolean =
        Jakelu.store || testiLisensoitu || Lisenssit.tila.sallii(lippu)

    /** Avaa asetusnäkymän lisenssiosion. */
    fun avaaAsetukset() = Asetusnäkymä.avaa(Asetusosio.lisenssi)

    /** Käynnistää lisenssitarkistuksen kerran. Kauppajakelussa ja
     *  testilisensoituna ei tee mitään. */
    fun käynnistä() {
        if (Jakelu.store) return
        // After the first start, later calls return here. With the override no check is started,
        // and sallii allows every flag.
        if (käynnissä || testiLisensoitu) return

        käynnissä = true
        // The identifier is salted with the product code and falls back to an identifier persisted
        // in a file.
        val laite = Laitetunniste.nykyinen(
            suola = Lisenssipalvelin.TUOTE,
            // Varatunniste tallennetaan tiedostoon
            vara = TiedostoVaratunniste(
                File(hakemisto, "laitetunniste"),
            ),
        )
        // julkinenAvain gives null for any non-production server, so the source gets no
        // verification key there.
        val lähde = Lisenssilähde(
            asiakas = Lisenssiasiakas(palvelin, Lisenssipalvelin.TUOTE),
            holvi = TiedostoHolvi(File(hakemisto, "lisenssi.json")),
            laite = laite,
            julkinenAvain = Lisenssipalvelin.julkinenAvain(palvelin),
        )
        // Lisenssit is what updates tila, which sallii reads.
        Lisenssit.käynnistä(lähde, alue)
    }
}
