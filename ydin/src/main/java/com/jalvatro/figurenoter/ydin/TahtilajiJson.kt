package com.jalvatro.figurenoter.ydin

import kotlinx.serialization.Serializable

/** Tahtilaji JSON-muodossa: kompakti objekti, esim. `{ "osoittaja": 3, "nimittäjä": 4 }`. */
@Serializable
internal data class TahtilajiJson(val osoittaja: Int, val nimittäjä: Int)
