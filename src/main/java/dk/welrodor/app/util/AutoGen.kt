package dk.welrodor.app.util

/**
 * Matches after trim and lowercase, so " KG " is kg; null or unknown units become "c" with factor
 * 1.
 */
private fun unitInfo(unit: String?): UnitInfo = when (unit?.trim()?.lowercase()) {
    "kg" -> UnitInfo("w", 1000.0)
    "g" -> UnitInfo("w", 1.0)
    "mg" -> UnitInfo("w", 0.001)
    "l" -> UnitInfo("v", 1000.0)
    "dl" -> UnitInfo("v", 100.0)
    "cl" -> UnitInfo("v", 10.0)
    "ml" -> UnitInfo("v", 1.0)
    else -> UnitInfo("c", 1.0)
}

private fun fmt(n: Double): String {
    // Keeps three decimals and drops a whole ".0": 1.23456 gives "1.235", 2.0 gives "2".
    val r = Math.round(n * 1000.0) / 1000.0
    return if (r % 1.0 == 0.0) r.toInt().toString() else r.toString()
}
