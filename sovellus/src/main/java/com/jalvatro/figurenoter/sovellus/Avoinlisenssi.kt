/*
 * Lists bundled third-party licenses as enum constants. Each constant pairs a display name, an
 * optional resource path to the license text and a web address. Entries with a null path are
 * reachable only through their address.
 */
package com.jalvatro.figurenoter.sovellus

/**
 * Sovellukseen sisältyvien kolmansien osapuolten ohjelmistojen lisenssit: nimi,
 * lisenssitekstin resurssipolku ja osoite, josta lisenssin voi lukea.
 */
enum class Avoinlisenssi(
    val nimi: String,
    /** Sovellusresurssin polku lisenssitekstiin, tai null, kun lisenssiä ei jaella mukana. */
    val tiedosto: String?,
    val osoite: String
) {
    /**
     * Resource paths sit under files/lisenssit. Every constant except the last two names one file
     * there.
     */
    apache20(
        nimi = "Apache License 2.0",
        tiedosto = "files/lisenssit/apache-2.0.txt",
        osoite = "https://www.apache.org/licenses/LICENSE-2.0"
    ),
    lgpl21(
        nimi = "GNU Lesser General Public License 2.1",
        tiedosto = "files/lisenssit/lgpl-2.1.txt",
        osoite = "https://www.gnu.org/licenses/old-licenses/lgpl-2.1.html"
    ),
    ofl11(
        nimi = "SIL Open Font License 1.1",
        tiedosto = "files/lisenssit/noto-serif-ofl-1.1.txt",
        osoite = "https://openfontlicense.org"
    ),
    bsd3(
        nimi = "BSD 3-Clause License",
        tiedosto = "files/lisenssit/skia-bsd-3-clause.txt",
        osoite = "https://skia.org/docs/dev/contrib/"
    ),
    gpl2Classpath(
        nimi = "GNU General Public License 2.0 with the Classpath Exception",
        tiedosto = "files/lisenssit/openjdk-gpl-2.0-classpath-exception.txt",
        osoite = "https://openjdk.org/legal/gplv2+ce.html"
    ),
    /**
     * pdfbox shares apache20's address but has its own text file, so the two stay separate
     * constants that point to the same link.
     */
    pdfbox(
        nimi = "Apache License 2.0 (Apache PDFBox)",
        tiedosto = "files/lisenssit/pdfbox-license.txt",
        osoite = "https://www.apache.org/licenses/LICENSE-2.0"
    ),
    /**
     * Where the license type alone would repeat another entry, nimi adds the component in
     * parentheses, as with these MIT entries and libwebp.
     */
    harfbuzz(
        nimi = "MIT License (\"Old MIT\", HarfBuzz)",
        tiedosto = "files/lisenssit/harfbuzz-copying.txt",
        osoite = "https://github.com/harfbuzz/harfbuzz/blob/main/COPYING"
    ),
    unicode3(
        nimi = "Unicode License v3 (ICU)",
        tiedosto = "files/lisenssit/icu-license.txt",
        osoite = "https://github.com/unicode-org/icu/blob/main/LICENSE"
    ),
    libpng(
        nimi = "PNG Reference Library License version 2",
        tiedosto = "files/lisenssit/libpng-license.txt",
        osoite = "https://github.com/pnggroup/libpng/blob/libpng16/LICENSE"
    ),
    /**
     * This is a Markdown file, the only resource path here that does not end in .txt.
     */
    libjpegTurbo(
        nimi = "IJG License and BSD 3-Clause License (libjpeg-turbo)",
        tiedosto = "files/lisenssit/libjpeg-turbo-license.md",
        osoite = "https://github.com/libjpeg-turbo/libjpeg-turbo/blob/main/LICENSE.md"
    ),
    libwebp(
        nimi = "BSD 3-Clause License (libwebp)",
        tiedosto = "files/lisenssit/libwebp-copying.txt",
        osoite = "https://chromium.googlesource.com/webm/libwebp/+/HEAD/COPYING"
    ),
    zlib(
        nimi = "zlib License",
        tiedosto = "files/lisenssit/zlib-license.txt",
        osoite = "https://zlib.net/zlib_license.html"
    ),
    expat(
        nimi = "MIT License (Expat)",
        tiedosto = "files/lisenssit/expat-copying.txt",
        osoite = "https://github.com/libexpat/libexpat/blob/master/expat/COPYING"
    ),
    d3d12Allocator(
        nimi = "MIT License (D3D12 Memory Allocator)",
        tiedosto = "files/lisenssit/d3d12-memory-allocator-license.txt",
        osoite = "https://github.com/GPUOpen-LibrariesAndSDKs/D3D12MemoryAllocator/blob/master/LICENSE.txt"
    ),
    bouncyCastle(
        nimi = "MIT License (Bouncy Castle)",
        tiedosto = "files/lisenssit/bouncycastle-license.txt",
        osoite = "https://www.bouncycastle.org/about/license/"
    ),
    /**
     * With tiedosto null there is no bundled text, so the address is the only way to reach these
     * terms. Any reader of tiedosto has to handle null.
     */
    mlKitEhdot(
        nimi = "ML Kit Terms of Service",
        tiedosto = null,
        osoite = "https://developers.google.com/ml-kit/terms"
    ),
    androidSdkEhdot(
        nimi = "Android Software Development Kit License",
        tiedosto = null,
        osoite = "https://developer.android.com/studio/terms"
    ),
}
