package com.jalvatro.figurenoter.soitin.esitys

/** Odotusportin arvioinnin ankaruus. */
enum class Vaatimustaso {
    helppo,

    tarkka,
}
