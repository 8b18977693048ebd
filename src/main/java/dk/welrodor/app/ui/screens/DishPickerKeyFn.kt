package dk.welrodor.app.ui.screens

import dk.welrodor.app.data.Dish

// items(key = ...)
public class DishPickerKeyFn(private val `$key`: (Dish) -> Any, private val `$items`: List<Dish>): (Int) -> Any { override fun invoke(index: Int): Any { return `$key`(`$items`[index]) } }
