/*
 * Reads a ZIP archive held entirely in memory. avaa keeps the Zip only if lueHakemisto finds the
 * end-of-central-directory record and indexes each central-directory entry by name. tiedosto then
 * looks up an entry and follows its local header to the data. It returns that data as stored or
 * inflated. All fields are read little-endian.
 */
package com.jalvatro.figurenoter.tuonti

import kotlin.math.max

/**
 * Minimaalinen ZIP-lukija: paikannus loppuhakemiston (EOCD) kautta
 * + store/deflate-purku.
 */
class Zip private constructor(private val data: ByteArray) {

    /**
     * Holds one central-directory entry exactly as read from the archive: the compression method,
     * both sizes and the offset of its local header.
     */
    private class Merkintä(
        val menetelmä: Int,
        val pakattu: Long,
        val purettu: Long,
        val paikallinenOtsake: Long,
    )

    private val merkinnät = HashMap<String, Merkintä>()
    /**
     * Keeps names in directory order. A name that appears twice is listed twice, while merkinnät
     * keeps only the later entry.
     */
    private val nimilista = ArrayList<String>()

    val nimet: List<String> get() = nimilista

    private fun tavu(i: Int): Int = data[i].toInt() and 0xff
    private fun luku16(i: Int): Int = tavu(i) or (tavu(i + 1) shl 8)
    private fun luku32(i: Int): Long =
        (tavu(i).toLong()) or (tavu(i + 1).toLong() shl 8) or
            (tavu(i + 2).toLong() shl 16) or (tavu(i + 3).toLong() shl 24)

    /** Lukee keskushakemiston. false = ei ZIP tai rikkinäinen. */
    private fun lueHakemisto(): Boolean {
        // EOCD: etsi PK\x05\x06 loppupäästä (kommentit <= 64 KiB).
        val alaraja = max(0, data.size - 22 - 65535)
        var eocd = -1
        // Scans backward from the last offset where the 22-byte record fits. Input shorter than 22
        // bytes gives an empty range, so the result is false.
        for (i in data.size - 22 downTo alaraja) {
            if (luku32(i) == 0x06054b50L) { eocd = i; break }
        }
        if (eocd < 0) return false
        val määrä = luku16(eocd + 10)
        var kohta = luku32(eocd + 16)
        repeat(määrä) {
            // Before any field is read, each entry needs its fixed 46-byte part in range and the
            // central-header signature.
            if (kohta + 46 > data.size || luku32(kohta.toInt()) != 0x02014b50L) return false
            val k = kohta.toInt()
            val nimenPituus = luku16(k + 28)
            val lisäPituus = luku16(k + 30)
            val kommentinPituus = luku16(k + 32)
            if (k + 46 + nimenPituus > data.size) return false
            val nimi = data.decodeToString(k + 46, k + 46 + nimenPituus, throwOnInvalidSequence = false)
            merkinnät[nimi] = Merkintä(
                menetelmä = luku16(k + 10),
                pakattu = luku32(k + 20),
                purettu = luku32(k + 24),
                paikallinenOtsake = luku32(k + 42),
            )
            nimilista.add(nimi)
            kohta += 46 + nimenPituus + lisäPituus + kommentinPituus
        }
        return true
    }

    /** Tiedoston sisältö; null = puuttuu, tuntematon pakkausmenetelmä tai rikkoutunut. */
    fun tiedosto(nimi: String): ByteArray? {
        val m = merkinnät[nimi] ?: return null
        // Paikallinen otsake: nimen/lisäkentän pituudet oman otsakkeen kentistä.
        val o = m.paikallinenOtsake
        if (o + 30 > data.size || luku32(o.toInt()) != 0x04034b50L) return null
        // The data begins after the 30-byte local header plus that header's own name and
        // extra-field lengths. These lengths can differ from the central entry's.
        val alku = o + 30 + luku16(o.toInt() + 26) + luku16(o.toInt() + 28)
        if (alku + m.pakattu > data.size) return null
        val pakattu = data.copyOfRange(alku.toInt(), (alku + m.pakattu).toInt())
        return when (m.menetelmä) {
            0 -> pakattu // store
            // For example, pakattu 10 allows purettu up to 10·8·258 = 20640. Any larger declared
            // size returns null before inflating.
            8 -> when {
                m.purettu <= 0 -> ByteArray(0)
                // Deflate tuottaa enintään 258 tavua pakatun datan bittiä kohden.
                m.purettu > Int.MAX_VALUE || m.purettu > m.pakattu * 8 * 258 -> null
                else -> inflate(pakattu, m.purettu.toInt())
            }
            else -> null // muu pakkausmenetelmä: ei tuettu
        }
    }

    companion object {
        fun avaa(data: ByteArray): Zip? {
            val zip = Zip(data)
            return if (zip.lueHakemisto()) zip else null
        }
    }
}
