package dk.welrodor.app.util

/**
 * Pairs a dim label with a Double factor, visible only in this file.
 */
private data class UnitInfo(val dim: String, val factor: Double)
