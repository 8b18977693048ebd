/*
 * Keeps the app's session and UI state in one StateFlow and runs the server actions that change
 * it. Most actions launch a coroutine on the IO scope and post to ApiClient. They then either
 * patch the local tables from the server's reply through merge, removeLocal and persistCache, or
 * reload everything through loadBootstrap, and most send any exception to fail. SessionStore holds
 * the shared persistent state: token, cached bootstrap JSON, base URL, theme and reminder flag.
 * tablesLock orders bootstraps against local table writes, and the Repo monitor orders
 * loadBootstrap's token check against session clearing in refresh and logout.
 */
package dk.welrodor.app.data

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import dk.welrodor.app.work.ReminderScheduler
import dk.welrodor.app.work.ReminderWorker
import java.time.LocalDate
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** Sessionsdata, bootstrap og aktioner mod serveren. */
class Repo(private val store: SessionStore, private val context: Context) {
    /**
     * Built from the same SessionStore, so requests use whatever token and base URL the store
     * holds at call time; its json instance also does all decoding and encoding in this class.
     */
    val api = ApiClient(store)
    /**
     * SupervisorJob keeps one failed action from cancelling the other launched actions.
     * Dispatchers.IO means callbacks from this scope run off the main thread unless they switch
     * explicitly, as uploadImage does.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /** A bootstrap and each write that updates the tables locally take turns, so a reply read before the write can't undo it. */
    private val tablesLock = Mutex()
    /**
     * booting starts true only when a token is stored, because only then does init load data;
     * theme and reminder flag are seeded from the store so the first emitted state already matches
     * saved settings.
     */
    internal val _state = MutableStateFlow(
        UiState(booting = store.token != null, remindersEnabled = store.remindersEnabled, theme = store.theme)
    )

    /**
     * Read-only view for observers; every change goes through _state, mostly via update so
     * concurrent coroutines don't overwrite each other's fields.
     */
    val state: StateFlow<UiState> = _state.asStateFlow()

    init {
        // The cache is restored before refresh starts, so a valid cached bootstrap shows data and
        // ends booting at once while the network reload runs. Without a token, booting is simply
        // switched off.
        if (store.token != null) { restoreCache(); refresh() } else _state.update { it.copy(booting = false) }
        // Re-enqueues the periodic reminder work on each start when reminders are on; the UPDATE
        // policy in scheduleReminders keeps this from duplicating the work.
        if (store.remindersEnabled) scheduleReminders(true)
    }

    /**
     * Clears the one-shot message field so the same message is not shown again.
     */
    fun consumeMessage() = _state.update { it.copy(message = null) }

    fun notify(message: String) = _state.update { it.copy(message = message) }

    /**
     * Only runs at startup with a token. A missing cache, an undecodable one, or one with ok false
     * leaves state untouched, so booting stays true until refresh ends it.
     */
    private fun restoreCache() {
        val raw = store.cache ?: return
        // Permission keys arrive as strings and are turned into Int ids; non-numeric keys are
        // dropped, e.g. {"3": a, "x": b} becomes {3 to a}.
        runCatching { api.json.decodeFromString(Bootstrap.serializer(), raw) }.getOrNull()?.let { b ->
            if (b.ok) _state.update { it.copy(user = b.user, tables = b.tables,
                permissions = b.permissions.entries.mapNotNull { (k, v) -> k.toIntOrNull()?.let { id -> id to v } }.toMap(),
                pagePermissions = b.pagePermissions,
                appVersion = b.appVersion, booting = false) }
        }
    }

