package com.jalvatro.figurenoter.sovellus

import androidx.compose.foundation.layout.Box
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.jalvatro.figurenoter.ydin.Kuvionuottitiedosto
import com.jalvatro.figurenoter.ydin.Syötevirhe

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import lanrotix.sovellus.generated.resources.Res

/** Sovelluksen juuri: pitää kappalekirjaston ja valitsee näytettävän näkymän — aloitusnäkymän tai avatun kappaleen sivun. */
@Composable
fun Sovellus(kirjasto: Kappalekirjasto = remember { Kappalekirjasto() }, avattava: ValittuTiedosto? = null, avattu: () -> Unit = {}) {
    // Näytettävä näkymä.
    var paikka by remember { mutableStateOf<Paikka>(Paikka.Aloitus) }
    // Stays false until the example check finishes, so the start view is not shown before then.
    var valmis by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        // Tyhjään kirjastoon lisätään esimerkkikappaleet.
        withContext(Dispatchers.Default) {
            // Examples are added only to an empty library, so existing songs are never duplicated
            // on later launches.
            if (kirjasto.onTyhjä) {
                val teksti = Res.readBytes("files/esimerkit/elefanttimarssi.figurenotes").decodeToString()
                kirjasto.lisää(Kuvionuottitiedosto.lue(teksti))
                kirjasto.lisää(Esimerkit.ukkoNooa)
                kirjasto.lisää(Esimerkit.tuikiTuiki)
            }
        }
        // Aloitusnäkymä näytetään vasta, kun esimerkit on lisätty.
        valmis = true
    }
    // Avattava tiedosto lisätään kirjastoon ja sen sivu avataan; avausvirhe näytetään ilmoituksena.
    var avausvirhe by remember { mutableStateOf<Syötevirhe?>(null) }
    // Nimifunktiot haetaan komponoinnissa, koska niitä ei voi hakea efektin sisällä.
    val raidanOletusnimi = raidanOletusnimet()
    val rummunNimi = rumpujenNimet()
    // Keyed on valmis as well, so a file that arrives before the examples are in is skipped on the
    // first run and opened when valmis turns true.
    LaunchedEffect(avattava, valmis) {
        val tiedosto = avattava ?: return@LaunchedEffect
        // Avaus tehdään vasta, kun kirjasto on valmis.
        if (!valmis) return@LaunchedEffect
        try {
            val uusi = kirjasto.lisää(avaaKappaleeksi(tiedosto, raidanOletusnimi, rummunNimi))
            paikka = Paikka.Kappale(uusi)
        } catch (virhe: Syötevirhe) {
            avausvirhe = virhe
        }
        // Called after both success and a Syötevirhe, so the caller can clear the request either
        // way. Any other exception skips it.
        avattu()
    }
    Teema {
        Lisenssiilmoitus()
        AsetusnäkymäDialogi()
        avausvirhe?.let { v ->
            AlertDialog(
                onDismissRequest = { avausvirhe = null },
                confirmButton = { TextButton(onClick = { avausvirhe = null }) { Text("OK") } },
                title = { Text(käännä(v.viesti)) },
                text = { v.ohje?.let { Text(käännä(it)) } },
            )
        }
        Box(modifier = Modifier.kuvakaappaustunnisteet(), contentAlignment = Alignment.TopStart) {
            when (val nakyma = paikka) {
                // While valmis is false, this branch draws nothing.
                Paikka.Aloitus -> if (valmis) Aloitusnakyma(kirjasto) { polku -> paikka = Paikka.Kappale(polku) }
                is Paikka.Kappale -> KappaleNakyma(kirjasto, nakyma.polku) { paikka = Paikka.Aloitus }
            }
        }
    }
}
