/*
 * Builds lookup tables from resource name to resource, one per resource kind, each built lazily on
 * first read and then cached. The string and font tables are filled by passing one mutable map
 * through collector functions, each adding its own entries. The drawable, string-array and plural
 * tables start empty and nothing adds to them. Each table is created as a mutable map but exposed
 * only through the read-only Map type.
 */
package lanrotix.sovellus.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringArrayResource
import org.jetbrains.compose.resources.StringResource

@kotlin.OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
internal val Res.allDrawableResources: Map<String, DrawableResource> by lazy { 
    mutableMapOf<String, DrawableResource>(
    )
}

@kotlin.OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
internal val Res.allStringResources: Map<String, StringResource> by lazy { 
    // The collectors run in this order, so if two add the same key, the later put replaces the
    // earlier entry.
    mutableMapOf<String, StringResource>().apply {
        _collectCommonMainString0Resources(this)
        _collectCommonMainString1Resources(this)
        _collectCommonMainString2Resources(this)
        _collectCommonMainString3Resources(this)
        _collectCommonMainString4Resources(this)
    }
}

@kotlin.OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
internal val Res.allStringArrayResources: Map<String, StringArrayResource> by lazy { 
    mutableMapOf<String, StringArrayResource>(
    )
}

@kotlin.OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
internal val Res.allPluralStringResources: Map<String, PluralStringResource> by lazy { 
    mutableMapOf<String, PluralStringResource>(
    )
}

@kotlin.OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
internal val Res.allFontResources: Map<String, FontResource> by lazy { 
    mutableMapOf<String, FontResource>().apply {
        _collectCommonMainFont0Resources(this)
    }
}
