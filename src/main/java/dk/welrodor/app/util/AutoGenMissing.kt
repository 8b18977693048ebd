/*
 * One shortfall line: name, amount rounded to two decimals, and unit.
 */
package dk.welrodor.app.util

data class AutoGenMissing(val name: String, val amount: Double?, val unit: String?)
