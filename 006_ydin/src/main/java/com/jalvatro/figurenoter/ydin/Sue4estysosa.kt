package com.jalvatro.figurenoter.ydin

/** Säestyksen soitettava osa. */
enum class Sue4estysosa {
    kokonainen,
    basso,
    oikea,
    molemmat;

    /**
     * Only basso fixes a stage; other parts give null.
     */
    val odotettuVaihe: Sue4estysvaihe?
        get() = if (this == Sue4estysosa.basso) Sue4estysvaihe.pohjasävel else null
}
