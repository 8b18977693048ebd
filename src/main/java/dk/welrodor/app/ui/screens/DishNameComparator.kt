package dk.welrodor.app.ui.screens

import dk.welrodor.app.data.Dish
import kotlin.comparisons.compareValues

// sortedBy { it.name.lowercase() }
public class DishNameComparator<T>: java.util.Comparator<T> { override fun compare(o1: T, o2: T): Int { return compareValues((o1 as Dish).name.lowercase(), (o2 as Dish).name.lowercase()) } }
