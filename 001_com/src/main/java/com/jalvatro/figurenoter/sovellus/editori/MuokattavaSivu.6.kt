package com.jalvatro.figurenoter.sovellus.editori

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.sp
import com.jalvatro.figurenoter.sovellus.Asetukset
import com.jalvatro.figurenoter.ydin.Kappale
import com.jalvatro.figurenoter.ydin.Kohdistin
import com.jalvatro.figurenoter.ydin.Tahtiasettelu
import com.jalvatro.figurenoter.ydin.asetaSanatRiveittäin
import com.jalvatro.figurenoter.ydin.lisääTahti
import com.jalvatro.figurenoter.ydin.muutaTauoksi
import com.jalvatro.figurenoter.ydin.poistaKohdalta
import com.jalvatro.figurenoter.ydin.poistaSointu
import com.jalvatro.figurenoter.ydin.tavutetaankoSanat
import kotlin.jvm.internal.Ref
import lanrotix.sovellus.generated.resources.Res
import lanrotix.sovellus.generated.resources.lyrics_placeholder
import org.jetbrains.compose.resources.stringResource

private fun sanakenttäSeuraavaAktio(i: Int, editori: Editori, teksti: MutableState<String>, keyboardActions: KeyboardActionScope) {
                                sanakenttäSeuraava(i, editori, teksti)
                              }

private fun sanakenttäSeuraavaAktio2(i: Int, editori: Editori, teksti: MutableState<String>, keyboardActions: KeyboardActionScope) {
                                sanakenttäSeuraava(i, editori, teksti)
                              }

private fun sanakenttäSijainti(t: Tahtiasettelu, mittakaava: Float, density: Density): IntOffset =
              // kenttä asemoidaan tahdin tavuraidan kohdalle
              IntOffset(
                (t.x * mittakaava * density.density).toInt(),
                ((t.y + t.tavuraitaY) * mittakaava * density.density).toInt(),
              )

private fun sanakenttäFokus(editori: Editori, i: Int, oliFokus: MutableState<Boolean>, teksti: MutableState<String>, tila: FocusState) {
                                  if (tila.isFocused) {
                                    // Only a field that has actually been focused commits when it
                                    // loses focus, so an unfocused state reported beforehand
                                    // writes nothing.
                                    sanakenttäAsetaOliFokus(oliFokus, true)
                                  } else if (sanakenttäOliFokus(oliFokus)) {
                                    // fokuksen menetys kirjaa sanat ja lopettaa tämän kentän muokkauksen
                                    sanakenttäKirjaa(i, editori, teksti)
                                    // Cleared only if this bar is still the one being edited, so
                                    // another field that took over editing keeps its state.
                                    if (editori.tila.sanatMuokattavana == i) {
                                      editori.tila = editori.tila.copy(sanatMuokattavana = null)
                                    }
                                  }
                                }

private fun sanakenttäJakoRiveittäin(uusi: String, i: Int, viimeinen: Ref.IntRef, k: Kappale): Kappale {
                        val tulos = asetaSanatRiveittäin(
                          k,
                          uusi,
                          i,
                          Asetukset.tavutus && tavutetaankoSanat(k, uusi),
                        )
                        viimeinen.element = tulos.second
                        return tulos.first
                      }

private fun sanakenttäLisaaTahti(it: Kappale): Kappale =
                            lisääTahti(it).first

private fun sanakenttäMuutos(i: Int, editori: Editori, teksti: MutableState<String>, uusi: String) {
                        if (uusi.contains('\n')) {
                          // rivinvaihto jakaa sanat riveittäin tästä tahdista eteenpäin
                          val viimeinen = Ref.IntRef().also { it.element = i }
                          editori.muuta { k -> sanakenttäJakoRiveittäin(uusi, i, viimeinen, k) }
                          // jos sanat ulottuivat viimeiseen tahtiin, perään lisätään uusi tahti
                          if (viimeinen.element == editori.kappale.tahdit.size - 1) {
                            editori.muuta { sanakenttäLisaaTahti(it) }
                          }
                          // Editing moves to the bar after the last one that got words. When that
                          // was the final bar, one was appended above, so this index always
                          // exists. Example: with 4 bars and words reaching bar 3, bar 4 is added
                          // and becomes editable.
                          editori.tila = editori.tila.copy(sanatMuokattavana = viimeinen.element + 1)
                        } else {
                          // Text without a newline only updates the field's local state; it is
                          // written into the piece when the field is committed.
                          sanakenttäAsetaTeksti(teksti, uusi)
                        }
                      }

@Composable
                      private fun sanakenttäKehys(mittakaava: Float, teksti: MutableState<String>, kenttä: @Composable () -> Unit) {
                    Box(Modifier, Alignment.TopStart) {
                      if (sanakenttäTeksti(teksti).isEmpty()) {
                        // The placeholder scales with the editor, e.g. 26 sp at scale 2.0.
                        Text(stringResource(Res.string.lyrics_placeholder), color = Color.Gray, fontSize = (13.0 * mittakaava).sp)
                      }
                      kenttä()
                    }
                  }

private fun tahtivalikkoSijainti(piste: Long, density: Density): IntOffset {
          // piste on pakattu Offset: x ylemmissä ja y alemmissa 32 bitissä
          val x = Float.fromBits((piste shr 32).toInt())
          // The mask keeps only the low 32 bits before the bits are read as a float.
          val y = Float.fromBits((piste and 0xFFFFFFFFL).toInt())
          // Both coordinates are truncated toward zero, e.g. 12.9 becomes 12.
          return IntOffset(x.toInt(), y.toInt())
        }

private fun tahtivalikkoTauoksi(i: Int, v: Sävelvalinta, it: Kappale): Kappale =
                  muutaTauoksi(it, i, v.indeksi)

private fun tahtivalikkoTauoksiRaita(editori: Editori, sulje: () -> Unit, i: Int, v: Sävelvalinta) {
                editori.muutaRaitaa { tahtivalikkoTauoksi(i, v, it) }
                sulje()
              }

private fun tahtivalikkoPoistaKohdalta(i: Int, v: Sävelvalinta, k: Kappale, kohdistin: Kohdistin): Pair<Kappale, Kohdistin?> =
                        poistaKohdalta(k, Kohdistin(i, v.indeksi))

private fun tahtivalikkoPoistaKohdistimella(editori: Editori, sulje: () -> Unit, i: Int, v: Sävelvalinta) {
                editori.muutaKohdistimella { k, kohdistin -> tahtivalikkoPoistaKohdalta(i, v, k, kohdistin) }
                // The deletion uses the menu's bar and selection rather than the current cursor,
                // so the cursor is cleared afterwards.
                editori.tila = editori.tila.copy(kohdistin = null)
                sulje()
              }

private fun tahtivalikkoPoistaSointu(i: Int, v: Paikkavalinta, it: Kappale): Kappale =
            poistaSointu(it, i, v.isku)

private fun tahtivalikkoPoistaSointuToiminto(editori: Editori, sulje: () -> Unit, i: Int, v: Paikkavalinta) {
        editori.muuta { tahtivalikkoPoistaSointu(i, v, it) }
        sulje()
}
