package com.jalvatro.figurenoter.sovellus

import com.jalvatro.figurenoter.soitin.Äänipalaute

/**
 * Pitää yllä äänipalautteen ilmentymää.
 */
object FeedbackHolder {
	/**
	 * Asetettava ennen ensimmäistä käyttöä.
	 */
	lateinit var palaute: Äänipalaute
}
