/*
 * Names the drum kit pieces and gives each one a display name, the staff pitch its hits are
 * written at, and a General MIDI percussion key. sävel turns a length into a Sävel at that pitch,
 * so drum hits become ordinary notes. gmSävelestä maps GM keys back to drums, folds several keys
 * onto one drum, and returns null for any other key.
 */
package com.jalvatro.figurenoter.ydin

/** Rumpusetin rummut ja symbaalit. */
enum class Rumpu {
    hihat, virveli, bassorumpu, crash, ride, korkeaTomi, keskitomi, lattiatomi;

    val nimi: String
        get() = when (this) {
            hihat -> "Hi-hat"
            virveli -> "Virveli"
            bassorumpu -> "Bassorumpu"
            crash -> "Crash"
            ride -> "Ride"
            korkeaTomi -> "Korkea tomi"
            keskitomi -> "Keskitomi"
            lattiatomi -> "Lattiatomi"
        }

    /**
     * All pitches are distinct, so Rumpu(korkeus.midi) maps each drum back to itself.
     */
    val korkeus: Korkeus
        get() = when (this) {
            hihat -> Korkeus(Sävelnimi.f, Oktaavi.iso)
            virveli -> Korkeus(Sävelnimi.c, Oktaavi.yksiviivainen)
            // This pitch lies below the yksiviivainen octave, which matches Rumpu(sävel): that
            // function sends unknown pitches of class 7 or 8 below that octave to bassorumpu.
            bassorumpu -> Korkeus(Sävelnimi.g, Oktaavi.pieni)
            crash -> Korkeus(Sävelnimi.d, Oktaavi.iso)
            ride -> Korkeus(Sävelnimi.a, Oktaavi.iso)
            korkeaTomi -> Korkeus(Sävelnimi.e, Oktaavi.yksiviivainen)
            keskitomi -> Korkeus(Sävelnimi.g, Oktaavi.yksiviivainen)
            lattiatomi -> Korkeus(Sävelnimi.h, Oktaavi.yksiviivainen)
        }

    /**
     * General MIDI percussion key numbers.
     */
    val gmSävel: Int
        get() = when (this) {
            // Every key listed here appears in gmSävelestä under the same drum, so
            // gmSävelestä(gmSävel) returns this drum again.
            hihat -> 42
            virveli -> 38
            bassorumpu -> 36
            crash -> 49
            ride -> 51
            korkeaTomi -> 50
            keskitomi -> 47
            lattiatomi -> 43
        }

    /** Rummun lyönti halutussa pituudessa. */
    fun sävel(pituus: Pituus): Sävel = Sävel(korkeus.sävelnimi, korkeus.oktaavi, kesto = pituus.kesto, pisteellinen = pituus.pisteellinen)

    companion object {
        /** GM-rumpusävelestä lähin rumpu; null, jos säveltä ei tunneta. */
        fun gmSävelestä(gmSävel: Int): Rumpu? = when (gmSävel) {
            35, 36 -> bassorumpu
            37, 38, 39, 40 -> virveli
            43, 41 -> lattiatomi
            42, 44, 46 -> hihat
            47, 45 -> keskitomi
            50, 48 -> korkeaTomi
            49, 52, 55, 57 -> crash
            51, 53, 59 -> ride
            else -> null
        }
    }
}
