/*
 * Posts each (text, amount, unit) row to the server as a separate item in the given list and page,
 * then reloads the bootstrap data and sets a status message.
 */
package dk.welrodor.app.data

import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.buildJsonObject

internal class AddMissingItems(
    private val rows: List<Triple<String, Double?, String?>>,
    private val repo: Repo,
    private val listId: Int,
    private val pageId: Int?,
) {
    suspend operator fun invoke() {
        try {
            // Rows are posted one at a time; if one throws, earlier rows stay saved, the reload is
            // skipped and the error goes to repo.fail.
            for ((text, amount, unit) in rows) {
                repo.api.post("items.put", buildJsonObject {
                    put("record", rec(
                        "listId" to listId,
                        "pageId" to pageId,
                        "text" to text,
                        "amount" to amount,
                        "unit" to unit,
                    ))
                })
            }
            repo.loadBootstrap()
            repo._state.update { it.copy(message = "Mangler lagt på listen") }
        } catch (e: Exception) {
            repo.fail(e)
        }
    }
}
