/*
 * Shows a drawable resource as a fixed-size icon image.
 */
package com.jalvatro.figurenoter.sovellus

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.painterResource

/** Kuvaresurssi kuvakkeen kokoisena; [kuvaus] ruudunlukijalle (null: pelkkä koriste). */
@Composable
fun Asset(kuva: DrawableResource, kuvaus: String?) {
    // Modifier.size fixes width and height at 24 dp, so the painter is drawn into that box
    // whatever the resource's own size.
    Image(painterResource(kuva), contentDescription = kuvaus, modifier = Modifier.size(24.dp))
}
