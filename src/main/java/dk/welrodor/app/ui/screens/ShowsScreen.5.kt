package dk.welrodor.app.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import dk.welrodor.app.AppViewModel
import dk.welrodor.app.data.Show
import dk.welrodor.app.data.UiState
import java.time.LocalDate

// Getters and setters for the state-backed locals of ShowDialog and ShowsScreen.
private fun showDialogLambda88(state: MutableState<String>) = state.value
/**
 * Reading state.value during composition subscribes the caller, and assigning it recomposes every
 * such reader.
 */
private fun showDialogLambda89(state: MutableState<String>, s: String) { state.value = s }
private fun showDialogLambda91(state: MutableState<String>) = state.value
private fun showDialogLambda92(state: MutableState<String>, s: String) { state.value = s }
private fun showDialogLambda94(state: MutableState<String>) = state.value
private fun showDialogLambda97(state: MutableState<Boolean>) = state.value
private fun showDialogLambda100(state: MutableState<String>) = state.value
private fun showDialogLambda101(state: MutableState<String>, s: String) { state.value = s }
private fun showDialogLambda103(state: MutableState<String>) = state.value
private fun showDialogLambda104(state: MutableState<String>, s: String) { state.value = s }
private fun showDialogLambda106(state: MutableState<String>) = state.value
private fun showDialogLambda107(state: MutableState<String>, s: String) { state.value = s }
private fun showDialogLambda109(state: MutableState<String>) = state.value
private fun showDialogLambda110(state: MutableState<String>, s: String) { state.value = s }
private fun showDialogLambda112(state: MutableState<String>) = state.value
private fun showDialogLambda113(state: MutableState<String>, s: String) { state.value = s }
/**
 * LocalDate is immutable, so a date change takes effect only through the setter below.
 */
private fun showDialogLambda115(state: MutableState<LocalDate>) = state.value
private fun showDialogLambda116(state: MutableState<LocalDate>, date: LocalDate) { state.value = date }
private fun showDialogLambda118(state: MutableState<String>) = state.value
private fun showDialogLambda119(state: MutableState<String>, s: String) { state.value = s }
/**
 * This is read-only State, so the screen can observe UiState here but never write it.
 */
private fun showsScreenLambda5(state: State<UiState>) = state.value
/**
 * Each of these three setters replaces the held Show outright.
 */
private fun showsScreenLambda9(state: MutableState<Show>, show: Show) { state.value = show }
/**
 * As with the string set below, the int set is replaced as a whole rather than edited.
 */
private fun showsScreenLambda12(state: MutableState<Show>, show: Show) { state.value = show }
private fun showsScreenLambda15(state: MutableState<Show>, show: Show) { state.value = show }
private fun showsScreenLambda24(state: MutableState<String>, s: String) { state.value = s }
private fun showsScreenLambda27(state: MutableState<String>, s: String) { state.value = s }
/**
 * Compose notices only assignment to state.value, so a changed selection must be passed in as a
 * whole new set. Altering the held set in place would not notify its readers.
 */
private fun showsScreenLambda34(state: MutableState<Set<Int>>, set: Set<Int>) { state.value = set }
private fun showsScreenLambda38(state: MutableState<Set<String>>, set: Set<String>) { state.value = set }

@Suppress(
    "UNUSED_EXPRESSION",
    "ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE",
    "UNUSED_ANONYMOUS_PARAMETER",
    "UNUSED_PARAMETER",
    "UNUSED_VARIABLE",
    "RedundantVisibilityModifier",
    "RedundantValueArgumentNames",
    "LocalVariableName",
    "NestedLambdaShadowedImplicitParameter",
    "NonAsciiCharacters",
    "PropertyName",
    "MayBeConst",
    "RemoveRedundantQualifierName"
)
private fun showDialogLambda98(state: MutableState<Boolean>, z: Boolean) { state.value = z }

@Suppress(
    "UNUSED_EXPRESSION",
    "ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE",
    "UNUSED_ANONYMOUS_PARAMETER",
    "UNUSED_PARAMETER",
    "UNUSED_VARIABLE",
    "RedundantVisibilityModifier",
    "RedundantValueArgumentNames",
    "LocalVariableName",
    "NestedLambdaShadowedImplicitParameter",
    "NonAsciiCharacters",
    "PropertyName",
    "MayBeConst",
    "RemoveRedundantQualifierName"
)
private fun showDialogLambda95(state: MutableState<String>, s: String) { state.value = s }

@Suppress(
    "UNUSED_EXPRESSION",
    "ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE",
    "UNUSED_ANONYMOUS_PARAMETER",
    "UNUSED_PARAMETER",
    "UNUSED_VARIABLE",
    "RedundantVisibilityModifier",
    "RedundantValueArgumentNames",
    "LocalVariableName",
    "NestedLambdaShadowedImplicitParameter",
    "NonAsciiCharacters",
    "PropertyName",
    "MayBeConst",
    "RemoveRedundantQualifierName"
)
/**
 * The list follows the same rule as the sets: replace it with a new list to get a recomposition.
 */
private fun showDialogLambda121(state: MutableState<List<Int>>) = state.value

@Suppress(
    "UNUSED_EXPRESSION",
    "ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE",
    "UNUSED_ANONYMOUS_PARAMETER",
    "UNUSED_PARAMETER",
    "UNUSED_VARIABLE",
    "RedundantVisibilityModifier",
    "RedundantValueArgumentNames",
    "LocalVariableName",
    "NestedLambdaShadowedImplicitParameter",
    "NonAsciiCharacters",
    "PropertyName",
    "MayBeConst",
    "RemoveRedundantQualifierName"
)
private fun showDialogLambda122(state: MutableState<List<Int>>, list: List<Int>) { state.value = list }

@Suppress(
    "UNUSED_EXPRESSION",
    "ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE",
    "UNUSED_ANONYMOUS_PARAMETER",
    "UNUSED_PARAMETER",
    "UNUSED_VARIABLE",
    "RedundantVisibilityModifier",
    "RedundantValueArgumentNames",
    "LocalVariableName",
    "NestedLambdaShadowedImplicitParameter",
    "NonAsciiCharacters",
    "PropertyName",
    "MayBeConst",
    "RemoveRedundantQualifierName"
)
/**
 * Passes every argument through unchanged and in the same order. The two star-projected states are
 * not type-checked here, so their value types must match what showsScreenLambda78Lambda77 expects.
 * A null integer is forwarded as null.
 */
private fun showsScreenFormHandler(date: LocalDate, model: AppViewModel, show: Show, integer: Int?, state: MutableState<*>, state1: MutableState<*>, form: ShowForm) = showsScreenLambda78Lambda77(date, model, show, integer, state, state1, form)
