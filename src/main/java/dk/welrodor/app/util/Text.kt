package dk.welrodor.app.util

import java.util.Locale

/** Upper-cases the first letter (Danish/Unicode aware). */
fun String.capitalizeFirst(): String =
    if (isEmpty()) this
    else replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale("da", "DK")) else it.toString() }

/** Title-cases each word separated by spaces. */
fun String.titleCaseName(): String = split(" ").joinToString(" ") { part -> part.capitalizeFirst() }
