package dk.welrodor.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.TaskAlt
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewModelScope
import dk.welrodor.app.AppViewModel
import dk.welrodor.app.data.CompleteTodo
import dk.welrodor.app.data.PagePermission
import dk.welrodor.app.data.Task
import dk.welrodor.app.data.Todo
import dk.welrodor.app.data.UiState
import dk.welrodor.app.data.User
import dk.welrodor.app.data.rec
import dk.welrodor.app.ui.AppTextField
import dk.welrodor.app.ui.ConfirmDeleteDialog
import dk.welrodor.app.ui.DateField
import dk.welrodor.app.ui.EmptyState
import dk.welrodor.app.ui.RulesEditor
import dk.welrodor.app.ui.WelrodorTopBar
import dk.welrodor.app.ui.draftsToRules
import dk.welrodor.app.ui.parseColor
import dk.welrodor.app.ui.rulesToDrafts
import dk.welrodor.app.util.Dates
import dk.welrodor.app.util.Recurrence
import dk.welrodor.app.util.TodoLogic
import java.util.UUID
import kotlinx.coroutines.launch

private val todoRepeatOptions = listOf("none", "daily", "weekly", "monthly", "rules")

/** Admins edit every todo; others need "edit" on the page, narrowed by the task edit scope. */
fun todosScreenCanEdit(access: PagePermission, isAdmin: Boolean, currentUser: User?, todo: Todo): Boolean =
    isAdmin || (access.permission == "edit" && inTaskScope(access.taskEditScope, access.taskEditMemberIds, currentUser, todo))

/** Scope "all", "own" (the user's own member) or "selected" (the listed members). */
private fun inTaskScope(scope: String, memberIds: List<Int>, currentUser: User?, todo: Todo): Boolean = when (scope) {
    "own" -> todo.memberId != null && todo.memberId == currentUser?.memberId
    "selected" -> todo.memberId in memberIds
    else -> true
}

class TodoViewHandler(private val todo: Todo, private val viewing: MutableState<Todo?>) : () -> Unit {
    override fun invoke() { viewing.value = todo }
}

class TodoEditHandler(private val todo: Todo, private val editing: MutableState<Todo?>) : () -> Unit {
    override fun invoke() { editing.value = todo }
}

class TodoDeleteHandler(private val todo: Todo, private val deleteTarget: MutableState<Todo?>) : () -> Unit {
    override fun invoke() { deleteTarget.value = todo }
}

private fun taskRecord(t: Task) = mapOf("id" to t.id, "text" to t.text, "done" to t.done)

/** Sidens opgaver, som brugeren må se; tryk viser opgaven, hvor den kan markeres udført. */
@Composable
fun TodosScreen(vm: AppViewModel, pageId: Int, title: String, onSettings: () -> Unit) {
    val uiState = vm.state.collectAsStateWithLifecycle()
    val state by uiState
    val viewing = remember { mutableStateOf<Todo?>(null) }
    val editing = remember { mutableStateOf<Todo?>(null) }
    val deleteTarget = remember { mutableStateOf<Todo?>(null) }
    var adding by remember { mutableStateOf(false) }

    val user = state.user
    val isAdmin = user?.isAdmin == true || user?.isSuper == true
    // Without a permission row the page's plain permission applies with both task scopes "all".
    val access = state.pagePermissions.find { it.pageId == pageId && it.userId == user?.id }
        ?: PagePermission(pageId = pageId, userId = user?.id ?: 0, permission = state.permission(pageId))
    // A todo without a page belongs to the first todos page.
    val firstTodosPage = state.pagesOfType("todos").firstOrNull()?.id
    val todos = state.todos
        .filter { (it.pageId ?: firstTodosPage) == pageId }
        .filter { isAdmin || inTaskScope(access.taskViewScope, access.taskViewMemberIds, user, it) }
        .sortedWith(compareBy({ it.sortOrder }, { it.id }))

    Scaffold(
        topBar = {
            WelrodorTopBar(title) {
                if (state.canEdit(pageId)) IconButton(onClick = { adding = true }) { Icon(Icons.Default.Add, "Ny opgave") }
                IconButton(onClick = onSettings) { Icon(Icons.Default.Settings, "Indstillinger") }
            }
        },
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { inner ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(inner),
            contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 4.dp, bottom = 32.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Called from a lambda: the compiled piece lacks the generic invoke bridge a direct
            // itemContent = TodoItemContent(...) would need at run time.
            val rowContent = TodoItemContent(todos, uiState, access, isAdmin, user, viewing, editing, deleteTarget)
            if (todos.isEmpty()) {
                item { EmptyState(Icons.Default.TaskAlt, "Ingen opgaver", "Tryk på + for at tilføje en opgave.") }
            }
            items(
                todos.size,
                key = { "todo-${todos[it].id}" },
            ) { index -> rowContent.invoke(this, index) }
        }
    }

    viewing.value?.let { v ->
        // The stored todo is read again so task ticks show at once.
        val t = state.todos.find { it.id == v.id } ?: v
        TodoViewDialog(
            todo = t,
            memberName = state.memberName(t.memberId),
            canEdit = todosScreenCanEdit(access, isAdmin, user, t),
            onTasks = { tasks -> vm.repo.save("todos", rec("id" to t.id, "tasks" to tasks.map(::taskRecord))) },
            onComplete = { vm.viewModelScope.launch { CompleteTodo(t.tasks, t, vm.repo)() }; viewing.value = null },
            onUndo = { vm.repo.undoToday(t); viewing.value = null },
            onEdit = { viewing.value = null; editing.value = t },
            onDismiss = { viewing.value = null },
        )
    }

    if (adding || editing.value != null) {
        val initial = editing.value
        TodoDialog(
            state = state,
            initial = initial,
            onDismiss = { adding = false; editing.value = null },
            onSave = { fields ->
                vm.repo.save("todos", rec(*(listOf("id" to initial?.id, "pageId" to (initial?.pageId ?: pageId)) + fields).toTypedArray()))
                adding = false; editing.value = null
            },
        )
    }

    deleteTarget.value?.let { t ->
        ConfirmDeleteDialog(
            title = "Slet opgave?",
            text = "\"${t.title}\" slettes.",
            onConfirm = { vm.repo.delete("todos", t.id); deleteTarget.value = null },
            onDismiss = { deleteTarget.value = null },
        )
    }
}

