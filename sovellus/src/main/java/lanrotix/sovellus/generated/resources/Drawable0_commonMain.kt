/*
 * Declares drawable resources as extension properties on Res.drawable. Each one is built lazily on
 * first access and then reused. Every resource holds a single ResourceItem with an empty qualifier
 * set, pointing to a PNG file under the MD prefix. Because MD already ends with a slash, each item
 * path is MD followed by "drawable/<name>.png". No method is called here; callers only read these
 * properties.
 */
@file:OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)

package lanrotix.sovellus.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.ResourceItem

/** Ends with a slash, so item paths append "drawable/..." directly. */
private const val MD: String = "composeResources/lanrotix.sovellus.generated.resources/"

/**
 * The id joins the "drawable:" prefix with the property name, and the item's file name matches
 * that name too.
 */
internal val Res.drawable.ic_equal_bars: DrawableResource by lazy {
      DrawableResource(id = "drawable:ic_equal_bars", items = setOf(
          ResourceItem(setOf(), "${MD}drawable/ic_equal_bars.png", -1, -1),
      ))
    }

internal val Res.drawable.ic_lyrics: DrawableResource by lazy {
      DrawableResource(id = "drawable:ic_lyrics", items = setOf(
          ResourceItem(setOf(), "${MD}drawable/ic_lyrics.png", -1, -1),
      ))
    }

internal val Res.drawable.ic_menu_save: DrawableResource by lazy {
      DrawableResource(id = "drawable:ic_menu_save", items = setOf(
          ResourceItem(setOf(), "${MD}drawable/ic_menu_save.png", -1, -1),
      ))
    }

internal val Res.drawable.ic_print: DrawableResource by lazy {
      DrawableResource(id = "drawable:ic_print", items = setOf(
          ResourceItem(setOf(), "${MD}drawable/ic_print.png", -1, -1),
      ))
    }

internal val Res.drawable.ic_step_images: DrawableResource by lazy {
      DrawableResource(id = "drawable:ic_step_images", items = setOf(
          ResourceItem(setOf(), "${MD}drawable/ic_step_images.png", -1, -1),
      ))
    }
