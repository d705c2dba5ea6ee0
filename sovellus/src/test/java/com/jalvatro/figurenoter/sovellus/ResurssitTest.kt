/*
 * Reads generated resources: one string key in two locales with an argument, and a bundled example
 * song parsed from its bytes.
 */
package com.jalvatro.figurenoter.sovellus

import java.util.Locale
import com.jalvatro.figurenoter.ydin.Kuvionuottitiedosto
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking
import lanrotix.sovellus.generated.resources.Res
import lanrotix.sovellus.generated.resources.about_version
import org.jetbrains.compose.resources.getString
import org.junit.Test

/** The generated string resources: the same key read in English and in Finnish, with its argument. */
class ResurssitTest {
    @Test
    fun merkkijonoKielenMukaan() = runBlocking {
        // The default locale is JVM-wide, so it is saved here and restored in finally for the
        // other tests.
        val oletus = Locale.getDefault()
        try {
            Locale.setDefault(Locale.ENGLISH)
            assertEquals("Version 1.2", getString(Res.string.about_version, "1.2"))
            Locale.setDefault(Locale.forLanguageTag("fi"))
            assertEquals("Versio 1.2", getString(Res.string.about_version, "1.2"))
        } finally {
            Locale.setDefault(oletus)
        }
    }

    @Test
    fun esimerkkikappaleLuetaan() = runBlocking {
        // The example is read by its resource path and must parse to a song with eight bars.
        val kappale = Kuvionuottitiedosto.lue(Res.readBytes("files/esimerkit/elefanttimarssi.figurenotes")).kappale
        assertEquals("Elefanttimarssi", kappale.nimi)
        assertEquals(8, kappale.tahdit.size)
    }
}
