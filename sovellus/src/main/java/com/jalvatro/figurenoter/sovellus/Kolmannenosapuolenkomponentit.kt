/*
 * Keeps a fixed, ordered catalogue of third-party components, each with its author line, license,
 * web address, the platforms it ships on, optional paths to extra notice files and a flag for
 * components the user must be able to replace. Entries that leave out alustat get the Komponentti
 * default of every Alustalaji entry, so they count as shared by all platforms. alustalle filters
 * kaikki by platform membership and keeps the list order. For example, the 8 shared entries plus
 * the 5 Android-only entries give 13 results for Alustalaji.android, and the same 8 plus the 21
 * desktop-only entries give 29 results for Alustalaji.työpöytä.
 */
package com.jalvatro.figurenoter.sovellus

/**
 * Luettelo sovelluksen kolmannen osapuolen komponenteista lisenssitietoineen.
 */
object Kolmannenosapuolenkomponentit {

    /**
     * Holds only Alustalaji.android and is reused as alustat by every Android-only entry, so
     * alustalle returns those entries for the Android platform alone. Object properties are
     * initialized in declaration order, so this set must stay above kaikki to exist when the list
     * is built.
     */
    private val android: Set<Alustalaji> = setOf(Alustalaji.android)

    /**
     * Holds only Alustalaji.työpöytä, the desktop counterpart of android, and is passed as alustat
     * to every desktop-only entry. This includes the four entries marked vaihdettava and the ones
     * that carry ilmoitukset paths. Like android, it must be declared before kaikki so that it is
     * already set when the list is built.
     */
    private val työpöytä: Set<Alustalaji> = setOf(Alustalaji.työpöytä)

