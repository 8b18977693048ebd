/*
 * Returns a callback that saves the given status string under the show's id to the shows store
 * through repo.
 */
package dk.welrodor.app.ui.screens

import dk.welrodor.app.AppViewModel
import dk.welrodor.app.data.Show
import dk.welrodor.app.data.rec

fun SaveStatusAction(vm: AppViewModel, show: Show): (String) -> Unit =
    { vm.repo.save("shows", rec("id" to show.id, "status" to it)) }
