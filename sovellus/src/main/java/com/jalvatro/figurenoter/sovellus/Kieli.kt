package com.jalvatro.figurenoter.sovellus

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.jalvatro.figurenoter.ydin.Rumpu
import com.jalvatro.figurenoter.ydin.Sävelkirjaimet
import com.jalvatro.figurenoter.ydin.oletusRaidanNimi
import lanrotix.sovellus.generated.resources.Res
import lanrotix.sovellus.generated.resources.language_code
import org.jetbrains.compose.resources.stringResource

// Käyttöliittymän kieli sekä raidojen ja rumpujen nimien kieliversiot.
// Suomenkieliset arvot käännetään englanniksi, kun sovellus on englanniksi.

/** Onko sovellus englanniksi? Pohjaa yhteiseen merkkijonoresurssiin. */
@Composable
fun onEnglanniksi(): Boolean = stringResource(Res.string.language_code) == "en"

/** Säveljärjestelmä käyttöliittymän kielen mukaan. */
@Composable
fun sävelkirjaimet(): Sävelkirjaimet =
    if (onEnglanniksi()) Sävelkirjaimet.englanti else Sävelkirjaimet.suomi

/** Suomenkielinen oletusarvo englanniksi, jos sovellus on englanniksi. */
@Composable
fun käännä(teksti: String): String =
    if (onEnglanniksi()) Käännökset.englanniksi(teksti) else teksti

/** Raidan nimi englanniksi, jos sovellus on englanniksi. */
@Composable
fun käännäRaidanNimi(nimi: String): String =
    if (onEnglanniksi()) Käännökset.raidanNimi(nimi) else nimi

/** Oletusnimen käännös käyttöliittymän kielen mukaan. */
@Composable
fun raidanOletusnimet(): (Int) -> String {
    // Read here, outside the lambda: onEnglanniksi is @Composable and cannot be called from the
    // returned plain function.
    val englanniksi = onEnglanniksi()
    // Keyed on the language so a language change yields a new lambda instead of one still
    // translating the old way.
    return remember(englanniksi) {
        { i: Int ->
            val nimi = oletusRaidanNimi(i)
            if (englanniksi) Käännökset.raidanNimi(nimi) else nimi
        }
    }
}

/** Rummun nimi käyttöliittymän kielen mukaan. */
@Composable
fun rumpujenNimet(): (Rumpu) -> String {
    val englanniksi = onEnglanniksi()
    // Same keying as raidanOletusnimet; callers get a stable function until the language changes.
    return remember(englanniksi) {
        { rumpu: Rumpu -> if (englanniksi) Käännökset.englanniksi(rumpu.nimi) else rumpu.nimi }
    }
}
