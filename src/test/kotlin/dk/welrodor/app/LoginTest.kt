/*
 * UI tests for signing up, logging in and out, switching the server address and sending feedback.
 * Each result is checked on screen and in SessionStore or on the StubServer. Approval is done on
 * the server through approveAll. The address test starts a second StubServer, which the finally
 * block always stops.
 */
package dk.welrodor.app

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import dk.welrodor.stub.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoginTest : StubbedApp() {
    private fun field(label: String) = compose.onAllNodes(hasSetTextAction() and hasText(label)).onLast()

    @Test
    fun registerWaitForApprovalLogOutAndBackIn() {
        start()
        click("Opret en ny familie")
        field("Familiens navn").performTextInput("Familien Berg")
        field("E-mail").performTextInput("mia@example.dk")
        field("Brugernavn").performTextInput("mia")
        field("Adgangskode").performTextInput("hemmelig1")
        field("Gentag adgangskode").performTextInput("hemmelig1")
        click("Opret")
        // The registration form has closed, leaving the login form, where the password is typed
        // once more.
        waitGone("Gentag adgangskode")
        field("Adgangskode").performTextInput("hemmelig1")
        click("Log ind")
        waitFor("Familien afventer godkendelse")
        // A token is stored even while the family waits for approval, and the bootstrap cache is
        // written after it.
        assertNotNull(store.token)
        until { store.cache != null }

        server.approveAll()
        click("Tjek igen")
        waitFor("Mere")
        click("Mere")
        click("Log ud")
        waitFor("Du er logget ud")
        waitFor("Husk mig")
        // The name is remembered; a wrong password shows the server's error.
        compose.onNodeWithText("mia").assertExists()
        field("Adgangskode").performTextInput("forkert")
        click("Log ind")
        waitFor("Forkert")
        // The text is replaced rather than typed, so the wrong password doesn't stay in the field.
        field("Adgangskode").performTextReplacement("hemmelig1")
        click("Log ind")
        waitFor("Mere")
    }

    @Test
    fun serverAddressIsChangedFromTheLoginScreen() {
        val other = StubServer().start()
        try {
            // Only the second instance knows "ole".
            store.baseUrl = other.baseUrl
            signIn("ole", family = "Familien Holm")
            other.approveAll()
            // The session is dropped and the address points back at the first server. Logging in
            // as the second account can then only work once the address is switched on the login
            // screen.
            store.clearSession()
            store.baseUrl = server.baseUrl
            start()
            click("Skift")
            field("Adresse").performTextReplacement(other.baseUrl)
            click("Gem")
            field("Brugernavn eller e-mail").performTextInput("ole")
            field("Adgangskode").performTextInput("hemmelig1")
            click("Log ind")
            waitFor("Mere")
        } finally { other.stop() }
    }

    @Test
    fun feedbackReachesTheServer() {
        signIn()
        start()
        click("Mere")
        click("Send feedback")
        click("Idé")
        field("Besked").performTextInput("Mere farve")
        click("Send")
        // Feedback is sent asynchronously, so the test polls until the server has recorded it.
        until { server.feedback.isNotEmpty() }
        assertEquals("Mere farve", server.feedback.single().message)
        assertEquals("Idé", server.feedback.single().category)
    }
}
