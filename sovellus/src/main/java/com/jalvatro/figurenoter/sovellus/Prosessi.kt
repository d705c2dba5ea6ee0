package com.jalvatro.figurenoter.sovellus

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/**
 * Waits up to [sekunnit] for the process to end and returns its stdout, or null when time runs
 * out; the caller then ends the process. Stdout is read on its own thread while waiting, so the
 * process cannot stall on a full output pipe and the time limit covers the whole run.
 */
internal fun Process.tulosteAikarajassa(sekunnit: Long): String? {
	var tuloste = ""
	val lukija = thread(isDaemon = true) {
		tuloste = try { inputStream.bufferedReader().use { it.readText() } } catch (e: IOException) { "" }
	}
	if (!waitFor(sekunnit, TimeUnit.SECONDS)) return null
	lukija.join()
	return tuloste
}
