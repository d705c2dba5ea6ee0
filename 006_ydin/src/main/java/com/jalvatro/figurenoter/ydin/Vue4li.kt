package com.jalvatro.figurenoter.ydin

/** Väli, jolla on sama tukihahmo eli kirjainlukumäärä, mutta äänenkorkeusluokkien etäisyys vaihtelee esim. pieni- ja suuriterssi. */
data class Vue4li(
    val kirjaimia: Int,
    /** montako puolisävelaskelta välin määrittelevien äänenkorkeusluokkien [nimien][Sue4velnimi] välillä on */
    val puolisävelet: Int
) {
    /**
     * Replaces the data-class default so the text reads "Väli" instead of the class name; equality
     * still uses both fields.
     */
    override fun toString(): String = "Väli(kirjaimia=$kirjaimia, puolisävelet=$puolisävelet)"

    companion object {
        internal val suuriTerssi = Vue4li(2, 4)
        internal val pieniTerssi = Vue4li(2, 3)
        internal val sekunti = Vue4li(1, 2)
        internal val kvartti = Vue4li(3, 5)
        internal val kvintti = Vue4li(4, 7)
        internal val vähennettyKvintti = Vue4li(4, 6)
        internal val ylinouseva = Vue4li(4, 8) // noin kvintin puolisävelaskelia, kuitenkin uusi kirjain
        internal val seksti = Vue4li(5, 9)
        internal val pieniSeptimi = Vue4li(6, 10)
        internal val suuriSeptimi = Vue4li(6, 11)
        /**
         * Same 9 semitones as seksti but one more letter, so the two are unequal values.
         */
        internal val vähennettySeptimi = Vue4li(6, 9)
        /** sekunti oktaavia ylempänä */
        internal val noona = Vue4li(1, 14)
    }
}
