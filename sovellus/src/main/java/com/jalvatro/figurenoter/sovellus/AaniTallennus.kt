/*
 * Records audio through a recorder made by the platform object and shows the elapsed time next to
 * a fixed 10:00 label, plus an input level bar. Before a take, the user can switch on a metronome
 * with a tempo and time signature. After a take, the user can listen, discard and record again, or
 * pass the recording to valmis. The recorder's state is not observable, so a 50 ms loop bumps a
 * counter that composition reads, and the button handlers bump it too so changes show at once. On
 * disposal the recording is stopped, playback is stopped, and the recording is discarded unless it
 * was handed on.
 */
package com.jalvatro.figurenoter.sovellus

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import com.jalvatro.figurenoter.aani.Aanituonti
import com.jalvatro.figurenoter.aani.Aanivirhe
import com.jalvatro.figurenoter.aani.Metronomi
import com.jalvatro.figurenoter.aani.Tallenne
import com.jalvatro.figurenoter.aani.Tallennin
import com.jalvatro.figurenoter.ydin.Tahtilaji

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import lanrotix.sovellus.generated.resources.Res
import lanrotix.sovellus.generated.resources.audio_headphones_hint
import lanrotix.sovellus.generated.resources.audio_level
import lanrotix.sovellus.generated.resources.audio_listen
import lanrotix.sovellus.generated.resources.audio_route_changed
import lanrotix.sovellus.generated.resources.audio_tempo
import lanrotix.sovellus.generated.resources.metronome
import lanrotix.sovellus.generated.resources.recognize
import lanrotix.sovellus.generated.resources.record
import lanrotix.sovellus.generated.resources.redo
import lanrotix.sovellus.generated.resources.stop

import org.jetbrains.compose.resources.stringResource

/**
 * Äänen tallennus mikrofonilla: tallenteen voi kuunnella, tallentaa uudelleen tai antaa
 * eteenpäin [valmis]-kutsulla.
 */
