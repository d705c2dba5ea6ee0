package com.jalvatro.figurenoter.ydin

/** Väli, jolla on sama tukihahmo eli kirjainlukumäärä, mutta äänenkorkeusluokkien etäisyys vaihtelee esim. pieni- ja suuriterssi. */
data class Väli(
    val kirjaimia: Int,
    /** montako puolisävelaskelta välin määrittelevien äänenkorkeusluokkien [nimien][Sävelnimi] välillä on */
    val puolisävelet: Int
) {
    /**
     * Replaces the data-class default so the text reads "Väli" instead of the class name; equality
     * still uses both fields.
     */
    override fun toString(): String = "Väli(kirjaimia=$kirjaimia, puolisävelet=$puolisävelet)"

    companion object {
        internal val suuriTerssi = Väli(2, 4)
        internal val pieniTerssi = Väli(2, 3)
        internal val sekunti = Väli(1, 2)
        internal val kvartti = Väli(3, 5)
        internal val kvintti = Väli(4, 7)
        internal val vähennettyKvintti = Väli(4, 6)
        internal val ylinouseva = Väli(4, 8) // noin kvintin puolisävelaskelia, kuitenkin uusi kirjain
        internal val seksti = Väli(5, 9)
        internal val pieniSeptimi = Väli(6, 10)
        internal val suuriSeptimi = Väli(6, 11)
        /**
         * Same 9 semitones as seksti but one more letter, so the two are unequal values.
         */
        internal val vähennettySeptimi = Väli(6, 9)
        /** sekunti oktaavia ylempänä */
        internal val noona = Väli(1, 14)
    }
}