/** One todo: done-today mark, title, details and assignee; edit and delete when allowed. */
@Composable
fun TodoCard(
    todo: Todo,
    assigneeName: String?,
    assigneeColor: String?,
    compact: Boolean,
    canEdit: Boolean,
    onOpen: () -> Unit,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
) {
    val done = TodoLogic.doneOn(todo, Dates.today())
    Card(onClick = onOpen, modifier = Modifier.fillMaxWidth()) {
        Row(Modifier.padding(start = 12.dp, top = 10.dp, bottom = 10.dp, end = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(
                if (done) Icons.Default.CheckCircle else Icons.Default.RadioButtonUnchecked,
                if (done) "Udført" else "Ikke udført",
                tint = if (done) Color(0xFF16A34A) else MaterialTheme.colorScheme.outline,
            )
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                Text(
                    todo.title,
                    style = MaterialTheme.typography.titleMedium,
                    textDecoration = if (done) TextDecoration.LineThrough else null,
                    color = if (done || !TodoLogic.isDue(todo, Dates.today())) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.onSurface,
                )
                if (!compact && !todo.content.isNullOrBlank()) {
                    Text(todo.content, style = MaterialTheme.typography.bodySmall, maxLines = 2)
                }
                val tasks = todo.tasks.orEmpty()
                val meta = listOfNotNull(
                    if (todo.repeat != "none" || !todo.rules.isNullOrEmpty()) Recurrence.describe(todo.repeat, todo.weekDays, todo.rules) else null,
                    if (tasks.isNotEmpty()) "${tasks.count { it.done }}/${tasks.size} delopgaver" else null,
                    if (done) "udført i dag" else null,
                ).joinToString(" · ")
                if (meta.isNotEmpty()) {
                    Text(meta, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                if (!assigneeName.isNullOrBlank()) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Box(Modifier.size(10.dp).clip(CircleShape).background(parseColor(assigneeColor, MaterialTheme.colorScheme.primary)))
                        Spacer(Modifier.width(4.dp))
                        Text(assigneeName, style = MaterialTheme.typography.labelMedium)
                    }
                }
            }
            if (canEdit) {
                IconButton(onClick = onEdit) { Icon(Icons.Default.Edit, "Rediger") }
                IconButton(onClick = onDelete) { Icon(Icons.Default.Delete, "Slet", tint = MaterialTheme.colorScheme.error) }
            }
        }
    }
}

