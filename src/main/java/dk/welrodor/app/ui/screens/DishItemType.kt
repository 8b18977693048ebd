package dk.welrodor.app.ui.screens

import dk.welrodor.app.data.Dish

internal class DishItemType(
    private val items: List<Dish>,
) : (Int) -> Any? {

    override fun invoke(
        index: Int,
    ): Any? {

        // The lookup still throws for an out-of-range index, even though its result is unused.
        items[index]
        // Dish items share no content type.
        return null
    }
}
