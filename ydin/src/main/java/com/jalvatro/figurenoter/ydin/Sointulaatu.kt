package com.jalvatro.figurenoter.ydin

import kotlinx.serialization.Serializable

/** Sointujen peruslaadut. */
@Serializable
enum class Sointulaatu { duuri, molli, seiska, molliSeiska, muu }
