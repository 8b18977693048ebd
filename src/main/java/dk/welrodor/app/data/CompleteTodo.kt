package dk.welrodor.app.data

import java.time.LocalDate
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject

internal class CompleteTodo(
    private val tasks: List<Task>?,
    private val todo: Todo,
    private val repo: Repo,
) {
    suspend operator fun invoke() {
        try {
            val tasksList = tasks ?: todo.tasks ?: emptyList()
            // Archive entry
            val archiveItems = if (tasksList.isNotEmpty()) {
                tasksList.map { mapOf("text" to it.text, "checked" to true) }
            } else {
                // With no tasks, the single archived entry uses the content, or the title when
                // content is null or blank.
                listOf(mapOf("text" to (todo.content?.takeIf { it.isNotBlank() } ?: todo.title), "checked" to true))
            }
            val arch = repo.api.post("archive.put", rec(
                "name" to todo.title,
                "completedAt" to System.currentTimeMillis() / 1000,
                "items" to archiveItems,
                "kind" to "todo",
                "meta" to mapOf("todoId" to todo.id, "pageId" to todo.pageId),
            ))
            arch["record"]?.jsonObject?.let { repo.merge("archive", it) }

            val doneOnce = todo.repeat == "none" && (todo.rules == null || todo.rules.isEmpty())
            if (doneOnce) {
                repo.api.post("todos.delete", rec("id" to todo.id))
                repo.removeLocal("todos", todo.id)
            } else {
                val updTasks = if (tasksList.isNotEmpty()) {
                    tasksList.map { mapOf("id" to it.id, "text" to it.text, "done" to false) }
                } else null
                val upd = repo.api.post("todos.put", buildJsonObject {
                    put("record", rec(
                        "id" to todo.id,
                        "lastDone" to LocalDate.now().toString(),
                        "tasks" to updTasks,
                    ))
                })
                upd["record"]?.jsonObject?.let { repo.merge("todos", it) }
            }
            repo.persistCache()
        } catch (e: Exception) { repo.fail(e) }
    }
}
