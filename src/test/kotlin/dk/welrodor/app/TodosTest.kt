package dk.welrodor.app

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import dk.welrodor.app.data.rec
import dk.welrodor.app.util.Dates
import dk.welrodor.app.util.TodoLogic
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TodosTest : StubbedApp() {
    /**
     * Matches editable nodes by their label text; onLast takes the last match when several fields
     * share it.
     */
    private fun field(label: String) = compose.onAllNodes(hasSetTextAction() and hasText(label)).onLast()
    private fun icon(desc: String) = compose.onAllNodes(hasContentDescription(desc) and hasClickAction()).onFirst().performClick()
    /**
     * The record has no id, so the StubServer inserts it and the reply's record carries the new
     * id. For example, put("members", "name" to "Bo") returns Bo's id.
     */
    private fun put(table: String, vararg f: Pair<String, Any?>) =
        runBlocking { api.post("$table.put", buildJsonObject { put("record", rec(*f)) })["record"]!!.jsonObject["id"]!!.jsonPrimitive.int }
    private fun table(name: String) = runBlocking { api.post("bootstrap") }["tables"]!!.jsonObject[name]!!.jsonArray.map { it.jsonObject }
    /**
     * The first member is the one registration made for the admin, because the StubServer inserts
     * it before anything else and keeps rows in insertion order.
     */
    private fun annaMember() = table("members").first()["id"]!!.jsonPrimitive.int

    @Test
    fun completeRepeatingAndOneOffTodosAndUndo() {
        signIn()
        // Seeded on the server before the app is launched.
        put("todos", "title" to "Ring til tandlæge")
        val scenario = start()
        click("Opgaver")
        icon("Ny opgave")
        field("Titel").performTextInput("Støvsug")
        click("Tilføj delopgave"); click("Tilføj delopgave")
        // Relies on the two new subtask fields being the third and fourth editable nodes on
        // screen.
        compose.onAllNodes(hasSetTextAction())[2].performTextInput("Stue")
        compose.onAllNodes(hasSetTextAction())[3].performTextInput("Køkken")
        click("Hver uge")
        click("Gem")
        // "0/2" confirms that both subtasks were saved and that none is done.
        waitFor("0/2 delopgaver")

        click("Støvsug")
        click("Udført")
        waitFor("udført i dag")
        val today = Dates.today()
        val todo = vm(scenario).state.value.todos.single { it.title == "Støvsug" }
        assertEquals(listOf("Stue", "Køkken"), todo.tasks!!.map { it.text })
        assertTrue(TodoLogic.doneOn(todo, today))
        assertTrue(TodoLogic.isDue(todo, today.plusWeeks(1)))
        assertFalse(TodoLogic.isDue(todo, today.plusDays(1)))

        click("Støvsug")
        click("Fortryd i dag")
        waitGone("udført i dag")
        // A missing key also reads as null here. The StubServer drops keys sent as null, so this
        // holds once the undo clears lastDone.
        assertNull(table("todos").single { it["title"]!!.jsonPrimitive.content == "Støvsug" }["lastDone"])

        click("Ring til tandlæge")
        click("Udført")
        waitGone("Ring til tandlæge")
        assertEquals(listOf("Støvsug"), table("todos").map { it["title"]!!.jsonPrimitive.content })
        assertEquals(listOf("Støvsug" to "todo", "Ring til tandlæge" to "todo"),
            table("archive").map { it["name"]!!.jsonPrimitive.content to it["kind"]!!.jsonPrimitive.content })
        // Støvsug's entry carries two items, one per subtask.
        assertEquals(2, table("archive").first()["items"]!!.jsonArray.size)
    }

    @Test
    fun ownEditScopeCannotEditAnotherMembersTodo() {
        signIn()
        val todosPage = table("pages").single { it["type"]!!.jsonPrimitive.content == "todos" }["id"]!!.jsonPrimitive.int
        val bo = put("members", "name" to "Bo")
        put("todos", "title" to "Annas opgave", "memberId" to annaMember())
        put("todos", "title" to "Bos opgave", "memberId" to bo)
        runBlocking {
            val userId = api.post("admin_create_user", rec("username" to "bo", "email" to "bo@example.dk",
                "password" to "hemmelig2", "isAdmin" to false, "memberId" to bo))["id"]!!.jsonPrimitive.int
            api.post("page_permission_set", rec("pageId" to todosPage, "userId" to userId, "permission" to "edit",
                "taskEditScope" to "own"))
            store.token = api.post("token_login", rec("username" to "bo", "password" to "hemmelig2"))["token"]!!.jsonPrimitive.content
        }
        start()
        click("Opgaver")
        waitFor("Annas opgave")
        compose.onNode(hasContentDescription("Rediger") and hasParent(hasText("Bos opgave"))).assertExists()
        compose.onNode(hasContentDescription("Rediger") and hasParent(hasText("Annas opgave"))).assertDoesNotExist()
        click("Annas opgave")
        waitFor("Luk")
        compose.onNode(hasText("Udført")).assertDoesNotExist()
        compose.onNode(hasText("Rediger")).assertDoesNotExist()
    }

    @Test
    fun scheduleEntryOnMondayWithThatDaysEventsAndTodosAndModeSticks() {
        signIn()
        val anna = annaMember()
        // startOfWeek gives Monday, so Svømning falls on the selected day, and Tandlæge, two days
        // later, must stay hidden.
        val monday = Dates.startOfWeek(Dates.today())
        put("events", "title" to "Svømning", "date" to Dates.iso(monday), "time" to "16:00", "memberIds" to listOf(anna))
        put("events", "title" to "Tandlæge", "date" to Dates.iso(monday.plusDays(2)), "memberIds" to listOf(anna))
        put("todos", "title" to "Pak taske", "memberId" to anna)
        var scenario = start()
        click("Ugeplan")
        click("Mandag")
        waitFor("Hele ugen")
        icon("Nyt skemapunkt")
        field("Titel").performTextInput("Morgenmad")
        field("Fra").performTextInput("07:30")
        click("Gem")
        waitFor("Morgenmad")
        waitFor("Svømning")
        waitFor("Pak taske")
        compose.onNode(hasText("Tandlæge")).assertDoesNotExist()
        val entry = table("schedules").single()
        // The entry is stored under Monday's date and under Anna's member, whose schedule page
        // registration created.
        assertEquals(Dates.iso(monday), entry["date"]!!.jsonPrimitive.content)
        assertEquals(anna, entry["memberId"]!!.jsonPrimitive.int)

        click("Billeder")
        waitFor("Tekst")
        // Polls the server until the chosen mode is saved on Anna's member, so the relaunch below
        // starts only after it is stored.
        until { table("members").single { it["id"]!!.jsonPrimitive.int == anna }["scheduleMode"]!!.jsonPrimitive.content == "pictogram" }
        scenario.close()
        scenario = start()
        click("Ugeplan")
        // Seeing Tekst again after a fresh launch shows that pictogram mode was kept.
        waitFor("Tekst")
    }
}
