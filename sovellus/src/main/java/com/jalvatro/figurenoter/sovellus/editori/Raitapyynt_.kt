/*
 * A track menu request, rename or delete, each carrying its track index.
 */
package com.jalvatro.figurenoter.sovellus.editori

/**
 * Raitavalikosta pyydetty toimenpide kohderaitoineen.
 */
sealed interface Raitapyyntö {
    val raita: Int
    data class nimeä(override val raita: Int) : Raitapyyntö
    data class poista(override val raita: Int) : Raitapyyntö
}
