/*
 * Pairs a string key and a label with a Compose vector icon.
 */
package dk.welrodor.app.ui

import androidx.compose.ui.graphics.vector.ImageVector

data class PictogramOption(
    val key: String,
    val label: String,
    val icon: ImageVector,
)
