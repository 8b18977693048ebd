/*
 * Sets up Robolectric UI tests that run the app against a local StubServer. JUnit builds a fresh
 * instance for each test, so construction starts a new server on a free port. pointAtServer then
 * aims the SessionStore at that server, clears the WorkManager and androidx.startup statics and
 * reruns startup initialization. Tests usually call signIn, which registers and logs in through
 * api and saves the token, before start launches MainActivity. The other helpers poll the Compose
 * semantics tree for text, scroll lazy lists to reach it, click, and read the activity's
 * AppViewModel.
 */
package dk.welrodor.app

import android.app.Application
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.lifecycle.ViewModelProvider
import androidx.startup.AppInitializer
import androidx.work.impl.WorkManagerImpl
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import dk.welrodor.app.data.ApiClient
import dk.welrodor.app.data.SessionStore
import dk.welrodor.app.data.rec
import dk.welrodor.stub.StubServer
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.robolectric.Robolectric
import org.robolectric.annotation.Config

/** The app under Robolectric, on a phone-sized screen, against the server stand-in on this machine. */
@Config(qualifiers = "w320dp-h800dp")
abstract class StubbedApp {
    @get:Rule val compose = createEmptyComposeRule()
    val server = StubServer().start()
    val app: Application = ApplicationProvider.getApplicationContext()
    val store = SessionStore(app)
    val api = ApiClient(store)

    @Before fun pointAtServer() {
        store.baseUrl = server.baseUrl
        // Robolectric installs no manifest providers and names no process: start WorkManager as a device does.
        app.applicationInfo.processName = app.packageName
        // WorkManager and androidx.startup keep an earlier test's instances in statics: drop them.
        listOf(WorkManagerImpl::class.java to "sDefaultInstance", WorkManagerImpl::class.java to "sDelegatedInstance",
            AppInitializer::class.java to "sInstance").forEach { (c, f) -> c.getDeclaredField(f).apply { isAccessible = true }.set(null, null) }
        // Runs the startup provider under the app's own authority after the statics were cleared,
        // so its initializers build new instances for this test.
        Robolectric.setupContentProvider(androidx.startup.InitializationProvider::class.java, "dk.welrodor.app.androidx-startup")
    }

    @After fun stopServer() = server.stop()

    /** A family registered and approved, its admin signed in: the next start opens the main screen. */
    fun signIn(user: String = "anna", password: String = "hemmelig1", family: String = "Familien Hansen") = runBlocking {
        api.post("register", rec("familyName" to family, "email" to "$user@example.dk", "username" to user,
            "password" to password, "password2" to password))
        server.approveAll()
        // The StubServer's login tries username before email. A failed login has no token, so the
        // !! throws and the test stops here.
        store.token = api.post("token_login", rec("email" to user, "username" to user, "password" to password,
            "remember" to true))["token"]!!.jsonPrimitive.content
    }

    fun start(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java)

    fun vm(scenario: ActivityScenario<MainActivity>): AppViewModel {
        var vm: AppViewModel? = null
        // onActivity runs its block synchronously, so vm is set before the return. The
        // activity-scoped provider returns the existing instance when one is stored.
        scenario.onActivity { vm = ViewModelProvider(it, AppViewModel.factory(it.application))[AppViewModel::class.java] }
        return vm!!
    }

    fun waitFor(text: String, timeout: Long = 10_000) = try {
        compose.waitUntil(timeout) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
    } catch (e: Throwable) { dump(); throw AssertionError("\"$text\" not shown", e) }

    fun waitGone(text: String, timeout: Long = 10_000) =
        compose.waitUntil(timeout) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isEmpty() }

    /** The clickable node showing [text] (a button, a row, a tab). */
    fun button(text: String): SemanticsNodeInteraction =
        compose.onAllNodes(hasText(text) and hasClickAction()).onFirst()

    /**
     * performScrollTo fails for nodes outside a scrollable parent, hence the runCatching. button
     * matches the exact text, while reveal also accepts a substring.
     */
    fun click(text: String) { reveal(text); button(text).apply { runCatching { performScrollTo() } }.performClick() }

    /** Waits for [text], scrolling lazy lists to it when it is not composed yet. */
    fun reveal(text: String) {
        // Tries for 3 s first. On failure every scrollable list is asked to scroll to a matching
        // child, lists without one are ignored, and a full wait then dumps the tree if the text is
        // still missing.
        runCatching { waitFor(text, 3_000) }.onFailure {
            val lists = compose.onAllNodes(hasScrollToNodeAction())
            (0 until lists.fetchSemanticsNodes().size).forEach { i -> runCatching { lists[i].performScrollToNode(hasText(text, substring = true)) } }
            waitFor(text)
        }
    }

    /**
     * Dialogs and popups are separate roots, so every root is printed.
     */
    fun dump() = println(compose.onAllNodes(isRoot()).let { r -> (0 until r.fetchSemanticsNodes().size).joinToString("\n") { r[it].printToString() } })

    fun until(timeout: Long = 10_000, check: () -> Boolean) = compose.waitUntil(timeout) { check() }
}
