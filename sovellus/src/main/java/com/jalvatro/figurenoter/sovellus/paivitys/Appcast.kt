package com.jalvatro.figurenoter.sovellus.paivitys

import java.io.ByteArrayInputStream
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

/**
 * Sparklen appcast-feedin jäsennin. Yksi `<item>` = yksi julkaisu, jonka lataus on sen
 * ensimmäisessä `enclosure`-elementissä. Vain annetun käyttöjärjestelmän (oletuksena Windows)
 * allekirjoitetut https-julkaisut kelpaavat.
 */
object Appcast {

    private const val SPARKLE = "http://www.andymatuschak.org/xml-namespaces/sparkle"

    /** Feedin [xml]:n `<item>`-kohteet – vain [käyttöjärjestelmä]-ulosteet, vain kelvolliset. */
    fun julkaisut(xml: ByteArray, käyttöjärjestelmä: String = "windows"): List<Julkaisu> {
        val tehdas = DocumentBuilderFactory.newInstance().apply {
            // Namespace awareness is required; without it the getAttributeNS and
            // getElementsByTagNameNS lookups against SPARKLE return nothing.
            isNamespaceAware = true
            // The feed is downloaded, so DOCTYPE declarations are refused and no entities are
            // expanded. Such a feed makes parse throw, and nothing here catches it.
            setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
            setFeature("http://javax.xml.XMLConstants/feature/secure-processing", true)
            isExpandEntityReferences = false
        }
        val dokumentti = tehdas.newDocumentBuilder().parse(ByteArrayInputStream(xml))
        val kohteet = dokumentti.getElementsByTagName("item")
        return (0 until kohteet.length).mapNotNull { julkaisu(kohteet.item(it) as Element, käyttöjärjestelmä) }
    }

    private fun julkaisu(kohde: Element, käyttöjärjestelmä: String): Julkaisu? {
        // Sparkle-uloste kantaa latauksen; ilman sitä ei ole mitä asentaa – ja vain saman
        // käyttöjärjestelmän ulostetta, muiden alustojen `sparkle:os` ei koske tätä koodia
        val liite = kohde.getElementsByTagName("enclosure").let { if (it.length > 0) it.item(0) as Element else null } ?: return null
        // A missing or empty sparkle:os means the enclosure fits every platform. Only a different
        // non-empty value drops the item.
        if (liite.getAttributeNS(SPARKLE, "os").let { it.isNotEmpty() && it != käyttöjärjestelmä }) return null
        val osoite = liite.getAttribute("url")
        // Vain https-osoitteet kelpaavat
        if (!osoite.startsWith("https://")) return null
        // Allekirjoitus on pakollinen: allekirjoitukseton julkaisu ei ole kelvollinen päivitys
        val allekirjoitus = liite.getAttributeNS(SPARKLE, "edSignature").ifEmpty { return null }
        // The sparkle:version child element wins over the enclosure attribute. If both are blank,
        // the item is skipped.
        val versio = (lapsi(kohde, "version") ?: liite.getAttributeNS(SPARKLE, "version")).trim().ifEmpty { return null }
        val näytettävä = lapsi(kohde, "shortVersionString")
            ?: liite.getAttributeNS(SPARKLE, "shortVersionString")
        // Julkaisun kuvaus pelkkänä tekstinä
        val kuvaus = (kohde.getElementsByTagName("description").let {
            // textContent has already decoded XML escapes, so HTML sent escaped or in CDATA
            // arrives as real tags for pelkkäTeksti.
            if (it.length > 0) it.item(0).textContent else null
        })?.let { pelkkäTeksti(it) }?.takeIf { it.isNotBlank() }
        return Julkaisu(
            versio = versio,
            näytettäväVersio = näytettävä.trim().ifEmpty { versio },
            osoite = osoite,
            koko = liite.getAttribute("length").toLongOrNull()?.takeIf { it > 0 },
            allekirjoitus = allekirjoitus,
            muutokset = kuvaus,
        )
    }

    private fun lapsi(kohde: Element, nimi: String): String? =
        kohde.getElementsByTagNameNS(SPARKLE, nimi).let { if (it.length > 0) it.item(0).textContent else null }

    /**
     * HTML litistetään tekstiksi: lohkoerottimet rivinvaihdoiksi, listakohteet luoteiksi, muut
     * tagit pois ja entiteetit purettu takaisin merkeiksi.
     */
    private fun pelkkäTeksti(html: String): String =
        html
            .replace(Regex("<br\\s*/?>|</p>|</li>", RegexOption.IGNORE_CASE), "\n")
            .replace(Regex("<li[^>]*>", RegexOption.IGNORE_CASE), "• ")
            .replace(Regex("<[^>]+>"), "")
            .replace("&amp;", "&")
            .replace("&lt;", "<")
            .replace("&gt;", ">")
            .replace("&quot;", "\"")
            .replace("&#39;", "'")
            .lines().joinToString("\n") { it.trim() }       // lohkoerottimet tuottavat välilyönti-reunoja
            .replace(Regex("\n{3,}"), "\n\n")
            .trim()

    /** Korkein [nykyinen]-versiota uudempi julkaisu, tai null. */
    fun uusinUudempi(julkaisut: List<Julkaisu>, nykyinen: String): Julkaisu? =
        julkaisut.filter { vertaa(it.versio, nykyinen) > 0 }.maxWithOrNull { a, b -> vertaa(a.versio, b.versio) }

    /** Versioiden vertailu pistejaon mukaan (`1.3.10` > `1.3.9`); puuttuva lohko = 0 ("1.4" == "1.4.0"). */
    fun vertaa(a: String, b: String): Int {
        // Segments that are not numbers count as 0. For example, "1.4-beta" becomes [1, 0] and
        // compares equal to "1.0".
        val al = a.trim().split('.').map { it.toIntOrNull() ?: 0 }
        val bl = b.trim().split('.').map { it.toIntOrNull() ?: 0 }
        // The shorter list is padded with zeros, so "1.4" versus "1.4.1" compares 0 with 1 in the
        // third slot and returns negative.
        for (i in 0 until maxOf(al.size, bl.size)) {
            val ero = al.getOrElse(i) { 0 }.compareTo(bl.getOrElse(i) { 0 })
            if (ero != 0) return ero
        }
        return 0
    }
}
