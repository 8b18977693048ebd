/*
 * Archives every item of a list with its details and deletes the list on the server. A repeating
 * list is then recreated with the same settings, after which the bootstrap data is reloaded and
 * the user is notified.
 */
package dk.welrodor.app.data

internal class FinishList(
    private val items: List<Item>,
    private val repo: Repo,
    private val list: TodoList,
) {
    suspend operator fun invoke() {
        try {
            val archiveItems = items.map {
                mapOf(
                    "text" to it.text,
                    "checked" to it.checked,
                    "amount" to it.amount,
                    "unit" to it.unit,
                    "price" to it.price,
                    "recurring" to it.recurring,
                )
            }
            repo.api.post("archive.put", rec(
                "name" to list.name,
                "completedAt" to System.currentTimeMillis() / 1000,
                "items" to archiveItems,
                "kind" to "list",
                "meta" to mapOf("listId" to list.id),
            ))
            // Deletion runs only after the archive call returns, so a failed archive leaves the
            // list in place.
            repo.api.post("lists.delete", rec("id" to list.id))

            // The recreated list is posted without an id or items; only its name, page, schedule
            // and sort order carry over.
            if (list.repeat != "none") {
                repo.api.post("lists.put", rec(
                    "name" to list.name,
                    "pageId" to list.pageId,
                    "repeat" to list.repeat,
                    "weekDays" to list.weekDays,
                    "monthDay" to list.monthDay,
                    "sortOrder" to list.sortOrder,
                ))
            }
            repo.loadBootstrap()
            repo.notify("Listen er afsluttet og gemt i arkivet")
        } catch (e: Exception) { repo.fail(e) }
    }
}
