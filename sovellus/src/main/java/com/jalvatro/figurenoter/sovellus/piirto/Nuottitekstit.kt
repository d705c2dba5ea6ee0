/*
 * Measures text with Compose's TextMeasurer at a fixed density and serves as the Tekstimittari for
 * layout code. The first asettele overload caches one TextLayoutResult per text, style, weight and
 * size, and leveys reads its width from that cached result, so layout and drawing use the same
 * measurement. The second overload measures with its own size and italic setting, can wrap at a
 * given width, and is never cached.
 */
package com.jalvatro.figurenoter.sovellus.piirto

import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.sp

import com.jalvatro.figurenoter.ydin.Leveys
import com.jalvatro.figurenoter.ydin.Sävelkirjaimet
import com.jalvatro.figurenoter.ydin.Tekstimittari
import com.jalvatro.figurenoter.ydin.Tekstityyli

/**
 * Tekstin mittaaja. Tyylin ja sisällön mukaiset tulosrivit säilytetään välimuistissa.
 * Tiheys on kiinteästi 1, joten koot eivät riipu laitteen tiheydestä.
 */
class Nuottitekstit(
    private val mittaaja: TextMeasurer,
    private val fontti: FontFamily,
    val kirjaimet: Sävelkirjaimet = Sävelkirjaimet.suomi,
) : Tekstimittari {

    /**
     * Density 1 with font scale 1 makes 1 sp equal 1 px, so a koko of 12.0 always gives a 12 px
     * font, whatever the device or system font scaling.
     */
    private val yksikkö = Density(1f, 1f)

    /**
     * Holds every input that changes the TextStyle, so calls that differ only in lihava get
     * separate cache entries.
     */
    private data class Avain(val teksti: String, val tyyli: Tekstityyli, val lihava: Boolean, val koko: Double)

    /**
     * Keeps one result per distinct Avain for as long as this instance lives, and nothing here
     * removes entries.
     */
    private val välimuisti = HashMap<Avain, TextLayoutResult>()

    /**
     * Bold is on by default only for Tekstityyli.sointu, so asettele("C", Tekstityyli.sointu)
     * measures bold text at Tekstityyli.sointu.koko.
     */
    fun asettele(
        teksti: String,
        tyyli: Tekstityyli,
        lihava: Boolean = tyyli == Tekstityyli.sointu,
        koko: Double = tyyli.koko,
    ): TextLayoutResult = välimuisti.getOrPut(Avain(teksti, tyyli, lihava, koko)) {
        // No wrapping and no constraints give a single line whose width is the text's natural
        // width.
        mittaaja.measure(
            teksti,
            TextStyle(
                fontSize = koko.sp,
                fontWeight = if (lihava) FontWeight.Bold else FontWeight.Normal,
                fontFamily = fontti,
            ),
            softWrap = false,
            layoutDirection = LayoutDirection.Ltr,
            density = yksikkö,
        )
    }

    /**
     * Yleinen tekstin mittaus: oma koko ja tyyli, valinnaiseen leveyteen asti rivittäen.
     * Tulosta ei säilytetä välimuistissa.
     */
    fun asettele(
        teksti: String,
        koko: Double,
        lihava: Boolean = false,
        kursiivi: Boolean = false,
        leveys: Float? = null,
    ): TextLayoutResult = mittaaja.measure(
        teksti,
        TextStyle(
            fontSize = koko.sp,
            fontWeight = if (lihava) FontWeight.Bold else FontWeight.Normal,
            fontStyle = if (kursiivi) FontStyle.Italic else FontStyle.Normal,
            fontFamily = fontti,
        ),
        softWrap = leveys != null,
        constraints = if (leveys != null) Constraints(maxWidth = leveys.toInt()) else Constraints(),
        layoutDirection = LayoutDirection.Ltr,
        density = yksikkö,
    )

    /**
     * Tekstin leveys samasta välimuistin tulosrivistä, jota piirto käyttää.
     */
    override fun leveys(teksti: String, tyyli: Tekstityyli): Double =
        asettele(teksti, tyyli).size.width.toDouble()

    /**
     * Declared last, so välimuisti and yksikkö are already initialised if Leveys measures through
     * this during construction.
     */
    val mitoitus = Leveys(this)
}
