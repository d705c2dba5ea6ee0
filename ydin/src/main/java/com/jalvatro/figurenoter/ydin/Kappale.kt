package com.jalvatro.figurenoter.ydin

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.EncodeDefault.Mode.NEVER
import kotlinx.serialization.Required
import kotlinx.serialization.Serializable

@Serializable
data class Kappale(
    //Jatkossa Kappalelajin tulee olla aina kuvionuotti. Alkuperäiset hevosnuottitiedostot eivät siis käytä tätä.
    val laji:       Kappalelaji = Kappalelaji.kuvionuotti,
    val nimi:       String,
    @Required val tekijä:     String? = null,
    @Required val sävellaji:  Sävellaji = Sävellaji(Sävelnimi.c),
    @Required val tahtilaji:  Tahtilaji = Tahtilaji.neljäNeljäsosaa,
    @EncodeDefault(NEVER) val sanoittaja: String?   = null,
    @EncodeDefault(NEVER) val tempo:  Double?       = null,
    //Kappaleen 1. tahti on usein epätäysi (kohotahti).
    //Tällöin on tiedettävä, kuinka paljon ensimmäinen tahti on epätäysi.
    //    0.0     (oletusarvo) ei kohotahtia
    @EncodeDefault(NEVER) val kohotahti: Double = 0.0,
    @Required val tahdit:     List<Tahti> = listOf(),
    @Required val lisäsäkeistöt:  List<String> = listOf(),
    @Required val epävarmuudet:   List<Epävarmuus> = listOf(),
    @EncodeDefault(NEVER)  val raidat:         List<Raitatieto>? = null,
    @EncodeDefault(NEVER)  val soitin:         String? = null
)