    // ---------- Auth ----------
    fun login(identifier: String, password: String, remember: Boolean) {
        // busy works as a re-entry guard: a second tap while a login is in flight is ignored.
        if (_state.value.busy) return
        _state.update { it.copy(busy = true, message = null) }
        scope.launch {
            try {
                // The trimmed identifier is sent as both email and username, so either one typed
                // into the single field can be matched.
                val resp = api.post("token_login", rec("email" to identifier.trim(), "username" to identifier.trim(), "password" to password, "remember" to remember))
                // A reply without a token throws, which lands in fail and clears busy with the
                // error text.
                val token = resp["token"]?.jsonPrimitive?.contentOrNull
                    ?: throw ApiException("Serveren sendte ingen adgangsnøgle")
                // The token is stored before loadBootstrap runs, because loadBootstrap captures
                // store.token and drops its reply if the token changed.
                store.token = token; store.lastUsername = identifier.trim()
                // The user is decoded from the same login reply, so the UI gets a user before the
                // bootstrap arrives.
                val user = api.json.decodeFromJsonElement(User.serializer(), resp)
                _state.update { it.copy(busy = false, user = user) }
                loadBootstrap()
            } catch (e: Exception) { fail(e) }
        }
    }

    fun refresh() {
        // Guard against overlapping refreshes; the flag is reset in finally, on success or error
        // alike.
        if (_state.value.refreshing) return
        // Without a stored token a logout has already ended the session, so there is nothing to load.
        val token = store.token ?: return
        // Token is captured above so the 401 branch below can tell whether the session it fails
        // for is still the current one.
        _state.update { it.copy(refreshing = true) }
        scope.launch {
            try { loadBootstrap() }
            catch (e: Exception) {
                when {
                    // A non-401 error keeps existing data and only marks it stale when a user is
                    // already loaded. Without a user it reports the error. A 401 clears the stored
                    // session and replaces the whole state, unless a logout has already ended it.
                    e !is ApiException || !e.unauthorized -> {
                        // Ingen 401: behold cachen, hvis der allerede er en bruger.
                        if (_state.value.user == null) _state.update { it.copy(booting = false, message = e.message) }
                        else _state.update { it.copy(stale = true) }
                    }
                    else -> synchronized(this@Repo) { if (store.token == token) { store.clearSession(); _state.value = UiState(booting = false) } }
                }
            }
            finally { _state.update { it.copy(refreshing = false) } }
        }
    }

    /**
     * Holds tablesLock for the whole request, so a local write from save, delete or
     * setScheduleMode waits for it or is waited for. Kotlin's Mutex is not reentrant, so this must
     * not be called from inside another tablesLock block.
     */
    internal suspend fun loadBootstrap() = tablesLock.withLock {
        // Captured before the request; compared after it to detect a logout or new login that
        // happened while the reply was in flight.
        val token = store.token
        val resp = api.post("bootstrap")
        val b = api.json.decodeFromJsonElement(Bootstrap.serializer(), resp)
        // The raw response is cached only after it decoded as Bootstrap, so a response that fails
        // to decode never replaces the cache. A reply for a session that a logout ended meanwhile is dropped.
        synchronized(this) {
            // Leaves state and cache untouched; the non-local return works because synchronized is
            // inline.
            if (store.token != token) return@withLock
            store.cache = resp.toString()
            // Replaces user, tables and permissions wholesale and clears busy, stale and booting,
            // so any caller waiting on these flags sees them end here on success.
            _state.update { it.copy(booting = false, busy = false, stale = false,
                user = b.user, tables = b.tables,
                permissions = b.permissions.entries.mapNotNull { (k, v) -> k.toIntOrNull()?.let { id -> id to v } }.toMap(),
                pagePermissions = b.pagePermissions,
                appVersion = b.appVersion) }
        }
    }

    /** Sæt en persons rettighed til en side. */
    fun setPagePermission(
        pageId: Int,
        userId: Int,
        permission: String,
        taskViewScope: String = "all",
        taskViewMemberIds: List<Int> = emptyList(),
        taskEditScope: String = "all",
        taskEditMemberIds: List<Int> = emptyList(),
    ) {
        // Changes are not patched locally; the full bootstrap reload afterwards brings the new
        // page permissions into state.
        scope.launch {
            try {
                api.post(
                    "page_permission_set",
                    rec(
                        "pageId" to pageId,
                        "userId" to userId,
                        "permission" to permission,
                        "taskViewScope" to taskViewScope,
                        "taskViewMemberIds" to taskViewMemberIds,
                        "taskEditScope" to taskEditScope,
                        "taskEditMemberIds" to taskEditMemberIds,
                    ),
                )
                // Called outside tablesLock, as it takes the lock itself.
                loadBootstrap()
            } catch (e: Exception) { fail(e) }
        }
    }

