/*
 * Maps each Oktaavi range to its own Muoto symbol shape, so the five ranges use five distinct
 * shapes.
 */
package com.jalvatro.figurenoter.ydin

/** Kutakin oktaavialuetta vastaava symbolimuoto. */
val Oktaavi.muoto: Muoto
    get() = when (this) {
        Oktaavi.iso -> Muoto.risti
        Oktaavi.pieni -> Muoto.neliö
        Oktaavi.yksiviivainen -> Muoto.ympyrä
        Oktaavi.kaksiviivainen -> Muoto.kolmio
        Oktaavi.kolmiviivainen -> Muoto.vinoneliö
    }
