/*
 * Returns a callback that sets viewing to this show when invoked.
 */
package dk.welrodor.app.ui.screens

import androidx.compose.runtime.MutableState

import dk.welrodor.app.data.Show

fun ViewShowAction(
    show: Show,
    viewing: MutableState<Show?>,
): () -> Unit = { viewing.value = show }
