package dk.welrodor.app.ui.screens

import dk.welrodor.app.data.Dish

/**
 * Adapts an (index, dish) key function to the index-only form for list items.
 */
internal class DishItemKey(
    private val key: (Int, Dish) -> Any,
    private val items: List<Dish>,
) : (Int) -> Any {

    override fun invoke(
        index: Int,
    ): Any {

        // Index must lie within items or this throws.
        return key.invoke(index, items[index])
    }
}
