package com.jalvatro.figurenoter.sovellus

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.jalvatro.figurenoter.sovellus.editori.Editori
import com.jalvatro.figurenoter.sovellus.editori.Ensikäyttövihjeet
import com.jalvatro.figurenoter.sovellus.editori.Ensikäyttövihje
import com.jalvatro.figurenoter.sovellus.editori.Nauhoituskerros
import com.jalvatro.figurenoter.sovellus.editori.Paneeli
import com.jalvatro.figurenoter.sovellus.editori.Rivijakopaneeli
import com.jalvatro.figurenoter.sovellus.editori.Sointupaletti
import com.jalvatro.figurenoter.sovellus.editori.Sävelpaneeli
import com.jalvatro.figurenoter.sovellus.editori.paneelinTausta
import com.jalvatro.figurenoter.sovellus.piirto.Nuottitekstit
import com.jalvatro.figurenoter.ydin.Kappale
import com.jalvatro.figurenoter.ydin.Midisyöttötila
import com.jalvatro.figurenoter.ydin.Ominaisuustaso
import kotlinx.coroutines.Job
import lanrotix.sovellus.generated.resources.Res
import lanrotix.sovellus.generated.resources.chords
import lanrotix.sovellus.generated.resources.notes
import org.jetbrains.compose.resources.stringResource

/**
 * Every state holder is passed unchanged to the actions slot; this function reads none of them
 * itself.
 */
@Composable
private fun kappaleNakymaLambda77_1(  // yläpalkki: otsikko, sulkeminen ja toiminnot
    kappale: Kappale,
    editori: Editori,
    sulje: () -> Unit,
    transponointi: (semitones: Int) -> Unit,
    nauhoitettavissa: Boolean,
    miditila: Midisyöttötila,
    jakopiste: Int,
    taso: Ominaisuustaso,
    ohjeenKieli: String?,
    tekstit: Nuottitekstit,
    toisto: MutableState<Job?>,
    soiva: MutableState<Boolean>,
    esitys: MutableState<Boolean>,
    asetuksetAuki: MutableState<Boolean>,
    midilaitteet: List<String>,
    midiAuki: MutableState<Boolean>,
    bluetoothAuki: MutableState<Boolean>,
    nauhoitusAuki: MutableState<Boolean>,
    pikanäppäimetAuki: MutableState<Boolean>,
    ohjeAuki: MutableState<Boolean>,
    tuontivalikko: MutableState<Boolean>,
    tuo: () -> Unit,
    sointulappuAuki: MutableState<Boolean>,
    nuottikuvaAuki: MutableState<Boolean>,
    ääniAuki: MutableState<Boolean>,
    huomautuksetAuki: MutableState<Boolean>,
    perus: Float,
    tallennettu: MutableFloatState,
) {
        // The container is transparent, so the bar adds no fill of its own and whatever lies
        // beneath it shows through.
        TopAppBar(
            title = {
                kappaleNakymaLambda77_1_0(kappale=kappale)
            },
            navigationIcon = {
                kappaleNakymaLambda77_1_1(editori=editori, sulje=sulje)
            },
            actions = {
                kappaleNakymaLambda77_1_2(transponointi = transponointi, nauhoitettavissa = nauhoitettavissa, kappale = kappale, miditila = miditila, jakopiste = jakopiste, editori = editori, taso = taso, ohjeenKieli = ohjeenKieli, tekstit = tekstit, toisto = toisto, soiva = soiva, esitys = esitys, asetuksetAuki = asetuksetAuki, midilaitteet = midilaitteet, midiAuki = midiAuki, bluetoothAuki = bluetoothAuki, nauhoitusAuki = nauhoitusAuki, pikanäppäimetAuki = pikanäppäimetAuki, ohjeAuki = ohjeAuki, tuontivalikko = tuontivalikko, tuo = tuo, sointulappuAuki = sointulappuAuki, nuottikuvaAuki = nuottikuvaAuki, ääniAuki = ääniAuki, huomautuksetAuki = huomautuksetAuki, perus = perus, tallennettu = tallennettu)
            },
            colors = TopAppBarDefaults.topAppBarColors(
                containerColor = Color.Transparent,
            ))
}

/**
 * alueenLeveys is read only when choosing the Sävelpaneeli layout flag, not for the other panels.
 */
@Composable
private fun kappaleNakymaLambda77_2(  // alaosa: nauhoitus tai paneelin valinta ja paneeli
    editori: Editori,
    kappale: Kappale,
    alueenLeveys: MutableFloatState,
) {
    // The background comes before navigationBarsPadding, so the panel colour extends under the
    // system navigation bar while the content sits above it. Swapping the two would leave that
    // strip without the panel colour.
    Column(
        Modifier.background(paneelinTausta).navigationBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Jos meneillään on nauhoitus, sen oma ohjauspaneeli syrjäyttää tavallisen editorin tyypillisen paneelin kokonaan.
        val nh = editori.nauhoitus
        if (nh != null) {
            Nauhoituskerros(editori = editori)
        } else {
        // Paneelin valinta näkyy kerroksen yläosassa, paitsi rivijakotilassa.
        if (!editori.tila.rivijakotila) {
            SingleChoiceSegmentedButtonRow(
                modifier = Modifier.padding(start = 16.dp, top = 8.dp)
            ) {
                // Shape index and count come from Paneeli.entries, so only the first and last
                // buttons get rounded outer edges, and an added entry keeps the row consistent.
                // Tests find each button by its enum name, so renaming an entry changes its tag.
                // Only sävelet gets the notes label; every other entry is labelled chords.
                Paneeli.entries.forEachIndexed { indeksi, paneeli ->
                    SegmentedButton(
                        modifier = Modifier
                            .testTag("paneeli." + paneeli.name),
                        shape = SegmentedButtonDefaults.itemShape(
                            index = indeksi,
                            count = Paneeli.entries.size
                        ),
                        onClick = { editori.vaihdaPaneeli(paneeli) },
                        selected = editori.tila.paneeli == paneeli,
                        label = {
                            Text(
                                stringResource(
                                    if (paneeli == Paneeli.sävelet) Res.string.notes
                                    else Res.string.chords
                                )
                            )
                        }
                    )
                }
            }
        }
        // Ensikäyttövihje paneelille, ei kuvakaappauksissa.
        if (!editori.tila.rivijakotila && !Kuvakaappaus.päällä) {
            // When paneeliin returns null, no hint is shown for this panel and selection.
            Ensikäyttövihjeet.paneeliin(kappale, editori.tila.paneeli, editori.tila.valinta)?.let { Ensikäyttövihje(it) }
        }
        // This repeats the rivijakotila check above, so in that mode neither the panel row nor the
        // hint appears.
        if (editori.tila.rivijakotila) {
            // Rivijakotilassa koko paneeli on rivijaon käytössä.
            Rivijakopaneeli(editori = editori)
        } else if (editori.tila.paneeli == Paneeli.sävelet) {
            // The flag is true only when kappaleNakymaLambda24 gives less than 700 for the current
            // width. A value of exactly 700 gives false.
            Sävelpaneeli(editori = editori,
                kappaleNakymaLambda24(alueenLeveys) < 700f,
            )
        } else {
            // Every panel other than sävelet falls through to Sointupaletti.
            Sointupaletti(editori = editori)
        }}  // else: ei nauhoitusta
    }
}
