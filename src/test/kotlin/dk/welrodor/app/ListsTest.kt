/*
 * UI tests for the lists screen, checked both on screen and in the state read through
 * vm(scenario). The first test takes one weekly list through creation, adding, ticking, editing,
 * finishing and archiving. The second holds back a bootstrap reply on the server while a list is
 * saved. The helpers pick the last matching text field, the first clickable icon with a given
 * content description, and the unlabeled button inside a row.
 */
package dk.welrodor.app

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ListsTest : StubbedApp() {
    /**
     * Uses the last match, so a field in a dialog wins over a field with the same label behind it.
     */
    private fun field(label: String) = compose.onAllNodes(hasSetTextAction() and hasText(label)).onLast()
    private fun icon(desc: String) = compose.onAllNodes(hasContentDescription(desc) and hasClickAction()).onFirst().performClick()
    /** The unlabeled delete button in an item's row. */
    private fun deleteIn(row: String) = compose.onNode(hasParent(hasText(row)) and
        SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button)).performClick()

    /**
     * Amount and price are typed only when given; otherwise those fields stay empty.
     */
    private fun addItem(text: String, amount: String = "", price: String = "") {
        field("Vare").performTextInput(text)
        if (amount.isNotEmpty()) field("Antal").performTextInput(amount)
        if (price.isNotEmpty()) field("Pris").performTextInput(price)
        click("Tilføj")
    }

    @Test
    fun weeklyListItemsCountsFinishAndArchive() {
        signIn()
        val scenario = start()
        click("Lister")
        icon("Ny liste")
        field("Navn").performTextInput("Indkøb")
        click("Hver uge")
        click("Gem")
        click("Ingen varer")

        icon("Tilføj vare")
        click("Tilføj") // disabled while the text is empty
        addItem("Mælk", "2", "12,5")
        addItem("Brød")
        addItem("Ost")
        until { vm(scenario).state.value.items.size == 3 }
        // Amount 2 and a price typed as 12,5 show with two decimals and a decimal comma.
        waitFor("2  · 12,50 kr.")

        click("Mælk") // ticks it
        until { vm(scenario).state.value.items.any { it.text == "Mælk" && it.checked } }
        icon("Rediger")
        compose.onNode(hasText("Gentages") and hasParent(hasText("Brød"))).performClick()
        deleteIn("Ost")
        // Ost is gone, Mælk stays non-recurring, and Brød was toggled to recurring.
        until { vm(scenario).state.value.items.map { it.text to it.recurring } == listOf("Mælk" to 0, "Brød" to 1) }

        icon("Tilbage")
        // One of the two remaining items is still unticked.
        waitFor("1 af 2 tilbage")
        click("1 af 2 tilbage")
        click("Afslut")
        // The second Afslut confirms the first one, and the last match is the confirm button.
        compose.onAllNodes(hasText("Afslut") and hasClickAction()).onLast().performClick()
        waitFor("Ingen varer")
        val s = vm(scenario).state.value
        assertEquals(listOf("Indkøb"), s.lists.map { it.name })
        assertTrue(s.items.isEmpty())
        val entry = s.archive.single()
        // Finishing keeps the weekly list but empties it. The archive entry records each item
        // together with whether it was ticked.
        assertEquals(listOf("Mælk" to true, "Brød" to false), entry.items!!.map { it.text to it.checked })

        click("Hjem")
        click("Arkiv")
        waitFor("✓ Mælk")
        waitFor("○ Brød")
        icon("Slet")
        compose.onAllNodes(hasText("Slet") and hasClickAction()).onLast().performClick()
        waitFor("Arkivet er tomt")
        until { vm(scenario).state.value.archive.isEmpty() }
    }

    /** A refresh whose reply was read before a new list was saved doesn't take the list away again. */
    @Test
    fun listSavedWhileARefreshIsOnItsWayStays() {
        signIn()
        val scenario = start()
        val state = vm(scenario).state
        click("Lister")
        until { state.value.loggedIn && !state.value.refreshing }
        val read = CountDownLatch(1)
        // The hook resets itself first, so only this one bootstrap reply is held back. The latch
        // tells the test that the request has arrived at the server.
        server.beforeBootstrapReply = {
            server.beforeBootstrapReply = {}
            read.countDown()
            // The reply waits until the app shows the saved list, or five seconds at most.
            val end = System.currentTimeMillis() + 5_000
            while (state.value.lists.isEmpty() && System.currentTimeMillis() < end) Thread.sleep(20)
        }
        vm(scenario).refresh()
        // The list is saved only after the refresh has reached the server, so the refresh's reply
        // can predate the save.
        assertTrue(read.await(10, TimeUnit.SECONDS))
        icon("Ny liste")
        field("Navn").performTextInput("Indkøb")
        click("Gem")
        // Passes only once the refresh has finished and the saved list is still the only list in
        // the state.
        until(15_000) { !state.value.refreshing && state.value.lists.map { it.name } == listOf("Indkøb") }
    }
}
