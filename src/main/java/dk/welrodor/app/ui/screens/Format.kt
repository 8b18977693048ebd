package dk.welrodor.app.ui.screens

import java.util.Locale

/** Mængde uden overflødige decimaler, med dansk komma: 2.0 -> "2", 1.5 -> "1,5". */
fun formatAmount(value: Double): String =
    if (value % 1.0 == 0.0) value.toLong().toString()
    else String.format(Locale("da", "DK"), "%.2f", value).trimEnd('0').trimEnd(',')

/** Beløb med to decimaler og dansk komma: 12.5 -> "12,50". */
fun formatMoney(value: Double): String = String.format(Locale("da", "DK"), "%.2f", value)