@Composable
fun AaniTallennus(
    alusta: Äänialusta,
    modifier: Modifier = Modifier,
    /** Valmis tallenne ja metronomin tahtilaji (null, jos metronomi ei ollut käytössä). */
    valmis: (Tallenne, Tahtilaji?) -> Unit,
) {
    // The recorder is created on first composition and kept as the key of both effects below;
    // since remember has no key, a different alusta later does not replace it.
    val tallennin = remember { alusta.uusiTallennin() }
    val scope = rememberCoroutineScope()
    var metronomiPäällä by remember { mutableStateOf(false) }
    var tempo by remember { mutableDoubleStateOf(96.0) }
    var tahtilaji by remember { mutableStateOf(Tahtilaji.neljäNeljäsosaa) }
    // Holds the stop callback returned by alusta.kuuntele while playback runs, so a non-null value
    // means "playing"; the completion callback passed to kuuntele clears it again.
    var pysäytäSoitto by remember { mutableStateOf<(() -> Unit)?>(null) }
    // The State object itself is kept so it can be passed to aloitaTallennus, which runs in a
    // coroutine outside this composition.
    val virheTila = remember { mutableStateOf<Aanivirhe?>(null) }
    var virhe by virheTila
    // Tallenne on annettu eteenpäin, joten sitä ei hylätä näkymästä poistuttaessa.
    var luovutettu by remember { mutableStateOf(false) }
    // Kept as a State object for the same reason as virheTila: aloitaTallennus receives it to
    // force an immediate redraw.
    val päivitysTila = remember { mutableIntStateOf(0) }
    var päivitys by päivitysTila

    // tila/kesto/taso eivät ole seurattavaa tilaa, joten näkymä piirretään uudelleen 50 ms välein.
    LaunchedEffect(tallennin) {
        // Runs until the effect is cancelled, that is, when this composable leaves composition or
        // the recorder instance changes.
        while (true) {
            delay(50)
            päivitys++
        }
    }

    // The order matters: an unfinished take is ended first, then any playback is stopped, and only
    // then is the recording discarded. luovutettu is read when disposal happens, so a hand-off
    // made just before leaving is respected.
    DisposableEffect(tallennin) {
        onDispose {
            if (tallennin.tila == Tallennin.Tila.tallentaa) { tallennin.lopeta() }
            pysäytäSoitto?.invoke()
            if (!luovutettu) { tallennin.hylkää() }
        }
    }

    // Clearing the field after invoking also turns the listen button back to play on the next
    // composition.
    fun pysäytä() {
        pysäytäSoitto?.invoke()
        pysäytäSoitto = null
    }

    // Luetaan, jotta ajastin piirtää näkymän uudelleen.
    @Suppress("UNUSED_EXPRESSION") päivitys
    val tila = tallennin.tila
    val kesto = tallennin.kesto
    val taso = tallennin.taso

    Column(
        modifier = modifier
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text(
            "${aikateksti(kesto)} / 10:00",
            style = MaterialTheme.typography.titleLarge,
            modifier = Modifier.testTag("aani.kesto"),
        )

        // Tasopalkille nimi ruudunlukijaa varten.
        val tasonNimi = stringResource(Res.string.audio_level)
        // The level is multiplied by 4 and capped at 1, so taso 0.1 shows as 0.4 and any value
        // from 0.25 up fills the bar.
        LinearProgressIndicator(
            progress = { (taso * 4f).coerceAtMost(1f) },
            modifier = Modifier
                .widthIn(max = 320.dp)
                .fillMaxWidth()
                .semantics { contentDescription = tasonNimi },
        )

        // The metronome controls are shown only before recording starts, so the settings cannot
        // change during or after a take.
        if (tila == Tallennin.Tila.valmis) {
            Column(
                horizontalAlignment = Alignment.Start,
                modifier = Modifier.widthIn(max = 360.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        stringResource(Res.string.metronome),
                        modifier = Modifier.weight(1f),
                    )
                    Switch(
                        checked = metronomiPäällä,
                        onCheckedChange = { metronomiPäällä = it },
                        modifier = Modifier.testTag("aani.metronomi"),
                    )
                }
                if (metronomiPäällä) {
                    // Tempo moves in steps of 2 and a button is disabled by passing null at the
                    // edge. Starting from 96, decreasing goes 94 … 42, 40 and then stops because
                    // 40 is not above 40; increasing stops at 200, so the tempo stays within
                    // 40–200.
                    Askellin(
                        stringResource(Res.string.audio_tempo, tempo.toInt()),
                        if (tempo > 40) { { tempo -= 2 } } else null,
                        if (tempo < 200) { { tempo += 2 } } else null,
                    )
                    Tahtilajivalinta(
                        tahtilaji,
                        { tahtilaji = it },
                    )
                    Text(
                        stringResource(Res.string.audio_headphones_hint),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }

        when (tila) {
            Tallennin.Tila.valmis -> Button(
                modifier = Modifier.testTag("aani.tallennus.aloita"),
                colors = Punainen(),
                onClick = {
                    virhe = null
                    tallennin.metronomi = if (metronomiPäällä) {
                        // The settings are stored on the recorder before starting; the beats per
                        // bar come from the chosen time signature. When the switch is off, null is
                        // stored, so no metronome is used.
                        Metronomi.Asetukset(tempo, Aanituonti.iskujaTahdissa(tahtilaji))
                    } else {
                        null
                    }
                    scope.launch {
                        // An error from aloita is shown (cancellation silently). The counter is bumped
                        // so the new state shows at once instead of on the next 50 ms tick.
                        aloitaTallennus(tallennin, virheTila, päivitysTila)
                    }
                },
            ) { Icon(Icons.Default.Mic, null, modifier = Modifier.padding(end = 8.dp)); Text(stringResource(Res.string.record)) }
            // The counter is bumped after lopeta so the finished-take controls appear without
            // waiting for the next tick.
            Tallennin.Tila.tallentaa -> Button(
                modifier = Modifier.testTag("aani.tallennus.lopeta"),
                onClick = { tallennin.lopeta(); päivitys++ },
            ) { Icon(Icons.Default.Stop, null, modifier = Modifier.padding(end = 8.dp)); Text(stringResource(Res.string.stop)) }
            Tallennin.Tila.tallennettu -> {
                // The recording can be null here, which is why each use below goes through a null
                // check or let.
                val tallenne = tallennin.tallenne

                // Tallennus keskeytyi äänireitin vaihtuessa.
                if (tallenne?.keskeytyi == true) {
                    Text(
                        stringResource(Res.string.audio_route_changed),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }

                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // soi is fixed for this composition, and the button's click handler uses that
                    // captured value to choose between stopping and starting playback.
                    val soi = pysäytäSoitto != null
                    // Starts playback of the recording's file, or stops it when it is already
                    // playing; nothing happens if there is no recording.
                    OutlinedButton(
                        modifier = Modifier.testTag("aani.kuuntele"),
                        onClick = {
                            if (soi) { pysäytä() }
                            else { tallennin.tallenne?.let { pysäytäSoitto = alusta.kuuntele(it.polku) { pysäytäSoitto = null } } }
                        },
                    ) {
                        Icon(
                            if (soi) { Icons.Default.Stop } else { Icons.Default.PlayArrow },
                            null,
                            modifier = Modifier.padding(end = 8.dp),
                        )
                        Text(stringResource(if (soi) { Res.string.stop } else { Res.string.audio_listen }))
                    }
                    // Stops playback before discarding, so the file being played is not thrown
                    // away mid-play, then bumps the counter so the new recorder state shows at
                    // once.
                    OutlinedButton(
                        modifier = Modifier.testTag("aani.uusiksi"),
                        onClick = { pysäytä(); tallennin.hylkää(); päivitys++ },
                    ) {
                        Icon(Icons.Default.Refresh, null, modifier = Modifier.padding(end = 8.dp))
                        Text(stringResource(Res.string.redo))
                    }
                }
                Button(
                    modifier = Modifier.testTag("aani.tunnista"),
                    onClick = {
                        pysäytä()
                        tallennin.tallenne?.let {
                            // Set before calling valmis, so that if valmis leads to this view
                            // being disposed, onDispose sees the hand-off and does not discard the
                            // recording.
                            luovutettu = true
                            // The time signature is passed only if a metronome was stored on the
                            // recorder when the take started, not according to the current switch
                            // position.
                            valmis(it, if (tallennin.metronomi == null) null else tahtilaji)
                        }
                    },
                ) {
                    Icon(Icons.Default.PlayArrow, null, modifier = Modifier.padding(end = 8.dp))
                    Text(stringResource(Res.string.recognize))
                }
            }
        }

        // An error from starting the recording, kept locally, takes precedence over the recorder's
        // own error; the local one is cleared each time Record is pressed.
        val v = virhe ?: tallennin.virhe
        if (v != null) {
            val syötevirhe = Aanituonti.virhe(v)
            // A platform-specific hint resource is preferred; otherwise the hint of the mapped
            // input error is translated; if neither exists, no hint is shown.
            val ohje = alusta.ohje(v)?.let { stringResource(it) } ?: syötevirhe.ohje?.let { käännä(it) }
            Row(
                modifier = Modifier.widthIn(max = 420.dp).testTag("aani.virhe"),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Icon(Icons.Default.MicOff, null, tint = MaterialTheme.colorScheme.error)
                // The translated message is followed by the hint after a single space, or by
                // nothing when there is no hint.
                Text(
                    käännä(syötevirhe.viesti) + (ohje?.let { " $it" } ?: ""),
                    color = MaterialTheme.colorScheme.error,
                )
            }
        }
    }
}
