/*
 * Parses bytes into an XmlElementti tree, throwing Virhe when jäsennäXml returns null.
 */
package com.jalvatro.figurenoter.tuonti

/** XML-jäsennys alustariippumattomaksi puuksi. */
object XmlPuu {
    class Virhe : Exception()

    fun jäsennä(data: ByteArray): XmlElementti = jäsennäXml(data) ?: throw Virhe()
}
