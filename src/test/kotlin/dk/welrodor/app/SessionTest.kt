/*
 * Checks how the app handles the server's answers. It covers a cached bootstrap shown while
 * offline, a revoked token ending the session, and the mapping of raw replies to ApiException
 * messages and flags. The first two tests use the inherited server and launch helpers. replyRules
 * instead runs its own JDK HttpServer on a free local port, points the store's base URL at it and
 * swaps the reply body between calls.
 */
package dk.welrodor.app

import com.sun.net.httpserver.HttpServer
import dk.welrodor.app.data.ApiException
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Session, cache and the server's reply rules, as Repo and ApiClient apply them. */
@RunWith(RobolectricTestRunner::class)
class SessionTest : StubbedApp() {
    @Test
    fun cacheIsShownWithTheOfflineBannerWhenTheServerIsGone() {
        signIn()
        // The first launch is closed once loaded, so the cache written from its bootstrap is all
        // the second launch can show.
        start().use { waitFor("Sider") }
        assertTrue(store.cache!!.contains("Familien Hansen"))
        server.stop()
        start()
        waitFor("Offline")
        waitFor("Lister")
    }

    @Test
    fun aRevokedTokenEndsTheSession() {
        signIn()
        val scenario = start()
        waitFor("Sider")
        // Waits for the refresh to finish, so the logout below does not overlap a bootstrap still
        // in flight.
        until { !vm(scenario).state.value.refreshing }
        // Logging out through the API revokes the token without the app's knowledge. The app's
        // next request must clear the token and cache and return to sign-in.
        runBlocking { api.post("logout") }
        click("Lister")
        waitFor("Husk mig")
        assertNull(store.token)
        assertNull(store.cache)
    }

    @Test
    fun replyRules() {
        var reply = ""
        var auth: String? = null
        // Port 0 lets the system pick a free port, which is read back through address.port.
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/api.php") { ex ->
                auth = ex.requestHeaders.getFirst("Authorization")
                val body = reply.toByteArray()
                // A length of -1 sends a reply with no body at all, which the client reports as
                // having no connection.
                ex.sendResponseHeaders(200, if (body.isEmpty()) -1 else body.size.toLong())
                ex.responseBody.use { it.write(body) }
            }
            start()
        }
        store.baseUrl = "http://127.0.0.1:${http.address.port}"
        store.token = "abc"
        // Sets the reply, makes one call and returns its failure. The cast throws if the call
        // succeeds or fails with another exception type.
        fun fails(body: String): ApiException { reply = body; return runCatching { runBlocking { api.post("x") } }.exceptionOrNull() as ApiException }
        try {
            assertEquals("Ingen forbindelse til serveren", fails("").message)
            // A JSON array is valid JSON but not an object, so it is refused with the HTTP status
            // in the message.
            assertEquals("Uventet svar fra serveren (200)", fails("[1]").message)
            assertEquals("Bearer abc", auth)
            fails("""{"ok":false,"error":"Nej"}""").let { assertEquals("Nej", it.message); assertFalse(it.unauthorized) }
            assertTrue(fails("""{"ok":false,"unauthorized":true}""").unauthorized)
            // A reply without ok is accepted, and its object is returned as it stands.
            reply = """{"records":[]}"""
            assertTrue(runBlocking { api.post("x") }.containsKey("records"))
        } finally { http.stop(0) }
    }
}
