/*
 * Checks how Api turns HTTP responses into results and errors. It runs against a local HttpServer,
 * and each test sets the status and body before calling.
 */
package com.quarevel.stacksplit

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class ApiTest {
    private var status = 200
    private var body = "{}"
    private var seen: String? = null
    /**
     * Port 0 picks a free port. The handler records the latest Authorization header and answers
     * with whatever status and body are current.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            seen = ex.requestHeaders.getFirst("Authorization")
            val bytes = body.toByteArray()
            ex.sendResponseHeaders(status, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        start()
    }
    private fun api(token: String? = "t") = Api("http://127.0.0.1:${server.address.port}") { token }

    @After
    fun stop() = server.stop(0)

    @Test
    fun refusalsBecomeSignInOrTheServersWords() {
        status = 401
        assertThrows(SignInRequired::class.java) { runBlocking { api().me() } }
        // With the status still 401, a missing token also ends in SignInRequired.
        assertThrows(SignInRequired::class.java) { runBlocking { api(token = null).me() } }
        status = 409
        body = """{"error":"Settle up first"}"""
        // A JSON error field becomes the exception message. A body without one, as with the 503
        // below, gives "Server error" plus the status.
        assertEquals("Settle up first", assertThrows(ApiException::class.java) { runBlocking { api().deleteMe() } }.message)
        status = 503
        body = "<html>down</html>"
        assertEquals("Server error 503", assertThrows(ApiException::class.java) { runBlocking { api().deleteMe() } }.message)
    }

    @Test
    fun sessionsUseTheGoogleTokenAndUnknownFieldsAreSkipped() {
        body = """{"session":"s1","email":"a@x.co","new":1}"""
        // createSession authorizes with the Google token it is given, not the provider's "t", and
        // the unknown "new" field does not break parsing.
        assertEquals(Session("s1", "a@x.co"), runBlocking { api().createSession("google-token") })
        assertEquals("Bearer google-token", seen)
    }
}
