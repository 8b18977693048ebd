/*
 * Holds one shopping line: a name, with amount and unit both optional.
 */
package dk.welrodor.app.ui.screens

data class ShoppingRow(val name: String, val amount: Double?, val unit: String?)