    /**
     * The server call's outcome is ignored, so the local session always ends even offline.
     */
    fun logout() {
        scope.launch {
            runCatching { api.post("logout") }
            // Under the Repo monitor so loadBootstrap's token check can't interleave; a fresh
            // UiState drops all tables and the user along with the token.
            synchronized(this@Repo) { store.clearSession(); _state.value = UiState(booting = false, message = "Du er logget ud") }
        }
    }

    // ---------- Skrive-aktioner (lokal opdatering ud fra serverens svar) ----------
    fun save(table: String, record: JsonObject) {
        // The whole request, merge and cache write run under tablesLock, so a bootstrap reply read
        // earlier can't be applied after this change and undo it.
        scope.launch {
            try { tablesLock.withLock {
                val resp = api.post("$table.put", buildJsonObject { put("record", record) })
                // A reply without a record makes no local change and writes no cache; the return
                // leaves withLock, which releases the lock in its finally.
                val saved = resp["record"]?.jsonObject ?: return@launch
                // The server's returned record is merged, not the sent one, so partial sends such
                // as toggleItem's id-and-checked still produce a full local row.
                merge(table, saved); persistCache()
            } } catch (e: Exception) { fail(e) }
        }
    }

    fun delete(table: String, id: Int) {
        scope.launch {
            // The local row is removed only after the server call returns without throwing; on
            // error the row stays and fail reports it.
            try { tablesLock.withLock { api.post("$table.delete", rec("id" to id)); removeLocal(table, id); persistCache() } }
            catch (e: Exception) { fail(e) }
        }
    }

    /**
     * Sends only id and checked; the full item comes back through save's merge.
     */
    fun toggleItem(item: Item, checked: Boolean) =
        save("items", rec("id" to item.id, "checked" to checked))

    /** Marker opgaven som udført i dag. */
    fun completeTodo(todo: Todo, tasks: List<Task>? = null) {
        // Not under tablesLock; the local tables are refreshed afterwards by a full bootstrap
        // instead of a merge.
        scope.launch {
            try {
                api.post("todos.put", buildJsonObject {
                    // lastDone is today's ISO date, e.g. 2024-03-05 style yyyy-MM-dd from
                    // LocalDate.toString; tasks is null when no list was passed, otherwise just
                    // the task ids.
                    put("record", rec("id" to todo.id, "lastDone" to LocalDate.now().toString(),
                        "tasks" to tasks?.map { it.id }))
                })
                loadBootstrap()
            } catch (e: Exception) { fail(e) }
        }
    }

    /** Nulstil opgavens lastDone. */
    fun undoToday(todo: Todo) {
        save("todos", rec("id" to todo.id, "lastDone" to null))
    }

    fun setScheduleMode(memberId: Int, mode: String) {
        scope.launch {
            try { tablesLock.withLock {
                api.post("schedule_mode", rec("memberId" to memberId, "mode" to mode))
                // Only the member with the matching id changes; other members and tables are kept
                // as they are.
                _state.update { s -> val t = s.tables
                    s.copy(tables = t.copy(members = t.members.map { if (it.id == memberId) it.copy(scheduleMode = mode) else it })) }
                persistCache()
            } } catch (e: Exception) { fail(e) }
        }
    }

    fun submitFeedback(category: String, message: String, version: String) {
        scope.launch {
            try {
                api.post("submit_feedback", rec("category" to category, "message" to message, "version" to version))
                // Success is reported only through the message; nothing else in state changes.
                _state.update { it.copy(message = "Tak for din feedback") }
            } catch (e: Exception) { fail(e) }
        }
    }

    // ---------- Admin: brugere ----------
    fun loadUsers() {
        scope.launch {
            try {
                val resp = api.post("admin_users")
                // A missing records array gives an empty list; each element must decode as UserRow
                // or the whole load fails into fail.
                val list = resp["records"]?.jsonArray.orEmpty().map { api.json.decodeFromJsonElement(UserRow.serializer(), it) }
                _state.update { it.copy(users = list) }
            } catch (e: Exception) { fail(e) }
        }
    }

