/*
 * Runs a full-screen dialog that takes audio from a file, a recording or a test signal, analyses
 * it in the background, previews the result and imports it as a Kappale. One Äänivaihe state picks
 * what the dialog shows: valinta offers the sources, tallennus hosts the recorder, analysoidaan
 * shows progress and esikatselu shows the preview. Every source goes through the local analysoi
 * function, which cancels any earlier job, launches a new one and writes the outcome back into the
 * phase or the error state. Errors appear in an AlertDialog outside the main dialog.
 */
package com.jalvatro.figurenoter.sovellus

import androidx.compose.foundation.layout.*
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.jalvatro.figurenoter.aani.Aanituonti
import com.jalvatro.figurenoter.aani.Aanivirhe
import com.jalvatro.figurenoter.aani.Näytelähde
import com.jalvatro.figurenoter.aani.Näytteet
import com.jalvatro.figurenoter.aani.Sointupohja
import com.jalvatro.figurenoter.aani.Testisignaali
import com.jalvatro.figurenoter.ydin.Kappale
import com.jalvatro.figurenoter.ydin.Tahtilaji
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import lanrotix.sovellus.generated.resources.Res
import lanrotix.sovellus.generated.resources.audio_choose_file
import lanrotix.sovellus.generated.resources.cancel
import lanrotix.sovellus.generated.resources.locked_chords_from_audio
import lanrotix.sovellus.generated.resources.ok
import lanrotix.sovellus.generated.resources.record
import lanrotix.sovellus.generated.resources.tuo
import lanrotix.sovellus.generated.resources.audio_on_device
import lanrotix.sovellus.generated.resources.audio_recognizing
import lanrotix.sovellus.generated.resources.audio_recording_name
import lanrotix.sovellus.generated.resources.audio_test_sound
import org.jetbrains.compose.resources.stringResource
import java.util.Locale

