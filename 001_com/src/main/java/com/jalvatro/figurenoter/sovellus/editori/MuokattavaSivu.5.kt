package com.jalvatro.figurenoter.sovellus.editori

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.unit.dp
import com.jalvatro.figurenoter.sovellus.piirto.Nuottitekstit
import com.jalvatro.figurenoter.ydin.Sivuasettelu
import com.jalvatro.figurenoter.ydin.sanat

private val valintaväri = Color(0xFF1565C0)

/** Kirjaa kenttään kirjoitetun sanan tahtiin [i], jos se muuttui. */
private fun sanakenttäKirjaa(i: Int, editori: Editori, teksti: MutableState<String>) {
    // An index outside the bars records nothing, so a field left pointing past the end is ignored.
    if (i !in editori.kappale.tahdit.indices) return
    // Unchanged text makes no edit.
    if (teksti.value != editori.kappale.sanat(i))
        editori.muuta { it.copy(sanoitus = it.sanoitus.kirjaa(i, teksti.value)) }
}

/** Kirjaa sanan ja siirtää sanakentän seuraavaan tahtiin — viimeisen tahdin
 *  jälkeen kappaletta jatketaan ensin. */
private fun sanakenttäSeuraava(i: Int, editori: Editori, teksti: MutableState<String>) {
    sanakenttäKirjaa(i, editori, teksti)
    // The word is recorded before extending. On the last bar an empty fragment is appended first,
    // so the index i + 1 set below exists.
    if (i == editori.kappale.tahdit.size - 1)
        editori.muuta { it.copy(sanoitus = it.sanoitus.lisääPätkä("")) }
    editori.tila = editori.tila.copy(sanaIndeksi = i + 1)
}

/** Piirtää sivun tahtien valinnat, kohdistimen ja korostukset mittakaavassa. */
@Composable
private fun MuokattavaSivu(
    editori: Editori,
    asettelu: Sivuasettelu,
    muokkaustila: Muokkaustila,
    nuottiteksit: Nuottitekstit,
    mittakaava: Float,
    dp: Float,
) {
    // Canvas size in dp is layout units times mittakaava, e.g. width 600 at 0.5 gives 300.dp.
    Canvas(
        Modifier.size((asettelu.leveys * mittakaava).dp, (asettelu.korkeus * mittakaava).dp),
        onDraw = {
            withTransform({ scale(mittakaava * dp, mittakaava * dp, pivot = Offset.Zero) }) {
                asettelu.tahdit.forEach { tasaus ->
                    withTransform({
                        // Everything below is drawn in bar-local coordinates.
                        translate(tasaus.x.toFloat(), tasaus.y.toFloat())
                    }) {
                        // Valittu tahtialue korostettuna.
                        if (muokkaustila.tahtialue?.alue?.contains(tasaus.indeksi) == true) {
                            val koko = Size(tasaus.leveys.toFloat(), tasaus.korkeus.toFloat())
                            drawRect(valintaväri.copy(alpha = 0.12f), Offset.Zero, koko)
                            // Strokes are divided by mittakaava because the canvas is scaled by
                            // mittakaava × dp, so a 2-unit stroke always ends up 2 dp wide at any
                            // zoom.
                            drawRect(
                                valintaväri, Offset.Zero, koko,
                                style = Stroke(2f / mittakaava),
                            )
                        }
                        // Valitun paikan tausta ja ääriviiva sointuraidalla.
                        muokkaustila.valinta?.takeIf { it.tahti == tasaus.indeksi }
                            ?.let { valinta ->
                                val (x, leveys) = korostettuPaikka(
                                    editori, tasaus, valinta, nuottiteksit.mitoitus,
                                )
                                // The 22-unit box starts 1 unit below the chord track's top.
                                val pääY = tasaus.sointuraitaY + 1
                                val ruutuKoko = Size(leveys.toFloat(), 22f)
                                drawRoundRect(
                                    valintaväri.copy(alpha = 0.18f),
                                    Offset(x.toFloat(), pääY.toFloat()), ruutuKoko,
                                    cornerRadius = CornerRadius(3f),
                                )
                                drawRoundRect(
                                    valintaväri,
                                    Offset(x.toFloat(), pääY.toFloat()), ruutuKoko,
                                    cornerRadius = CornerRadius(3f),
                                    style = Stroke(2f / mittakaava),
                                )
                            }
                        // A null lane for this track skips both the cursor and the highlight in
                        // this bar.
                        val kohdistin = tasaus.kaista(muokkaustila.raita)
                        if (kohdistin != null) {
                            // Kohdistin valitulla raidalla.
                            kohdistimenX(editori, tasaus)?.let { mx ->
                                drawRoundRect(
                                    valintaväri,
                                    Offset(mx.toFloat() - 1.5f / mittakaava, (kohdistin.y + 4).toFloat()),
                                    Size(3f / mittakaava, 34f),
                                    cornerRadius = CornerRadius(1f),
                                )
                            }
                            // Valittu kohta korostettuna, kahva oikeassa reunassa.
                            muokkaustila.valittu?.takeIf { it.tahti == tasaus.indeksi }
                                ?.let { aktiivinen ->
                                    val paikka = kohdistin.paikat.getOrNull(aktiivinen.indeksi)
                                    // An index past kaista's places yields null and draws no
                                    // highlight.
                                    paikka?.let { p ->
                                        val topLeft = Offset((p.x - 1).toFloat(), (kohdistin.y + 2).toFloat())
                                        val sanaKoko = Size((p.leveys - 1).toFloat(), 38f)
                                        drawRoundRect(
                                            valintaväri.copy(alpha = 0.12f),
                                            topLeft, sanaKoko,
                                            cornerRadius = CornerRadius(6f),
                                        )
                                        drawRoundRect(
                                            valintaväri, topLeft, sanaKoko,
                                            cornerRadius = CornerRadius(6f),
                                            style = Stroke(2.5f / mittakaava),
                                        )
                                        // Handle sits on the highlight's right edge, 2 units
                                        // inside. Its y centre is kohdistin.y + 21, the middle of
                                        // a box that starts at y + 2 and is 38 tall.
                                        val kuvake = Offset(
                                            (p.x + p.leveys).toFloat() - 2f, (kohdistin.y + 21.0).toFloat(),
                                        )
                                        // White fill first, then the outline on top, so the handle
                                        // covers whatever lies under it. A radius of 8/mittakaava
                                        // stays 8 dp on screen.
                                        drawCircle(Color.White, 8f / mittakaava, kuvake)
                                        drawCircle(
                                            valintaväri, 8f / mittakaava, kuvake,
                                            style = Stroke(2.5f / mittakaava),
                                        )
                                    }
                                }
                        }
                    }
                }
            }
        },
    )
}