    fun createUser(username: String, email: String, password: String, isAdmin: Boolean, memberId: Int? = null) {
        scope.launch {
            try {
                // Username and email are trimmed but the password is sent as typed; a null
                // memberId is sent as given.
                api.post("admin_create_user", rec("username" to username.trim(), "email" to email.trim(), "password" to password, "isAdmin" to isAdmin, "memberId" to memberId))
                _state.update { it.copy(message = "Brugeren er oprettet") }
                // Genindlæs listen efter oprettelse.
                val resp = api.post("admin_users")
                val list = resp["records"]?.jsonArray.orEmpty().map { api.json.decodeFromJsonElement(UserRow.serializer(), it) }
                _state.update { it.copy(users = list) }
            } catch (e: Exception) { fail(e) }
        }
    }

    fun deleteUser(id: Int) {
        scope.launch {
            try {
                api.post("admin_delete_user", rec("id" to id))
                // Local removal after the server call only; no reload of the list follows.
                _state.update { it.copy(users = it.users.filter { u -> u.id != id }) }
            } catch (e: Exception) { fail(e) }
        }
    }

    fun setUserPassword(id: Int, password: String) {
        scope.launch {
            try {
                // Uses the same admin_update_user action as updateUser, but sends only id and
                // password.
                api.post("admin_update_user", rec("id" to id, "password" to password))
                _state.update { it.copy(message = "Adgangskoden er opdateret") }
            } catch (e: Exception) { fail(e) }
        }
    }

    fun updateUser(id: Int, email: String, isAdmin: Boolean) {
        scope.launch {
            try {
                // After the update the list is reloaded from the server rather than patched
                // locally.
                api.post("admin_update_user", rec("id" to id, "email" to email.trim(), "isAdmin" to isAdmin))
                _state.update { it.copy(message = "Brugeren er opdateret") }
                val resp = api.post("admin_users")
                val list = resp["records"]?.jsonArray.orEmpty().map { api.json.decodeFromJsonElement(UserRow.serializer(), it) }
                _state.update { it.copy(users = list) }
            } catch (e: Exception) { fail(e) }
        }
    }

    // ---------- Konto ----------
    fun changePassword(currentPassword: String, newPassword: String) {
        scope.launch {
            try {
                api.post("change_password", rec("currentPassword" to currentPassword, "newPassword" to newPassword))
                _state.update { it.copy(message = "Din adgangskode er ændret") }
            } catch (e: Exception) { fail(e) }
        }
    }

    // ---------- Opdateringer ----------
    /** Tilbyd kun en nyere version end [installedVersionCode]. */
    fun checkUpdates(installedVersionCode: Int) {
        scope.launch {
            try {
                val resp = api.post("updates.get")
                val info = api.json.decodeFromJsonElement(UpdateInfo.serializer(), resp)
                // Strictly greater only: installed 41 with server 42 offers the update, while 41
                // against 41 gives the up-to-date message.
                if (info.versionCode > installedVersionCode) _state.update { it.copy(update = info) }
                else _state.update { it.copy(message = "Du har den nyeste version") }
            } catch (e: Exception) { fail(e) }
        }
    }

    /**
     * Dismisses the offered update by clearing the field checkUpdates sets.
     */
    fun clearUpdate() = _state.update { it.copy(update = null) }

    fun setBaseUrl(url: String) {
        // Blank input, including only spaces, is ignored and changes nothing.
        if (url.isBlank()) return
        store.baseUrl = url
        // Runs on the caller's thread, not the scope, and clears the session because the old token
        // belongs to the previous server.
        store.clearSession()
        _state.value = UiState(booting = false, message = "Serveradresse gemt – log ind igen")
    }

