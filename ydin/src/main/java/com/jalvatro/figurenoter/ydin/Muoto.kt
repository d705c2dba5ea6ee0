package com.jalvatro.figurenoter.ydin

import kotlinx.serialization.Serializable

/** Figuurinuotin viiden oktaavialueen symbolimuodot. */
@Serializable
enum class Muoto { risti, neliö, ympyrä, kolmio, vinoneliö }
