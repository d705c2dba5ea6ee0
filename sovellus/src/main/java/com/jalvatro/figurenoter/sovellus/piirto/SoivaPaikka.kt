package com.jalvatro.figurenoter.sovellus.piirto

/** Soiva paikka partituurissa: mikä tahti + mikä indeksi siinä tahdissa. */
data class SoivaPaikka(val tahti: Int, val indeksi: Int)