    /** Opret en familie. Gemmer ingen token; der logges ind bagefter. */
    fun register(
        familyName: String,
        email: String,
        username: String,
        password: String,
        password2: String,
        onResult: ((ok: Boolean, error: String?) -> Unit)? = null,
    ) {
        // No token is stored here; the user logs in afterwards through login.
        scope.launch {
            try {
                api.post(
                    "register",
                    rec(
                        "familyName" to familyName.trim(),
                        "email" to email.trim(),
                        "username" to username.trim(),
                        "password" to password,
                        "password2" to password2,
                    ),
                )
                _state.update {
                    it.copy(message = "Familien \"${familyName.trim()}\" er oprettet. Log ind, når den er godkendt.")
                }
                // onResult runs on the scope's IO thread, unlike uploadImage's callback.
                onResult?.invoke(true, null)
            } catch (e: Exception) {
                // The callback gets the error text before fail sets the message, so both the
                // caller and the state learn of the failure.
                onResult?.invoke(false, e.message)
                fail(e)
            }
        }
    }

    /**
     * Upload et billede til [action] og giv den returnerede sti til [onResult]
     * (null, hvis serveren ikke sender en sti, eller ved fejl).
     */
    fun uploadImage(action: String, bytes: ByteArray, fileName: String, mimeType: String,
                    onResult: (String?) -> Unit) {
        scope.launch {
            try {
                // Uses the multipart request instead of post; action names the server endpoint.
                val resp = api.postMultipart(action, bytes, fileName, mimeType)
                // A reply without a path gives null, the same value the callback gets on error.
                val path = resp["path"]?.jsonPrimitive?.contentOrNull
                // Switches to the main thread so the callback can touch UI directly.
                withContext(Dispatchers.Main) { onResult(path) }
            } catch (e: Exception) {
                // fail runs before the callback, so the error message is already in state when
                // onResult(null) runs.
                fail(e)
                withContext(Dispatchers.Main) { onResult(null) }
            }
        }
    }

    // ---------- Påmindelser ----------
    fun resyncReminders() {
        // Resyncing turns reminders on if they were off, persisting the flag, updating state and
        // enqueueing the periodic work.
        if (!store.remindersEnabled) {
            store.remindersEnabled = true
            _state.update { it.copy(remindersEnabled = true) }
            scheduleReminders(true)
        }
        // Runs on the caller's thread with the tables currently in state; whatever sync returns is
        // shown in the message.
        val n = ReminderScheduler.sync(context, _state.value.tables, store)
        notify("$n påmindelser planlagt")
    }

    fun setTheme(theme: String) {
        // Stored first so the next start reads the same theme into the initial UiState.
        store.theme = theme
        _state.update { it.copy(theme = theme) }
    }

    fun setReminders(enabled: Boolean) {
        // Flag is persisted before scheduling so the next start's init makes the same choice.
        store.remindersEnabled = enabled
        _state.update { it.copy(remindersEnabled = enabled) }
        scheduleReminders(enabled)
    }

    fun sendTestReminder() {
        // One-shot work with test set true in its input data, separate from the unique periodic
        // work.
        val req = OneTimeWorkRequestBuilder<ReminderWorker>()
            .setInputData(workDataOf("test" to true)).build()
        WorkManager.getInstance(context).enqueue(req)
        _state.update { it.copy(message = "Testpåmindelse sendt") }
    }