    /** Kaikkien alustojen komponentit. */
    val kaikki: List<Komponentti> = listOf(
        Komponentti(
            nimi = "Noto Serif",
            tekijä = "Copyright 2022 The Noto Project Authors",
            lisenssi = Avoinlisenssi.ofl11,
            osoite = "https://github.com/notofonts/latin-greek-cyrillic",
        ),
        Komponentti(
            nimi = "Kotlin Standard Library",
            tekijä = "Copyright JetBrains s.r.o. and Kotlin Programming Language contributors",
            lisenssi = Avoinlisenssi.apache20,
            osoite = "https://github.com/JetBrains/kotlin",
        ),
        Komponentti(
            nimi = "kotlinx.coroutines",
            tekijä = "Copyright JetBrains s.r.o. and contributors",
            lisenssi = Avoinlisenssi.apache20,
            osoite = "https://github.com/Kotlin/kotlinx.coroutines",
        ),
        Komponentti(
            nimi = "kotlinx.serialization",
            tekijä = "Copyright JetBrains s.r.o. and contributors",
            lisenssi = Avoinlisenssi.apache20,
            osoite = "https://github.com/Kotlin/kotlinx.serialization",
        ),
        Komponentti(
            nimi = "Compose Multiplatform",
            tekijä = "Copyright JetBrains s.r.o. and contributors",
            lisenssi = Avoinlisenssi.apache20,
            osoite = "https://github.com/JetBrains/compose-multiplatform",
        ),
        Komponentti(
            nimi = "Jetpack Compose, Material 3 and Material Icons",
            tekijä = "Copyright The Android Open Source Project",
            lisenssi = Avoinlisenssi.apache20,
            osoite = "https://developer.android.com/jetpack/androidx/releases/compose",
        ),
        Komponentti(
            nimi = "AndroidX (Activity, Core, Lifecycle, SavedState, Collection and others)",
            tekijä = "Copyright The Android Open Source Project",
            lisenssi = Avoinlisenssi.apache20,
            osoite = "https://github.com/androidx/androidx",
        ),
        Komponentti(
            nimi = "JetBrains Java Annotations, JSpecify",
            tekijä = "Copyright JetBrains s.r.o.; Copyright The JSpecify Authors",
            lisenssi = Avoinlisenssi.apache20,
            osoite = "https://jspecify.dev",
        ),
        // Vain Android-alustalla mukana olevat komponentit.
        Komponentti(
            nimi = "ML Kit Text Recognition",
            tekijä = "Copyright Google LLC",
            lisenssi = Avoinlisenssi.mlKitEhdot,
            osoite = "https://developers.google.com/ml-kit/vision/text-recognition/v2/android",
            alustat = android,
        ),
        Komponentti(
            nimi = "ML Kit Document Scanner (Google Play services)",
            tekijä = "Copyright Google LLC",
            lisenssi = Avoinlisenssi.androidSdkEhdot,
            osoite = "https://developers.google.com/ml-kit/vision/doc-scanner",
            alustat = android,
        ),
        Komponentti(
            nimi = "Google Play services (base, basement, tasks)",
            tekijä = "Copyright Google LLC",
            lisenssi = Avoinlisenssi.androidSdkEhdot,
            osoite = "https://developers.google.com/android/guides/overview",
            alustat = android,
        ),
        Komponentti(
            nimi = "Firebase Components, Google Data Transport, Guava ListenableFuture, javax.inject",
            tekijä = "Copyright Google LLC; Copyright The JSR-330 Expert Group",
            lisenssi = Avoinlisenssi.apache20,
            osoite = "https://github.com/firebase/firebase-android-sdk",
            alustat = android,
        ),
        Komponentti(
            nimi = "Bouncy Castle (bcprov)",
            tekijä = "Copyright (c) 2000-2023 The Legion of the Bouncy Castle Inc.",
            lisenssi = Avoinlisenssi.bouncyCastle,
            osoite = "https://www.bouncycastle.org",
            alustat = android,
        ),
        // Vain työpöytäalustalla mukana olevat komponentit.
        Komponentti(
            nimi = "Skiko",
            tekijä = "Copyright JetBrains s.r.o.",
            lisenssi = Avoinlisenssi.apache20,
            osoite = "https://github.com/JetBrains/skiko",
            alustat = työpöytä,
        ),
        Komponentti(
            nimi = "Skia",
            tekijä = "Copyright 2011 Google Inc.",
            lisenssi = Avoinlisenssi.bsd3,
            osoite = "https://skia.org",
            alustat = työpöytä,
        ),
        Komponentti(
            nimi = "HarfBuzz",
            tekijä = "Copyright Google, Inc.; Red Hat, Inc.; Behdad Esfahbod and other HarfBuzz contributors",
            lisenssi = Avoinlisenssi.harfbuzz,
            osoite = "https://harfbuzz.github.io",
            alustat = työpöytä,
        ),
        Komponentti(
            nimi = "ICU (International Components for Unicode)",
            tekijä = "Copyright © 2016-2023 Unicode, Inc.",
            lisenssi = Avoinlisenssi.unicode3,
            osoite = "https://icu.unicode.org",
            alustat = työpöytä,
        ),
        Komponentti(
            nimi = "libpng",
            tekijä = "Copyright (c) 1995-2026 The PNG Reference Library Authors",
            lisenssi = Avoinlisenssi.libpng,
            osoite = "https://www.libpng.org/pub/png/libpng.html",
            alustat = työpöytä,
        ),
        Komponentti(
            nimi = "libjpeg-turbo",
            tekijä = "Copyright D. R. Commander and others. " +
                "This software is based in part on the work of the Independent JPEG Group.",
            lisenssi = Avoinlisenssi.libjpegTurbo,
            osoite = "https://libjpeg-turbo.org",
            alustat = työpöytä,
            ilmoitukset = listOf("files/lisenssit/libjpeg-turbo-readme-ijg.txt"),
        ),
        Komponentti(
            nimi = "libwebp",
            tekijä = "Copyright (c) 2010, Google Inc.",
            lisenssi = Avoinlisenssi.libwebp,
            osoite = "https://chromium.googlesource.com/webm/libwebp",
            alustat = työpöytä,
            ilmoitukset = listOf("files/lisenssit/libwebp-patents.txt"),
        ),
        Komponentti(
            nimi = "zlib",
            tekijä = "Copyright (C) 1995-2022 Jean-loup Gailly and Mark Adler",
            lisenssi = Avoinlisenssi.zlib,
            osoite = "https://zlib.net",
            alustat = työpöytä,
        ),
        Komponentti(
            nimi = "Expat",
            tekijä = "Copyright (c) 1998-2000 Thai Open Source Software Center Ltd and Clark Cooper; " +
                "Copyright (c) 2001-2025 Expat maintainers",
            lisenssi = Avoinlisenssi.expat,
            osoite = "https://libexpat.github.io",
            alustat = työpöytä,
        ),
        Komponentti(
            nimi = "Wuffs (GIF decoder)",
            tekijä = "Copyright The Wuffs Authors",
            lisenssi = Avoinlisenssi.apache20,
            osoite = "https://github.com/google/wuffs",
            alustat = työpöytä,
        ),
        Komponentti(
            nimi = "D3D12 Memory Allocator",
            tekijä = "Copyright (c) 2019-2020 Advanced Micro Devices, Inc.",
            lisenssi = Avoinlisenssi.d3d12Allocator,
            osoite = "https://gpuopen.com/d3d12-memory-allocator/",
            alustat = työpöytä,
        ),
        Komponentti(
            nimi = "JetBrains Runtime API",
            tekijä = "Copyright JetBrains s.r.o.",
            lisenssi = Avoinlisenssi.apache20,
            osoite = "https://github.com/JetBrains/JetBrainsRuntimeApi",
            alustat = työpöytä,
        ),
        Komponentti(
            nimi = "kotlinx-datetime, kotlinx-atomicfu",
            tekijä = "Copyright JetBrains s.r.o. and contributors",
            lisenssi = Avoinlisenssi.apache20,
            osoite = "https://github.com/Kotlin/kotlinx-datetime",
            alustat = työpöytä,
        ),
        Komponentti(
            nimi = "OpenJDK runtime (Eclipse Temurin)",
            tekijä = "Copyright Oracle and/or its affiliates and others",
            lisenssi = Avoinlisenssi.gpl2Classpath,
            osoite = "https://adoptium.net",
            alustat = työpöytä,
        ),
        Komponentti(
            nimi = "Apache PDFBox, FontBox",
            tekijä = "Copyright 2002-2025 The Apache Software Foundation",
            lisenssi = Avoinlisenssi.pdfbox,
            osoite = "https://pdfbox.apache.org",
            alustat = työpöytä,
            ilmoitukset = listOf("files/lisenssit/pdfbox-notice.txt"),
        ),
        Komponentti(
            nimi = "Apache Commons Logging",
            tekijä = "Copyright 2003-2014 The Apache Software Foundation",
            lisenssi = Avoinlisenssi.apache20,
            osoite = "https://commons.apache.org/proper/commons-logging/",
            alustat = työpöytä,
            ilmoitukset = listOf("files/lisenssit/commons-logging-notice.txt"),
        ),
        Komponentti(
            nimi = "JAAD (AAC decoder)",
            tekijä = "Copyright in-somnia (JAAD); Karstian Lee (Java Sound packaging)",
            lisenssi = Avoinlisenssi.apache20,
            osoite = "https://github.com/Tianscar/jaadec",
            alustat = työpöytä,
        ),
        // LGPL-2.1-kirjastot, jotka merkitään vaihdettaviksi.
        Komponentti(
            nimi = "MP3SPI",
            tekijä = "Copyright JavaZOOM; Ethan McCue (packaging)",
            lisenssi = Avoinlisenssi.lgpl21,
            osoite = "https://github.com/bowbahdoe/java-audio-stack",
            alustat = työpöytä,
            vaihdettava = true,
        ),
        Komponentti(
            nimi = "JLayer (MP3 decoder)",
            tekijä = "Copyright JavaZOOM; Ethan McCue (packaging)",
            lisenssi = Avoinlisenssi.lgpl21,
            osoite = "https://github.com/bowbahdoe/java-audio-stack",
            alustat = työpöytä,
            vaihdettava = true,
        ),
        Komponentti(
            nimi = "Tritonus Share",
            tekijä = "Copyright Tritonus project (Matthias Pfisterer, Florian Bomers); Ethan McCue (packaging)",
            lisenssi = Avoinlisenssi.lgpl21,
            osoite = "https://github.com/bowbahdoe/java-audio-stack",
            alustat = työpöytä,
            vaihdettava = true,
        ),
        Komponentti(
            nimi = "jFLAC",
            tekijä = "Copyright David R Robison (KC7BFI) and jFLAC contributors",
            lisenssi = Avoinlisenssi.lgpl21,
            osoite = "https://sourceforge.net/projects/jflac/",
            alustat = työpöytä,
            vaihdettava = true,
        ),
    )

    /** Ne komponentit, jotka ovat mukana annetulla alustalla. */
    fun alustalle(alusta: Alustalaji): List<Komponentti> =
        kaikki.filter { alusta in it.alustat }
}
