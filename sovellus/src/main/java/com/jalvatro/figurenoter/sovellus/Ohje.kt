package com.jalvatro.figurenoter.sovellus

import androidx.compose.runtime.Composable
import com.jalvatro.figurenoter.ydin.Käyttöohje
import lanrotix.sovellus.generated.resources.Res
import lanrotix.sovellus.generated.resources.language_code
import org.jetbrains.compose.resources.stringResource

/** Sovelluksen ohje: kielen sovitus on yleistä, näyttötapa alustakohtaista. */
object Ohje {

    /** Ohjeen kieli aktiivisen kääntöresurssin (`language_code`) mukaan. */
    @Composable
    fun kieli(): String? = Käyttöohje.kieli(stringResource(Res.string.language_code), ohjeenKielet())
}
