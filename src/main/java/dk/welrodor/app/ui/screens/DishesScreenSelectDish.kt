package dk.welrodor.app.ui.screens

import androidx.compose.runtime.MutableState
import dk.welrodor.app.data.Dish

/** Row onClick — marks the dish as the one being viewed. */
internal class DishesScreenSelectDish(
    private val dish: Dish,
    private val viewing: MutableState<Dish?>,
) : () -> Unit {
    /**
     * Replaces any dish already being viewed.
     */
    override fun invoke() { viewing.value = dish }
}
