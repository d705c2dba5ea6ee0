package com.jalvatro.figurenoter.sovellus

import com.jalvatro.figurenoter.soitin.Äänipalaute
import com.jalvatro.figurenoter.ydin.Aikajana
import com.jalvatro.figurenoter.ydin.Kappale
import com.jalvatro.figurenoter.ydin.Toistoraidat
import com.jalvatro.figurenoter.ydin.raitoja

/**
 * Pitää yllä äänipalautteen ilmentymää.
 */
object FeedbackHolder {
	/**
	 * Asetettava ennen ensimmäistä käyttöä.
	 */
	var palaute: Äänipalaute
		get() = Ääni.palaute
		set(arvo) { Ääni.palaute = arvo }
}

/**
 * Ohjelman ainoa äänipalaute; `main` asettaa sen kerran. Soittaa kappaleen ja pysäyttää toiston.
 */
internal object Ääni {
	/**
	 * Asetettava ennen ensimmäistä käyttöä.
	 */
	lateinit var palaute: Äänipalaute

	/**
	 * Soittaa kappaleen tahdista alkaen; mykistetyt ja yksin soivat raidat tulevat [toistoraidat]ista.
	 * Palauttaa toiston tilan tai null, kun soitettavaa ei ole.
	 */
	fun soita(kappale: Kappale, tahti: Int, toistoraidat: Toistoraidat): Toisto? {
		val aikajana = Aikajana(
			kappale, Kappaleenasetukset.tempo(kappale), tahti,
			toistoraidat.kuuluvat(kappale.raitoja)
		)
		// An empty timeline returns before toista is called, so nothing starts playing.
		if (aikajana.kokonaiskesto <= 0) return null // ei mitään soitettavaa
		val alku = palaute.toista(aikajana)
		return Toisto(aikajana, alku, palaute.toistokerta)
	}

	/**
	 * Pysäyttää toiston; kutsuja tyhjentää oman toisto- ja soivan kohdan tilansa samalla.
	 */
	fun pysäytä() {
		palaute.pysäytä()
	}
}
