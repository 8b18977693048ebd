/*
 * Returns a two-argument callback that passes a field name and a delta to stepShow for this show
 * and today.
 */
package dk.welrodor.app.ui.screens

import dk.welrodor.app.AppViewModel
import dk.welrodor.app.data.Show

import java.time.LocalDate

fun StepFieldAction(
    show: Show,
    vm: AppViewModel,
    today: LocalDate,
): (String, Int) -> Unit = { field, delta -> stepShow(vm, today, show, field, delta) }
