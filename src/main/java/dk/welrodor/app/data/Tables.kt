package dk.welrodor.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The full set of app records, one list per table. Every table defaults to
 * an empty list when it is missing from the serialized form.
 */
@Serializable
data class Tables(
    val members: List<Member> = emptyList(),
    val pages: List<Page> = emptyList(),
    val categories: List<Category> = emptyList(),
    val lists: List<TodoList> = emptyList(),
    val items: List<Item> = emptyList(),
    val todos: List<Todo> = emptyList(),
    val events: List<Event> = emptyList(),
    val schedules: List<Schedule> = emptyList(),
    val shows: List<Show> = emptyList(),
    @SerialName("ferie_periods") val feriePeriods: List<FeriePeriod> = emptyList(),
    @SerialName("item_library") val library: List<LibraryItem> = emptyList(),
    val dishes: List<Dish> = emptyList(),
    @SerialName("dish_items") val dishItems: List<DishItem> = emptyList(),
    @SerialName("meal_parts") val mealParts: List<MealPart> = emptyList(),
    @SerialName("storage_items") val storage: List<StorageItem> = emptyList(),
    @SerialName("storage_locations") val storageLocations: List<StorageLocation> = emptyList(),
    @SerialName("collection_items") val collection: List<CollectionItem> = emptyList(),
    @SerialName("meal_plans") val mealPlans: List<MealPlan> = emptyList(),
    val archive: List<ArchiveEntry> = emptyList(),
)
