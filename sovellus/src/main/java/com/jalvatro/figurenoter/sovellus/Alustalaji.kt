package com.jalvatro.figurenoter.sovellus

/**
 * Alustalajit: Android ja työpöytä.
 */
enum class Alustalaji {
    /**
     * Constant names are lowercase; name and valueOf use these exact spellings.
     */
    android,
    työpöytä
}
