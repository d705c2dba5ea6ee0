/*
 * Sealed exception hierarchy: seven singleton cases, plus liianPitkä carrying a Double sekuntia.
 */
package com.jalvatro.figurenoter.aani

sealed class Aanivirhe: Exception() {
    data object eiLuettavissa: Aanivirhe()
    /**
     * Being a data class, equality and hashing compare the sekuntia value.
     */
    data class liianPitkä(val sekuntia: Double): Aanivirhe()
    data object liianLyhyt: Aanivirhe()
    data object hiljainen: Aanivirhe()
    data object mikrofoniEstetty: Aanivirhe()
    data object mikrofoniaEiOle: Aanivirhe()
    data object eiSyötettä: Aanivirhe()
    data object peruttu: Aanivirhe()
}