@Composable
private fun TodoViewDialog(
    todo: Todo,
    memberName: String,
    canEdit: Boolean,
    onTasks: (List<Task>) -> Unit,
    onComplete: () -> Unit,
    onUndo: () -> Unit,
    onEdit: () -> Unit,
    onDismiss: () -> Unit,
) {
    val done = TodoLogic.doneOn(todo, Dates.today())
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(todo.title) },
        text = {
            Column(Modifier.heightIn(max = 480.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                if (!todo.content.isNullOrBlank()) Text(todo.content)
                val tasks = todo.tasks.orEmpty()
                tasks.forEachIndexed { i, task ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(
                            checked = task.done,
                            onCheckedChange = { c -> onTasks(tasks.toMutableList().also { it[i] = task.copy(done = c) }) },
                            enabled = canEdit,
                        )
                        Text(task.text, textDecoration = if (task.done) TextDecoration.LineThrough else null)
                    }
                }
                Text(
                    listOfNotNull(
                        memberName.ifBlank { null },
                        Recurrence.describe(todo.repeat, todo.weekDays, todo.rules),
                        if (done) "udført i dag" else null,
                    ).joinToString(" · "),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        },
        confirmButton = {
            if (canEdit) {
                if (done) TextButton(onClick = onUndo) { Text("Fortryd i dag") }
                else TextButton(onClick = onComplete) { Text("Udført") }
            }
        },
        dismissButton = {
            Row {
                if (canEdit) TextButton(onClick = onEdit) { Text("Rediger") }
                TextButton(onClick = onDismiss) { Text("Luk") }
            }
        },
    )
}

/** A null initial adds a todo; onSave gets the fields to store. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun TodoDialog(state: UiState, initial: Todo?, onDismiss: () -> Unit, onSave: (List<Pair<String, Any?>>) -> Unit) {
    var title by remember { mutableStateOf(initial?.title ?: "") }
    var content by remember { mutableStateOf(initial?.content ?: "") }
    var tasks by remember { mutableStateOf(initial?.tasks.orEmpty()) }
    var memberId by remember { mutableStateOf(initial?.memberId) }
    var repeat by remember { mutableStateOf(if (!initial?.rules.isNullOrEmpty()) "rules" else initial?.repeat ?: "none") }
    var repeatUntil by remember { mutableStateOf(Dates.parse(initial?.repeatUntil)) }
    var drafts by remember { mutableStateOf(rulesToDrafts(initial?.rules)) }
    var reminder by remember { mutableStateOf(initial?.reminder == 1) }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (initial == null) "Ny opgave" else "Rediger opgave") },
        text = {
            Column(Modifier.heightIn(max = 520.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                AppTextField(title, { title = it }, label = { Text("Titel") }, singleLine = true)
                AppTextField(content, { content = it }, label = { Text("Beskrivelse") }, minLines = 2)
                Text("Delopgaver", style = MaterialTheme.typography.labelMedium)
                tasks.forEachIndexed { i, task ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        AppTextField(task.text, { v -> tasks = tasks.toMutableList().also { it[i] = task.copy(text = v) } }, Modifier.weight(1f), singleLine = true)
                        IconButton(onClick = { tasks = tasks.filterIndexed { j, _ -> j != i } }) { Icon(Icons.Default.Close, "Fjern") }
                    }
                }
                TextButton(onClick = { tasks = tasks + Task(id = UUID.randomUUID().toString()) }) { Text("Tilføj delopgave") }
                if (state.members.isNotEmpty()) {
                    Text("Ansvarlig", style = MaterialTheme.typography.labelMedium)
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        FilterChip(selected = memberId == null, onClick = { memberId = null }, label = { Text("Ingen") })
                        state.members.forEach { m ->
                            FilterChip(selected = memberId == m.id, onClick = { memberId = m.id }, label = { Text(m.name) })
                        }
                    }
                }
                Text("Gentagelse", style = MaterialTheme.typography.labelMedium)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    todoRepeatOptions.forEach { r ->
                        FilterChip(selected = repeat == r, onClick = { repeat = r }, label = { Text(Recurrence.describe(r, null)) })
                    }
                }
                if (repeat == "rules") RulesEditor(drafts, { drafts = it }, Dates.today())
                if (repeat != "none") DateField("Gentag indtil (valgfri)", repeatUntil, { repeatUntil = it })
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Påmindelse", Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
                    Switch(checked = reminder, onCheckedChange = { reminder = it })
                }
            }
        },
        confirmButton = {
            TextButton(
                enabled = title.isNotBlank(),
                onClick = {
                    onSave(
                        listOf(
                            "title" to title.trim(),
                            "content" to content.trim().ifBlank { null },
                            "tasks" to tasks.filter { it.text.isNotBlank() }.map { taskRecord(it.copy(text = it.text.trim())) },
                            "memberId" to memberId,
                            "repeat" to repeat,
                            "repeatUntil" to if (repeat == "none") null else repeatUntil?.let { Dates.iso(it) },
                            "rules" to if (repeat == "rules") draftsToRules(drafts, Dates.today()) else null,
                            "reminder" to if (reminder) 1 else 0,
                        ),
                    )
                },
            ) { Text("Gem") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Annuller") } },
    )
}
