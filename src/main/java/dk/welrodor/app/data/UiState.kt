/*
 * Immutable snapshot of the app's state: session flags, the signed-in user, loaded tables,
 * per-page permissions and settings. Its getters derive everything from user and tables. Access
 * checks give admins and supers full edit rights and otherwise look up the page id.
 */
package dk.welrodor.app.data

data class UiState(
    /** True only while a stored session loads at start: AppRoot shows the loading screen, not the login. */
    val booting: Boolean = false,
    val busy: Boolean = false,
    val refreshing: Boolean = false,
    val stale: Boolean = false,
    val user: User? = null,
    val tables: Tables = Tables(),
    val permissions: Map<Int, String> = emptyMap(),
    val pagePermissions: List<PagePermission> = emptyList(),
    val users: List<UserRow> = emptyList(),
    val message: String? = null,
    val appVersion: String = "0",
    val update: UpdateInfo? = null,
    val remindersEnabled: Boolean = false,
    val theme: String = "light",
) {
    val loggedIn get() = user != null
    val familyPending get() = user?.familyStatus == "pending"

    /**
     * Any unknown page id, or a null one, falls back to "view". For example, with permissions {3:
     * "hidden"}, page 3 gives "hidden" and page 5 gives "view".
     */
    fun permission(pageId: Int?): String {
        if (user?.isAdmin == true || user?.isSuper == true) return "edit"
        if (pageId == null) return "view"
        return permissions[pageId] ?: "view"
    }

    fun canEdit(pageId: Int?) = (user?.isAdmin == true || user?.isSuper == true) || permission(pageId) == "edit"
    /**
     * Only a resolved level of "hidden" blocks access, so admins and supers can see every page.
     */
    fun canView(pageId: Int?) = permission(pageId) != "hidden"

    val members get() = tables.members
    val pages get() = tables.pages
    val lists get() = tables.lists
    val items get() = tables.items
    val todos get() = tables.todos
    val events get() = tables.events
    val schedules get() = tables.schedules
    val shows get() = tables.shows
    val storage get() = tables.storage
    val dishes get() = tables.dishes
    val dishItems get() = tables.dishItems
    val mealParts get() = tables.mealParts
    val library get() = tables.library
    val archive get() = tables.archive

    /**
     * Returns an empty string when no member matches.
     */
    fun memberName(id: Int?) = tables.members.find { it.id == id }?.name ?: ""
    fun member(id: Int?) = tables.members.find { it.id == id }
    fun page(id: Int?) = tables.pages.find { it.id == id }
    fun pagesOfType(type: String) = tables.pages.filter { it.type == type }
}
