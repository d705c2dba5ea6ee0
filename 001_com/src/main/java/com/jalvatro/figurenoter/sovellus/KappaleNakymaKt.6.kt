package com.jalvatro.figurenoter.sovellus

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.jalvatro.figurenoter.sovellus.editori.Editori

@Composable
private fun TallennaNappi(
    editori: Editori,
    nimi: MutableState<String>,
    tekijä: MutableState<String>,
    sanoittaja: MutableState<String>,
    otsikkoAuki: MutableState<Boolean>,
) {
    // Keyed only on editori, so one click handler survives recomposition. The text states are read
    // when clicked, so the current input is saved. The name is trimmed but, unlike the optional
    // fields, is kept even when blank.
    val tallenna = remember(editori) {
        {
            // An empty author or lyricist is stored as null.
            editori.muuta { k ->
                k.copy(
                    nimi = nimiArvo(nimi).trim(),
                    tekija = tekijaArvo(tekijä).trim().ifEmpty { null },
                    sanoittaja = sanoittajaArvo(sanoittaja).trim().ifEmpty { null },
                )
            }
            // The header closes only after the edit has been handed to the editor.
            asetaOtsikkoAuki(otsikkoAuki, false)
        }
    }
    TextButton(onClick = tallenna) { Text("Tallenna") }
}

@Composable
private fun SuljeNappi(otsikkoAuki: MutableState<Boolean>) {
    // With no key, this handler is kept for as long as the button stays composed.
    val sulje = remember { { asetaOtsikkoAuki(otsikkoAuki, false) } }
    TextButton(onClick = sulje) { Text("Sulje") }
}

@Composable
private fun KappaleNakymaKentat(
    nimi: MutableState<String>,
    tekijä: MutableState<String>,
    sanoittaja: MutableState<String>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // The fields hold raw input. Trimming happens only on save.
        OutlinedTextField(
            value = nimiArvo(nimi),
            onValueChange = remember { { uusi: String -> asetaNimi(nimi, uusi) } },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Kappaleen nimi") },
            singleLine = true,
        )
        OutlinedTextField(
            value = tekijaArvo(tekijä),
            onValueChange = remember { { uusi: String -> asetaTekija(tekijä, uusi) } },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Tekijä (valinnainen)") },
            singleLine = true,
        )
        OutlinedTextField(
            value = sanoittajaArvo(sanoittaja),
            onValueChange = remember { { uusi: String -> asetaSanoittaja(sanoittaja, uusi) } },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Sanoittaja (valinnainen)") },
            singleLine = true,
        )
    }
}
