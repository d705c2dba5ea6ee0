package com.jalvatro.figurenoter.lisenssi

/**
 * Lisenssin käsittelyssä syntyvä virhe.
 *
 * @property viesti Käyttäjälle näytettävä suomenkielinen selitys, joka on myös poikkeuksen viesti.
 */
sealed class Lisenssivirhe(val viesti: String) : Exception(viesti) {

    /** Tosi, jos uudelleenyritys ei auta; liian monta yritystä, verkko- ja palvelinvirheet eivät ole lopullisia. */
    val onLopullinen: Boolean
        get() = this !is LiikaaYrityksiä && this !is Verkko && this !is Palvelin

    /**
     * Like every case except LiikaaYrityksiä, Verkko and Palvelin, this one is final, so
     * onLopullinen is true for it.
     */
    data object EiLöydy : Lisenssivirhe("Lisenssiavainta ei löytynyt.")

    /**
     * Final as well: retrying with the same address is treated as pointless, so the message points
     * the user to their organisation.
     */
    data object EiLisenssiäSähköpostille : Lisenssivirhe(
        "Tällä sähköpostiosoitteella ei ole voimassa olevaa lisenssiä. Ota yhteyttä organisaatioosi.",
    )

    /**
     * Henkilön laitteiden raja on täynnä.
     */
    data class HenkilönLaiteraja(val enintään: Int) : Lisenssivirhe(
        "Olet jo kirjautunut $enintään laitteella. Pyydä organisaatiotasi poistamaan jokin niistä ja pyydä sitten uusi koodi.",
    )

    /**
     * Koodi on väärä tai vanhentunut.
     */
    data object VirheellinenKoodi : Lisenssivirhe("Koodi on väärä tai vanhentunut. Tarkista se tai pyydä uusi koodi.")

    data object Keskeytetty : Lisenssivirhe("Lisenssi on keskeytetty.")

    /** Lisenssipalvelin ilmoitti ongelmasta; [syy] liitetään viestiin. */
    data class Palvelin(val syy: String) : Lisenssivirhe("Lisenssipalvelimella oli ongelma: $syy")

    /** Lisenssipalvelimeen ei saatu yhteyttä; [syy] liitetään viestiin. */
    data class Verkko(val syy: String) : Lisenssivirhe("Lisenssipalvelimeen ei saatu yhteyttä: $syy")

    /**
     * Liian monta yritystä; kannattaa yrittää hetken kuluttua uudelleen.
     */
    data object LiikaaYrityksiä : Lisenssivirhe("Liian monta yritystä. Yritä hetken kuluttua uudelleen.")

    /**
     * Shares finality with EiLöydy, so onLopullinen alone cannot tell the two apart.
     */
    data object VirheellinenAvain : Lisenssivirhe(
        "Lisenssiavain ei ole kelvollinen. Tarkista se ja yritä uudelleen.",
    )

    data object Peruttu : Lisenssivirhe("Lisenssi on peruttu.")

    data object Vanhentunut : Lisenssivirhe("Lisenssi on vanhentunut.")

    data object KokeiluPäättynyt : Lisenssivirhe("Kokeilujakso on päättynyt.")

    /**
     * Any new case is final by default unless it is added to the exclusions in onLopullinen.
     */
    data object VääräTuote : Lisenssivirhe(
        "Lisenssiavain on toiselle tuotteelle.",
    )

    /** Avaimen tietokonekohtainen raja on täynnä. */
    data class Laiteraja(val enintään: Int, val nyt: Int) : Lisenssivirhe(
        "Avain on jo käytössä $enintään tietokoneessa. Poista aktivointi jostakin niistä sovelluksen asetuksista.",
    )
}
