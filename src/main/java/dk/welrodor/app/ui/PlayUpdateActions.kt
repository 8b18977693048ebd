/*
 * Bundles two callbacks: one checks for an update and one completes it.
 */
package dk.welrodor.app.ui

class PlayUpdateActions(
    val check: () -> Unit,
    val complete: () -> Unit,
)