    // ---------- Retter + Madplan ----------
    /** Gem retten og dens ingredienser. En eksisterende ret beholder sin side; ellers bruges [pageId]. */
    fun saveDish(
        existing: Dish?,
        name: String,
        recipe: String?,
        image: String?,
        pageId: Int?,
        items: List<DishDraftItem>,
    ) {
        // Not under tablesLock; the final loadBootstrap takes it and brings in all changes.
        scope.launch {
            try {
                // Existing page wins: editing a dish with pageId 5 while pageId 9 is passed keeps
                // 5; a new dish takes 9, or null if none.
                val resolvedPageId = existing?.pageId ?: pageId
                val saved = api.post(
                    "dishes.put",
                    buildJsonObject {
                        put(
                            "record",
                            rec(
                                "id" to existing?.id,
                                "name" to name,
                                "recipe" to recipe,
                                "image" to image,
                                "pageId" to resolvedPageId,
                            ),
                        )
                    },
                )
                // The returned record is decoded for its id, which a new dish only gets from the
                // server; a reply without a record throws before any ingredient is touched.
                val dish = api.json.decodeFromJsonElement(
                    Dish.serializer(),
                    saved["record"]?.jsonObject ?: throw ApiException("Serveren svarede uden ret"),
                )
                // Ingredienser, der ikke længere er med, slettes; resten gemmes i den nye rækkefølge.
                val oldItems = _state.value.tables.dishItems.filter { it.dishId == dish.id }
                // Drafts with id 0 are new rows and are never counted as kept.
                val keptIds = items.mapNotNull { if (it.id != 0) it.id else null }.toSet()
                // Example: old ids 10, 11, 12 and drafts [11, new, 10] delete 12, then put 11 with
                // sortOrder 0, the new row with 1 and 10 with 2.
                oldItems.filter { it.id !in keptIds }.forEach {
                    // Calls run one after another; if one throws, earlier deletes and puts stay
                    // done on the server and no bootstrap runs.
                    api.post("dish_items.delete", rec("id" to it.id))
                }
                items.forEachIndexed { idx, item ->
                    api.post(
                        "dish_items.put",
                        buildJsonObject {
                            put(
                                "record",
                                rec(
                                    "id" to item.id.takeIf { it != 0 },
                                    "dishId" to dish.id,
                                    "name" to item.name,
                                    "amount" to item.amount,
                                    "unit" to item.unit,
                                    "sortOrder" to idx,
                                ),
                            )
                        },
                    )
                }
                // Loaded before the message is set, since loadBootstrap only copies fields and
                // leaves the message as is.
                loadBootstrap()
                _state.update { it.copy(message = "Retten er gemt") }
            } catch (e: Exception) { fail(e) }
        }
    }

    /** Placer retter i Madplanen for [weekStart]. */
    fun planMeals(pageId: Int, weekStart: LocalDate, dishIds: List<Int>) {
        scope.launch {
            try {
                // One meal_plans.put per dish id, each with quantity "1" as a string; an empty
                // list posts nothing and only reloads.
                dishIds.forEach { dishId ->
                    api.post(
                        "meal_plans.put",
                        buildJsonObject {
                            put(
                                "record",
                                rec(
                                    "pageId" to pageId,
                                    "weekStart" to weekStart.toString(),
                                    "source" to "dish",
                                    "dishId" to dishId,
                                    "quantity" to "1",
                                ),
                            )
                        },
                    )
                }
                loadBootstrap()
                _state.update { it.copy(message = "Tilføjet til madplanen") }
            } catch (e: Exception) { fail(e) }
        }
    }

    // ---------- Indkøbslister ----------
    /** Afslut listen med de givne varer. */
    fun finishList(list: TodoList, items: List<Item>) {
        // Only the given items are deleted, one call each; the list itself is not deleted and is
        // used only for its name in the message.
        scope.launch {
            try {
                items.forEach { api.post("items.delete", rec("id" to it.id)) }
                loadBootstrap()
                _state.update { it.copy(message = "\"${list.name}\" er afsluttet") }
            } catch (e: Exception) { fail(e) }
        }
    }

    /** Opret en ny liste på [pageId] og læg varerne på den. */
    fun addItemsToNewList(name: String, pageId: Int?, rows: List<Triple<String, Double?, String?>>) {
        scope.launch {
            try {
                // The list is created first because its server id is needed for every item.
                val created = api.post("lists.put", buildJsonObject {
                    put("record", rec("name" to name, "pageId" to pageId, "repeat" to "none"))
                })
                // A reply without a numeric record id throws before any item is posted.
                val listId = created["record"]?.jsonObject?.get("id")?.jsonPrimitive?.intOrNull
                    ?: throw ApiException("Listen kunne ikke oprettes")
                // Each row is text, amount and unit; null amount or unit is sent as given.
                rows.forEach { (text, amount, unit) ->
                    api.post("items.put", buildJsonObject {
                        put("record", rec("listId" to listId, "pageId" to pageId,
                            "text" to text, "amount" to amount, "unit" to unit))
                    })
                }
                loadBootstrap()
                _state.update { it.copy(message = "Varerne er lagt på \"$name\"") }
            } catch (e: Exception) { fail(e) }
        }
    }