/**
 * Äänen tuonti: äänitiedoston valinta tai nauhoitus, analyysi taustalla ja tuloksen
 * esikatselu ennen kappaleen tuontia.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AaniNakyma(tuo: (Kappale) -> Unit, sulje: () -> Unit) {
    val alusta = rememberÄänialusta()
    val scope = rememberCoroutineScope()
    var vaihe by remember { mutableStateOf<Äänivaihe>(Äänivaihe.valinta) }
    // Analyysin etenemä edistymispalkkia varten.
    val osuusTila = remember { mutableDoubleStateOf(0.0) }
    // analysoiTulos receives the holder itself rather than this delegate, so it can write progress
    // from the Default dispatcher while the progress bar reads osuus.
    var osuus by osuusTila
    var virhe by remember { mutableStateOf<Aanivirhe?>(null) }
    // Käynnissä oleva analyysi, jotta sen voi perua.
    val työTila = remember { mutableStateOf<Job?>(null) }
    // The holder is kept as an object so the disposable effect can read whichever job is current
    // when the view leaves.
    var työ by työTila
    // Viimeisimmän nauhoituksen polku.
    val tallenteenPolkuTila = remember { mutableStateOf<String?>(null) }
    // This is handed to the disposable effect as a holder too, so it sees the latest recording
    // path rather than the one captured at first composition.
    var tallenteenPolku by tallenteenPolkuTila
    // Esikatselussa valittu kappale, joka tuodaan.
    var tuotava by remember { mutableStateOf<Kappale?>(null) }
    // This is resolved during composition because the recording callback and analysoi run outside
    // it, where stringResource cannot be called.
    val tallenteenNimi = stringResource(Res.string.audio_recording_name)

    // Analysoi lähteen taustalla; aiempi analyysi perutaan ensin.
    fun analysoi(
        nimi: String,
        iskut: List<Double>? = null,
        viive: Double = 0.0,
        tahtilaji: Tahtilaji? = null,
        lähde: () -> Näytelähde,
    ) {
        // Cancelling before launching keeps a slower earlier job from overwriting the phase or
        // progress of the new one.
        työ?.cancel()
        osuus = 0.0
        vaihe = Äänivaihe.analysoidaan
        työ =
            scope.launch {
                try {
                    // The analysis runs on Default, and the state writes after it run back in the
                    // scope's context.
                    val tulos = withContext(Dispatchers.Default) {
                        analysoiTulos(lähde, iskut, viive, osuusTila)
                    }
                    // Clearing the selection keeps a Kappale from an earlier preview from being
                    // imported with the new result.
                    tuotava = null
                    vaihe = Äänivaihe.esikatselu(tulos, siistiNimi(nimi), tahtilaji)
                } catch (e: CancellationException) {
                    // Cancellation must be rethrown: otherwise the generic Exception branch below
                    // would catch it and report eiLuettavissa.
                    throw e
                } catch (v: Aanivirhe) {
                    // Peruutusta ei näytetä virheenä.
                    if (v != Aanivirhe.peruttu) {
                        vaihe = Äänivaihe.valinta
                        virhe = v
                    }
                } catch (_: Exception) {
                    // Any other failure also returns to the source choice and is reported as
                    // eiLuettavissa.
                    vaihe = Äänivaihe.valinta
                    virhe = Aanivirhe.eiLuettavissa
                }
            }
    }

    val valitse =
        rememberÄänitiedostonValitsin { polku, nimi ->
            analysoi(nimi.substringBeforeLast('.')) {
                alusta.avaaja.avaa(polku)
            }
        }
    // Näkymän poistuessa analyysi perutaan ja nauhoitus siivotaan.
    DisposableEffect(Unit) {
        AaniNakymaDisposableEffectResult(työTila, tallenteenPolkuTila, alusta)
    }
    Dialog(onDismissRequest = sulje, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Scaffold(modifier = Modifier.fillMaxSize().kuvakaappaustunnisteet(), topBar = {
            TopAppBar(title = { Text(stringResource(Res.string.locked_chords_from_audio)) }, navigationIcon = {
                TextButton(onClick = remember(sulje) { { työ?.cancel(); sulje() } }, modifier = Modifier.testTag("aani.peruuta")) {
                    Text(stringResource(Res.string.cancel))
                }
            }, actions = {
                if (vaihe is Äänivaihe.esikatselu) {
                    Button(
                        onClick = { tuotava?.let { tuo(it); sulje() } },
                        enabled = tuotava != null,
                        modifier = Modifier.padding(end = 12.dp).testTag("aani.tuo"),
                    ) { Text(stringResource(Res.string.tuo)) }
                }
            })
        }) { reunat ->
            val sisältö = Modifier.fillMaxSize().padding(reunat)
            // Binding vaihe to a local lets the esikatselu branch smart-cast and read its fields,
            // which a delegated var does not allow.
            when (val tiedot = vaihe) {
                Äänivaihe.valinta ->
                    Column(
                        modifier = sisältö.padding(24.dp),
                        verticalArrangement = Arrangement.spacedBy(20.dp, Alignment.CenterVertically),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text(stringResource(Res.string.audio_on_device), color = MaterialTheme.colorScheme.onSurfaceVariant)
                        Button(
                            onClick = valitse,
                            modifier = Modifier.testTag("aani.tiedosto"),
                        ) { Text(stringResource(Res.string.audio_choose_file)) }
                        OutlinedButton(
                            onClick = { vaihe = Äänivaihe.tallennus },
                            modifier = Modifier.testTag("aani.tallenna"),
                        ) { Text(stringResource(Res.string.record)) }
                        // Testiääni näytetään vain kuvakaappaustilassa.
                        if (Kuvakaappaus.päällä) {
                            val testiääni = stringResource(Res.string.audio_test_sound)
                            TextButton(
                                onClick = {
                                    // C–Am–F–G7 kahdesti testisignaaliksi.
                                    val c = Sointupohja(0, Sointupohja.Laatu.duuri)
                                    val am = Sointupohja(9, Sointupohja.Laatu.molli)
                                    val f = Sointupohja(5, Sointupohja.Laatu.duuri)
                                    val g7 = Sointupohja(7, Sointupohja.Laatu.seiska)
                                    val ääni = Testisignaali.soinnut(listOf(c, am, f, g7, c, am, f, g7), 4, 100.0)
                                    analysoi(testiääni) {
                                        // The generated signal is wrapped as in-memory samples
                                        // instead of going through alusta.avaaja.
                                        Näytteet(ääni)
                                    }
                                },
                                modifier = Modifier.testTag("aani.testiaani"),
                            ) { Text(testiääni) }
                        }
                    }
                Äänivaihe.tallennus ->
                    AaniTallennus(
                        alusta,
                        sisältö,
                    ) { tallenne, tahtilaji ->
                        tallenteenPolku = tallenne.polku
                        // Only recordings pass beats, delay and a time signature; the file and
                        // test sources use the defaults of analysoi.
                        analysoi(
                            tallenteenNimi, tallenne.iskut, tallenne.viive, tahtilaji,
                        ) {
                            alusta.avaaja.avaa(tallenne.polku)
                        }
                    }
                Äänivaihe.analysoidaan ->
                    Column(
                        modifier = sisältö.padding(40.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text(stringResource(Res.string.audio_recognizing))
                        LinearProgressIndicator(
                            progress = { osuus.toFloat() },
                            modifier = Modifier.widthIn(max = 420.dp).fillMaxWidth().testTag("aani.edistyminen"),
                        )
                    }
                is Äänivaihe.esikatselu ->
                    AaniEsikatselu(
                        tiedot.analyysi,
                        tiedot.nimi,
                        tiedot.tahtilaji ?: Tahtilaji.neljäNeljäsosaa,
                        { tuotava = it },
                        sisältö,
                    )
            }
        }
    }
    // The dialog stays open while virhe is non-null; either dismissing it or pressing OK clears
    // it.
    virhe?.let { v ->
        val syötevirhe = Aanituonti.virhe(v)
        // Alustan oma ohje ensin, muuten syötevirheen ohje käännettynä.
        val ohje = alusta.ohje(v)?.let { stringResource(it) } ?: syötevirhe.ohje?.let { käännä(it) }
        AlertDialog(
            onDismissRequest = { virhe = null },
            confirmButton = { TextButton(onClick = { virhe = null }) { Text(stringResource(Res.string.ok)) } },
            title = {
                Text(käännä(syötevirhe.viesti))
            },
            text = ohje?.let { { Text(it) } },
            modifier = Modifier.testTag("aani.virhe"),
        )
    }
}

/**
 * Tekee tiedostonimestä otsikon: alaviivat ja väliviivat väleiksi, tyhjät välit pois
 * ja ensimmäinen kirjain isoksi.
 */
fun siistiNimi(nimi: String): String {
    // Both separators become spaces, so "my_song-final" turns into "my song final".
    val väliviiva = nimi.replace('_', ' ').replace('-', ' ')
    // Splitting on single spaces yields empty pieces for runs and edges, which are dropped: "a__b"
    // becomes "a  b", then ["a", "", "b"], then "a b".
    val osat = väliviiva.split(' ').filter { os -> os.isNotEmpty() }.joinToString(" ")
    // Locale.ROOT keeps the capitalisation independent of the device language; an empty input
    // yields an empty result, because take(1) returns "".
    return osat.take(1).uppercase(Locale.ROOT) + osat.drop(1)
}

/** Muotoilee sekunnit muotoon m:ss. */
fun aikateksti(s: Double): String {
    // toInt truncates, so 125.9 becomes 125 and gives "2:05"; minutes are not capped, so 3600.0
    // gives "60:00".
    val sekunnit = s.toInt()
    return "${sekunnit / 60}:${(sekunnit % 60).toString().padStart(2, '0')}"
}

/** Painikkeen väritys teeman virhevärillä. */
@Composable
fun Punainen(): ButtonColors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error)
