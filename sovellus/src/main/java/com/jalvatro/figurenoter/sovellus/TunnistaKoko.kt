/*
 * Page images are read once in a background task, and two more tasks wait for them to extract
 * verses and image texts, while the service recognition runs on the calling coroutine at the same
 * time.
 */
package com.jalvatro.figurenoter.sovellus

import com.jalvatro.figurenoter.tuonti.Nuottikuva
import com.jalvatro.figurenoter.tuonti.Säkeistöt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.async
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext

/**
 * Tunnistaa kuvan ja hakee samalla rinnakkain sen säkeistöt ja kuvan tekstit.
 *
 * Jos tunnistuksen täydentäminen tai säkeistöjen haku epäonnistuu tai peruuntuu,
 * palvelun tunnistustyö poistetaan ennen kuin virhe jatkuu eteenpäin.
 */
internal suspend fun CoroutineScope.tunnistaKoko(
    tiedosto: Kuvatiedosto,
    palvelu: Nuottikuva,
    vaihe: (Nuottikuva.Vaihe) -> Unit,
): Pair<Nuottikuva.Tunnistus, List<Säkeistöt.Säkeistö>> {
    val sivut = async { runInterruptible { kuvasivut(tiedosto) } }
    val säkeistöt = async {
        val sivukuvat = sivut.await()
        runInterruptible { Nuottikuva.lisäsäkeistöt(sivukuvat, tekstintunnistin) }
    }
    val kuvanTekstitTulos = async {
        val sivukuvat = sivut.await()
        runInterruptible { Nuottikuva.kuvanTekstit(sivukuvat, tekstintunnistin) }
    }
    // This call sits outside the try, so if recognition itself fails there is no job to remove.
    val tunnistus = runInterruptible { palvelu.tunnista(tiedosto.tavut, tiedosto.mimeTyyppi, nimi(tiedosto), vaihe) }
    try {
        val kappale = Nuottikuva.täydennä(tunnistus.kappale, kuvanTekstitTulos.await())
        val täydennetty = tunnistus.copy(kappale = kappale)
        val löydetyt = säkeistöt.await()
        // A cancellation arriving after both awaits throws here and reaches the catch, so the job
        // is still removed.
        ensureActive()
        return täydennetty to löydetyt
    } catch (virhe: Throwable) {
        // NonCancellable lets this suspending removal finish even when the coroutine is already
        // cancelled.
        withContext(NonCancellable) { palvelu.poista(tunnistus.työ) }
        throw virhe
    }
}