    /** Tilføj manglende varer til en eksisterende liste. */
    fun addMissingItems(listId: Int, pageId: Int?, rows: List<Triple<String, Double?, String?>>) {
        scope.launch {
            try {
                // Same item posting as addItemsToNewList, but into an existing list id; an empty
                // rows list just reloads.
                rows.forEach { (text, amount, unit) ->
                    api.post("items.put", buildJsonObject {
                        put("record", rec("listId" to listId, "pageId" to pageId,
                            "text" to text, "amount" to amount, "unit" to unit))
                    })
                }
                loadBootstrap()
                _state.update { it.copy(message = "Lagt til") }
            } catch (e: Exception) { fail(e) }
        }
    }

    /** Kør en af de fulde handlinger (CompleteTodo, FinishList, AddMissingItems) i repoets scope. */
    internal fun launch(action: suspend () -> Unit) { scope.launch { action() } }

    // ---------- intern hjælp ----------
    private fun scheduleReminders(enabled: Boolean) {
        // Called from init, setReminders and resyncReminders with the desired on or off state.
        val wm = WorkManager.getInstance(context)
        // Cancels by the same unique name used below, so only this periodic work is affected.
        if (!enabled) { wm.cancelUniqueWork("event-reminders"); return }
        // WorkManager runs periodic work at least 15 minutes apart, and only while a network is
        // connected.
        val work = PeriodicWorkRequestBuilder<ReminderWorker>(15, TimeUnit.MINUTES)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()).build()
        // UPDATE keeps an existing enqueued work under this name and updates its spec rather than
        // starting a second one.
        wm.enqueueUniquePeriodicWork("event-reminders", ExistingPeriodicWorkPolicy.UPDATE, work)
    }

    /**
     * Decoding uses the table name to choose the record type; a record that doesn't decode throws
     * out of update, to the caller's catch.
     */
    internal fun merge(table: String, recObj: JsonObject) {
        val j = api.json
        // Table names not listed leave tables unchanged.
        _state.update { s -> val t = s.tables
            s.copy(tables = when (table) {
                "pages" -> t.copy(pages = t.pages.upsert(j.decodeFromJsonElement(Page.serializer(), recObj)) { it.id })
                "categories" -> t.copy(categories = t.categories.upsert(j.decodeFromJsonElement(Category.serializer(), recObj)) { it.id })
                "members" -> t.copy(members = t.members.upsert(j.decodeFromJsonElement(Member.serializer(), recObj)) { it.id })
                "lists" -> t.copy(lists = t.lists.upsert(j.decodeFromJsonElement(TodoList.serializer(), recObj)) { it.id })
                "items" -> t.copy(items = t.items.upsert(j.decodeFromJsonElement(Item.serializer(), recObj)) { it.id })
                "todos" -> t.copy(todos = t.todos.upsert(j.decodeFromJsonElement(Todo.serializer(), recObj)) { it.id })
                "events" -> t.copy(events = t.events.upsert(j.decodeFromJsonElement(Event.serializer(), recObj)) { it.id })
                "shows" -> t.copy(shows = t.shows.upsert(j.decodeFromJsonElement(Show.serializer(), recObj)) { it.id })
                "collection_items" -> t.copy(collection = t.collection.upsert(j.decodeFromJsonElement(CollectionItem.serializer(), recObj)) { it.id })
                "schedules" -> t.copy(schedules = t.schedules.upsert(j.decodeFromJsonElement(Schedule.serializer(), recObj)) { it.id })
                "ferie_periods" -> t.copy(feriePeriods = t.feriePeriods.upsert(j.decodeFromJsonElement(FeriePeriod.serializer(), recObj)) { it.id })
                "storage_locations" -> t.copy(storageLocations = t.storageLocations.upsert(j.decodeFromJsonElement(StorageLocation.serializer(), recObj)) { it.id })
                "storage_items" -> t.copy(storage = t.storage.upsert(j.decodeFromJsonElement(StorageItem.serializer(), recObj)) { it.id })
                "dishes" -> t.copy(dishes = t.dishes.upsert(j.decodeFromJsonElement(Dish.serializer(), recObj)) { it.id })
                "dish_items" -> t.copy(dishItems = t.dishItems.upsert(j.decodeFromJsonElement(DishItem.serializer(), recObj)) { it.id })
                "meal_plans" -> t.copy(mealPlans = t.mealPlans.upsert(j.decodeFromJsonElement(MealPlan.serializer(), recObj)) { it.id })
                "meal_parts" -> t.copy(mealParts = t.mealParts.upsert(j.decodeFromJsonElement(MealPart.serializer(), recObj)) { it.id })
                "archive" -> t.copy(archive = t.archive.upsert(j.decodeFromJsonElement(ArchiveEntry.serializer(), recObj)) { it.id })
                else -> t
            })
        }
    }

    /**
     * Replaces only the first element with the same key, keeping its position, else appends: ids
     * [1, 2, 3] with item 2 replace index 1, with item 7 give [1, 2, 3, 7].
     */
    private fun <T> List<T>.upsert(item: T, key: (T) -> Int): List<T> {
        val idx = indexOfFirst { key(it) == key(item) }
        // toMutableList makes a new list, so the receiver and the old state are not modified.
        return if (idx >= 0) toMutableList().also { it[idx] = item } else this + item
    }

    /**
     * Removes every row with the id; an unknown table name or an id not present leaves tables
     * unchanged.
     */
    internal fun removeLocal(table: String, id: Int) {
        _state.update { s -> val t = s.tables
            s.copy(tables = when (table) {
                "pages" -> t.copy(pages = t.pages.filterNot { it.id == id })
                "categories" -> t.copy(categories = t.categories.filterNot { it.id == id })
                "lists" -> t.copy(lists = t.lists.filterNot { it.id == id })
                "items" -> t.copy(items = t.items.filterNot { it.id == id })
                "todos" -> t.copy(todos = t.todos.filterNot { it.id == id })
                "events" -> t.copy(events = t.events.filterNot { it.id == id })
                "shows" -> t.copy(shows = t.shows.filterNot { it.id == id })
                "collection_items" -> t.copy(collection = t.collection.filterNot { it.id == id })
                "members" -> t.copy(members = t.members.filterNot { it.id == id })
                "storage_locations" -> t.copy(storageLocations = t.storageLocations.filterNot { it.id == id })
                "storage_items" -> t.copy(storage = t.storage.filterNot { it.id == id })
                "dishes" -> t.copy(dishes = t.dishes.filterNot { it.id == id })
                "dish_items" -> t.copy(dishItems = t.dishItems.filterNot { it.id == id })
                "meal_plans" -> t.copy(mealPlans = t.mealPlans.filterNot { it.id == id })
                "archive" -> t.copy(archive = t.archive.filterNot { it.id == id })
                "meal_parts" -> t.copy(mealParts = t.mealParts.filterNot { it.id == id })
                "schedules" -> t.copy(schedules = t.schedules.filterNot { it.id == id })
                "ferie_periods" -> t.copy(feriePeriods = t.feriePeriods.filterNot { it.id == id })
                else -> t
            })
        }
    }

    /**
     * Without a user nothing is written, so a cache always holds a user when restoreCache reads
     * it.
     */
    internal fun persistCache() {
        val s = _state.value
        val user = s.user ?: return
        // Permissions and page permissions are not passed, so the cached Bootstrap gets their
        // default values.
        val b = Bootstrap(ok = true, appVersion = s.appVersion, user = user, tables = s.tables)
        store.cache = api.json.encodeToString(Bootstrap.serializer(), b)
    }

    /**
     * Catch target for most launched actions; it also resets booting and busy so a failed login or
     * startup doesn't stay stuck.
     */
    internal fun fail(e: Exception) {
        // 401: sessionen er udløbet.
        if (e is ApiException && e.unauthorized) { store.clearSession()
            _state.value = UiState(booting = false, message = "Sessionen er udløbet. Log ind igen."); return }
        // An ApiException's text is shown as is; other errors get a network prefix, e.g. an
        // IOException "timeout" gives "Netværksfejl: timeout", and a null message gives "ukendt".
        _state.update { it.copy(booting = false, busy = false, message = (e as? ApiException)?.message ?: "Netværksfejl: ${e.message ?: "ukendt"}") }
    }
}
