/*
 * Names which part of an accompaniment is played; only basso expects a stage, pohjasävel.
 */
package com.jalvatro.figurenoter.ydin

/** Säestyksen soitettava osa. */
enum class Säestysosa {
    kokonainen,
    basso,
    oikea,
    molemmat;

    val odotettuVaihe: Säestysvaihe?
        get() = if (this == Säestysosa.basso) Säestysvaihe.pohjasävel else null
}
