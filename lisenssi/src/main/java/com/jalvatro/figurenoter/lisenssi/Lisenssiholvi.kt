/*
 * Reads and saves the stored licence, which may be null.
 */
package com.jalvatro.figurenoter.lisenssi

/** Tallennetun lisenssin säilytyspaikka. */
interface Lisenssiholvi {
    fun lue(): TallennettuLisenssi?
    fun tallenna(lisenssi: TallennettuLisenssi?)
}
