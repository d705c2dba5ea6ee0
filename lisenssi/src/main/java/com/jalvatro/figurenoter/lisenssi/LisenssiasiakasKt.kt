@file:JvmName("LisenssiasiakasKt")

package com.jalvatro.figurenoter.lisenssi

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** Palauttaa kentän merkkijonoarvon tai null, jos kenttä puuttuu tai ei ole merkkijono. */
internal fun teksti(json: JsonObject, avain: String): String? {
    // JSON null and numbers are primitives too, but isString rejects them.
    val arvo = (json[avain] as? JsonPrimitive) ?: return null
    return if (arvo.isString) arvo.content else null
}
