package com.jalvatro.figurenoter.sovellus

import kotlin.time.Duration.Companion.seconds
import kotlin.time.TimeSource

/**
 * Säilyttää aloitusnäkymästä pyydetyn sointulappupyynnön.
 */
object Aloitustoiminto {

    /**
     * Null means there is no pending request.
     */
    private var sointulappuPyydetty: TimeSource.Monotonic.ValueTimeMark? = null

    /**
     * Merkitsee, että sointulappu pyydettiin kuvasta.
     */
    fun pyydäSointulappuKuvasta() {
        sointulappuPyydetty = TimeSource.Monotonic.markNow()
    }
    
    /**
     * Oliko sointulappu pyydetty kuvasta voimassaoloajan sisällä?
     * Samalla pyyntötieto nollataan.
     */
    fun otaSointulappuKuvasta(): Boolean =
        sointulappuPyydetty?.let {
            // Reading clears the request, so a second call returns false even within the time
            // limit.
            sointulappuPyydetty = null
            // For example, a request marked 10 s ago gives true and one marked 31 s ago gives
            // false.
            it.elapsedNow() < voimassa
        } ?: false

    private val voimassa = 30.seconds
    
}
