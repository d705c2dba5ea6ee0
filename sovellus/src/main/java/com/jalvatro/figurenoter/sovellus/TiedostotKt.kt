package com.jalvatro.figurenoter.sovellus

import java.io.File

/** Kirjaston juurihakemisto ~/Documents/Figurenoter/ käyttäjän kotihakemiston alla. */
internal fun kirjastonJuuri(): File =
    File(System.getProperty("user.home"), "Documents/Figurenoter")
