package com.jalvatro.figurenoter.sovellus

/** Mitä monta säkeistöä sisältävän kuvan sanoitusdatalla tehdään (ks. [Säkeistökysely.käytä]). */
internal enum class Säkeistövalinta { samoillaNuoteilla, tekstinä, vainEnsimmäinen }
