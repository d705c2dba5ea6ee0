/*
 * Lists seven note names as a serializable enum with a fixed serial name.
 */
package com.jalvatro.figurenoter.ydin

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.jalvatro.figurenoter.ydin.Sävelnimi")
enum class Sävelnimi { c, d, e, f, g, a, h }
