/*
 * Parses XML bytes with JAXP into an XmlElementti tree, or returns null when anything throws.
 * jäsennäXml sets up the factory and builder and runs the parse. puuksi then recursively copies
 * the root's attributes, child elements and text in document order.
 */
package com.jalvatro.figurenoter.tuonti

import java.io.ByteArrayInputStream
import java.io.StringReader
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element
import org.w3c.dom.Node
import org.xml.sax.ErrorHandler
import org.xml.sax.InputSource
import org.xml.sax.SAXParseException

/**
 * JVM-toteutus JAXP:lla. Turvallisuus:
 *  - external-general/parameter-entities = false, ulkoista DTD:tä ei ladata
 *    ja EntityResolver palauttaa tyhjän syötteen;
 *  - sisäiset entiteetit laajennetaan (expandEntityReferences = true);
 *  - jäsennysvirhe -> null.
 */
internal fun jäsennäXml(data: ByteArray): XmlElementti? = try {
    val tehdas = DocumentBuilderFactory.newInstance().apply {
        isNamespaceAware = false
        isValidating = false
        isCoalescing = false
        isExpandEntityReferences = true
        // Because each call goes through yritä, a parser that rejects one of these features is
        // still built with the remaining settings.
        yritä { setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false) }
        yritä { setFeature("http://xml.org/sax/features/external-general-entities", false) }
        yritä { setFeature("http://xml.org/sax/features/external-parameter-entities", false) }
    }
    val rakentaja = tehdas.newDocumentBuilder().apply {
        // Any external entity or DTD the parser asks for resolves to empty input.
        setEntityResolver { _, _ -> InputSource(StringReader("")) }
        setErrorHandler(object : ErrorHandler {
            override fun warning(e: SAXParseException) {}
            override fun error(e: SAXParseException) {}
            // Warnings and recoverable errors are ignored. Only a fatal error reaches the catch
            // below, which turns it into null.
            override fun fatalError(e: SAXParseException) { throw e }
        })
    }
    val dokumentti = rakentaja.parse(ByteArrayInputStream(data))
    dokumentti.documentElement?.let { puuksi(it) }
} catch (e: Exception) {
    null
}

private inline fun yritä(toiminto: () -> Unit) { try { toiminto() } catch (e: Exception) { } }

private fun puuksi(elementti: Element): XmlElementti {
    val attribuutit = LinkedHashMap<String, String>()
    val a = elementti.attributes
    for (i in 0 until a.length) a.item(i).let { attribuutit[it.nodeName] = it.nodeValue }
    val tulos = XmlElementti(elementti.tagName, attribuutit)
    var lapsi: Node? = elementti.firstChild
    while (lapsi != null) {
        when (lapsi.nodeType) {
            Node.ELEMENT_NODE -> tulos.lisää(puuksi(lapsi as Element))
            // All text goes into one buffer, so text on both sides of a child element is joined.
            // Comments and processing instructions match no branch and are dropped.
            Node.TEXT_NODE, Node.CDATA_SECTION_NODE -> tulos.tekstiosat.append(lapsi.nodeValue)
            Node.ENTITY_REFERENCE_NODE -> tulos.tekstiosat.append(lapsi.textContent ?: "")
        }
        lapsi = lapsi.nextSibling
    }
    return tulos
}
