package com.jalvatro.figurenoter.soitin.esitys

/**
 * Mitä karaoke odottaa soittajalta: melodiaa, sointuja vai molempia.
 */
enum class Odotettava {
    /**
     * Declaration order sets the ordinal values, so reordering changes them.
     */
    melodia,
    soinnut,
    molemmat,
}
