/*
 * Layers content over a background image that fills the box. The image is drawn first, so content
 * sits on top; Crop scales it to cover the box, keeps its aspect ratio and cuts off the overflow,
 * and the null description leaves it out of accessibility.
 */
package com.rennolia.rivet.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import com.rennolia.rivet.R

/** Draws the chat background image behind [content]. */
@Composable
fun RivetBackdrop(content: @Composable () -> Unit) {
    Box(Modifier.fillMaxSize()) {
        Image(
            painter = painterResource(R.drawable.chat_background),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )
        content()
    }
}
