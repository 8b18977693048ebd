package dk.welrodor.app.ui.screens

import dk.welrodor.app.data.Dish

// items(contentType = ...)
public class DishPickerContentTypeFn(private val `$contentType`: (Dish) -> Any?, private val `$items`: List<Dish>): (Int) -> Any? { override fun invoke(index: Int): Any? { return `$contentType`(`$items`[index]) } }
