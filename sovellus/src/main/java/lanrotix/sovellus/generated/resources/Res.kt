/*
 * Reads raw resource bytes or a URI from a relative path, and holds the kind objects that the
 * resource extension properties are attached to.
 */
package lanrotix.sovellus.generated.resources

import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.getResourceUri
import org.jetbrains.compose.resources.readResourceBytes

public object Res {
  @OptIn(InternalResourceApi::class)
  public suspend fun readBytes(path: String): ByteArray =
      readResourceBytes("$MD/$path")

  @OptIn(InternalResourceApi::class)
  public fun getUri(path: String): String = getResourceUri("$MD/$path")

  public object drawable

  public object string

  public object array

  public object plurals

  public object font
}

/**
 * Has no trailing slash because readBytes and getUri add one, so "a/b.ttf" becomes MD followed by
 * "/a/b.ttf".
 */
private const val MD: String = "composeResources/lanrotix.sovellus.generated.resources"
