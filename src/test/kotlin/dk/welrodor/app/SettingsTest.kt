/*
 * Drives the Mere settings screen through the UI and checks each effect on the server, in the
 * store or in WorkManager. Form fields are found by label among text inputs, taking the last
 * match, so an open dialog's field wins over the screen behind it. Direct API calls log in, list
 * users and read bootstrap to confirm what the UI saved. Most tests work as the signed-in admin.
 * The permissions test creates a member and relaunches as that member.
 */
package dk.welrodor.app

import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.work.WorkInfo
import androidx.work.WorkManager
import dk.welrodor.app.data.rec
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsTest : StubbedApp() {
    private fun field(label: String) = compose.onAllNodes(hasSetTextAction() and hasText(label)).onLast()
    /**
     * The index counts from 0 among clickable nodes with that text, so 1 is the second match.
     */
    private fun clickNth(text: String, i: Int) = compose.onAllNodes(hasText(text) and hasClickAction())[i].performClick()
    /**
     * Logs in over the API and returns the reply object, from which callers read the token or
     * email.
     */
    private fun login(user: String, password: String) = runBlocking {
        api.post("token_login", rec("username" to user, "password" to password, "remember" to true))
    }
    private fun usernames() = runBlocking { api.post("admin_users")["records"]!!.jsonArray.map { it.jsonObject["username"]!!.jsonPrimitive.content } }
    private fun reminders() = WorkManager.getInstance(app).getWorkInfosForUniqueWork("event-reminders").get()

    /**
     * Signs in, launches and opens Mere, returning the scenario so a test can close it before
     * relaunching.
     */
    private fun openSettings() = signIn().let { start().also { click("Mere") } }

    @Test
    fun themeSurvivesRestart() {
        val first = openSettings()
        click("Mørkt")
        // The choice must reach the store before the first launch closes, because the restart
        // reads the theme from there.
        until { store.theme == "dark" }
        first.close()
        start().also { assertEquals("dark", vm(it).state.value.theme) }
        click("Mere")
        // After the restart, the last clickable dark option, the selector's, must show as
        // selected.
        compose.onAllNodes(hasText("Mørkt") and hasClickAction()).onLast().assertIsSelected()
    }

    @Test
    fun remindersSwitchOnAndOff() {
        openSettings()
        click("Påmindelser")
        until { reminders().any { it.state == WorkInfo.State.ENQUEUED } }
        click("Påmindelser")
        // Switching off must leave no enqueued reminder work, and the store's flag must be false.
        until { reminders().none { it.state == WorkInfo.State.ENQUEUED } }
        assertTrue(!store.remindersEnabled)
    }

    @Test
    fun sideloadCheckReportsNewerVersion() {
        openSettings()
        click("Tjek for opdatering")
        waitFor("Du har den nyeste version")
        click("Luk")
        // A version code one above the build's own makes the server offer an update with that name
        // and notes.
        server.publishUpdate(BuildConfig.VERSION_CODE + 1, "9.9.9", "Nye farver")
        click("Tjek for opdatering")
        waitFor("Ny version 9.9.9")
        waitFor("Nye farver")
        click("Hent")
        // Hent opens the server's APK download address, which Robolectric records as the next
        // started activity's data.
        assertEquals("${server.baseUrl}/downloads/welrodor.apk", shadowOf(app).nextStartedActivity.dataString)
    }

    @Test
    fun passwordChangesAndWrongCurrentIsRefused() {
        openSettings()
        // The wrong current password is tried first and must be refused. The right one then
        // changes the password, so the order of the pairs matters.
        listOf("forkert" to "Den nuværende adgangskode er forkert", "hemmelig1" to "Din adgangskode er ændret").forEach { (current, shown) ->
            click("Skift adgangskode")
            field("Nuværende adgangskode").performTextInput(current)
            field("Ny adgangskode").performTextInput("hemmelig2")
            click("Gem")
            waitFor(shown)
        }
        // Logging in with the new password checks that the change reached the server.
        login("anna", "hemmelig2")
    }

    @Test
    fun adminCreatesEditsResetsAndDeletesUser() {
        openSettings()
        click("Tilføj bruger")
        field("Brugernavn").performTextInput("bo")
        field("E-mail").performTextInput("bo@example.dk")
        field("Adgangskode").performTextInput("bo-kode1")
        click("Opret")
        waitFor("bo@example.dk")

        // Index 1 picks the second edit button, expected to belong to the user just created.
        compose.onAllNodesWithContentDescription("Rediger")[1].performClick()
        field("E-mail").performTextReplacement("bo@hansen.dk")
        click("Gem")
        waitFor("bo@hansen.dk")

        clickNth("Nulstil kode", 1)
        field("Ny adgangskode").performTextInput("bo-kode2")
        click("Gem")
        waitFor("Adgangskoden er opdateret")
        // Logging in as the new user with the reset password proves the reset, and the email in
        // the reply proves the edit.
        assertEquals("bo@hansen.dk", login("bo", "bo-kode2")["email"]!!.jsonPrimitive.content)

        // The last delete button is the new user's row, and the second click confirms in the
        // dialog.
        compose.onAllNodesWithContentDescription("Slet").onLast().performClick()
        click("Slet")
        waitGone("bo@hansen.dk")
        assertEquals(listOf("anna"), usernames())
    }

    @Test
    fun hiddenPageAndAdminPanesAreGoneForAMember() {
        signIn()
        // The member is created directly on the server, so only the permission change goes through
        // the UI.
        runBlocking { api.post("admin_create_user", rec("username" to "bo", "email" to "", "password" to "bo-kode1", "isAdmin" to false)) }
        val first = start()
        click("Mere")
        click("Rettigheder")
        clickNth("Skjult", 1) // Lister
        // Before switching to the member, the server must already hold a stored page permission.
        until { runBlocking { api.post("bootstrap")["pagePermissions"]!!.jsonArray.isNotEmpty() } }
        first.close()

        // Swapping the stored token for the member's and clearing the cache makes the next launch
        // load everything as that member.
        store.token = login("bo", "bo-kode1")["token"]!!.jsonPrimitive.content
        store.cache = null
        val scenario = start()
        until { vm(scenario).state.value.user?.username == "bo" }
        waitFor("Opgaver")
        assertTrue(compose.onAllNodesWithText("Lister").fetchSemanticsNodes().isEmpty())
        click("Mere")
        waitFor("Skift adgangskode")
        listOf("Brugere", "Tilføj bruger", "Administrer ferie").forEach {
            // performScrollToNode throws when no node has the text, so a failure here shows the
            // admin entry is absent.
            assertTrue(it, runCatching { compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(it)) }.isFailure)
        }
    }

    @Test
    fun adminAddsAndDeletesHolidayPeriod() {
        openSettings()
        click("Administrer ferie")
        click("Tilføj ferie")
        field("Navn").performTextInput("Sommerferie")
        click("Gem")
        waitFor("Sommerferie")
        // Reads bootstrap until the server holds exactly one holiday period.
        until { runBlocking { api.post("bootstrap")["tables"]!!.jsonObject["ferie_periods"]!!.jsonArray.size == 1 } }
        click("Sommerferie")
        click("Slet")
        waitFor("Slet ferie?")
        click("Slet")
        waitGone("Sommerferie")
        // After confirming, the server's holiday list must be empty again, not just the screen.
        until { runBlocking { api.post("bootstrap")["tables"]!!.jsonObject["ferie_periods"]!!.jsonArray.isEmpty() } }
    }
}
