/*
 * Turns a word's pixel box into a Tekstintunnistus.Sana with fractions of image size, and rejects
 * an empty word list with a Syötevirhe.
 */
package com.jalvatro.figurenoter.sovellus

import com.jalvatro.figurenoter.tuonti.Tekstintunnistus
import com.jalvatro.figurenoter.ydin.Syötevirhe
import kotlin.math.max

object Kuvasanat {
    /** Muuntaa pikselikoordinaatit kuvan kokoon suhteutetuiksi; pystysuunta alhaalta ylös. */
    fun sana(teksti: String, vasen: Int, ylä: Int, oikea: Int, ala: Int, leveys: Int, korkeus: Int): Tekstintunnistus.Sana {
        // max(1, …) keeps a zero image size from dividing by zero.
        val l = max(1, leveys).toDouble()
        val k = max(1, korkeus).toDouble()
        // For width 1000, height 500 and box 100..300 × 100..140, this gives x 0.1–0.3, vertical
        // centre 1 − 120/500 = 0.76 and height 0.08.
        return Tekstintunnistus.Sana(
            teksti, vasen.toDouble() / l, oikea.toDouble() / l,
            1.0 - (ylä + ala) / 2.0 / k, (ala - ylä).toDouble() / k,
        )
    }

    fun tarkista(sanat: List<Tekstintunnistus.Sana>): List<Tekstintunnistus.Sana> {
        if (sanat.isEmpty()) throw Syötevirhe("Kuvasta ei löytynyt tekstiä.", "Kuvaa sointulappu suoraan edestä ja tarpeeksi läheltä.")
        return sanat
    }
}
