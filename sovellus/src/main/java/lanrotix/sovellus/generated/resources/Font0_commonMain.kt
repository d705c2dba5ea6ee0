/*
 * Declares three font resources and a collector that puts them by short name into a
 * caller-supplied map, which is how the font table gets its entries. Each font is a lazily created
 * FontResource with a single item that has no qualifiers and points to one .ttf file under the MD
 * prefix.
 */
@file:OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)

package lanrotix.sovellus.generated.resources

import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceContentHash
import org.jetbrains.compose.resources.ResourceItem

/**
 * Ends with a slash, so each path below is just the prefix plus font/name.ttf. Being private, it
 * is separate from the same-named constant in Res.kt.
 */
private const val MD: String = "composeResources/lanrotix.sovellus.generated.resources/"

@ResourceContentHash(991623701)
internal val Res.font.notoserif_bold: FontResource by lazy {
      FontResource(id = "font:notoserif_bold", items = setOf(
          ResourceItem(setOf(), "${MD}font/notoserif_bold.ttf", -1, -1),
      ))
    }

@ResourceContentHash(-1607114378)
internal val Res.font.notoserif_italic: FontResource by lazy {
      FontResource(id = "font:notoserif_italic", items = setOf(
          ResourceItem(setOf(), "${MD}font/notoserif_italic.ttf", -1, -1),
      ))
    }

@ResourceContentHash(-170989454)
internal val Res.font.notoserif_regular: FontResource by lazy {
      FontResource(id = "font:notoserif_regular", items = setOf(
          ResourceItem(setOf(), "${MD}font/notoserif_regular.ttf", -1, -1),
      ))
    }

@InternalResourceApi
internal fun _collectCommonMainFont0Resources(map: MutableMap<String, FontResource>) {
  map.put("notoserif_bold", Res.font.notoserif_bold)
  map.put("notoserif_italic", Res.font.notoserif_italic)
  map.put("notoserif_regular", Res.font.notoserif_regular)
}
