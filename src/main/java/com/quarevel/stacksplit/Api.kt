/*
 * Wraps the app's JSON-over-HTTP API in suspend functions that encode request types, call the
 * server and decode responses. Every endpoint except latestRelease goes through send. send
 * attaches a bearer token, runs the blocking OkHttp call on the IO dispatcher and turns HTTP
 * failures into exceptions. A missing token or a 401 becomes SignInRequired, and other non-2xx
 * codes become ApiException.
 */
package com.quarevel.stacksplit

import java.net.URLEncoder
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Content type given to every request body built in send.
 */
private val JSON_TYPE = "application/json".toMediaType()

/** The JSON of the API: fields this build doesn't know are skipped. */
val json = Json { ignoreUnknownKeys = true }

/**
 * Thrown both when no token is available and when the server answers 401, so callers can handle it
 * apart from ApiException.
 */
class SignInRequired : Exception("sign_in_required")
class ApiException(msg: String?) : Exception(msg ?: "error")

/**
 * session is read on each send call that doesn't pass its own token, so a changed or cleared token
 * applies to the next request.
 */
class Api(private val baseUrl: String, private val session: () -> String?) {
    /**
     * One client is shared by every request, with a 35-second read timeout.
     */
    private val http = OkHttpClient.Builder().readTimeout(35, TimeUnit.SECONDS).build()

    suspend fun me(): Me = json.decodeFromString(send("GET", "/v1/me"))
    suspend fun group(id: String): Group = json.decodeFromString(send("GET", "/v1/groups/$id"))
    suspend fun createGroup(name: String, members: List<String>) {
        send("POST", "/v1/groups", json.encodeToString(NewGroup(name, members)))
    }
    suspend fun addMember(groupId: String, email: String) {
        send("POST", "/v1/groups/$groupId/members", json.encodeToString(NewMember(email)))
    }
    suspend fun removeMember(groupId: String, email: String) {
        send("DELETE", "/v1/groups/$groupId/members/${URLEncoder.encode(email, "UTF-8")}")
    }
    suspend fun setName(name: String) {
        send("PUT", "/v1/me", json.encodeToString(Alias(name)))
    }
    suspend fun deleteMe() {
        send("DELETE", "/v1/me")
    }

    /** [requestId] is sent along with the expense; defaults to a fresh random id. */
    suspend fun addExpense(
        groupId: String,
        expense: NewExpense,
        requestId: String = UUID.randomUUID().toString(),
    ): Expense =
        json.decodeFromString(send("POST", "/v1/groups/$groupId/expenses", json.encodeToString(expense.copy(requestId = requestId))))

    /**
     * Unlike addExpense, the expense is sent unchanged, so its requestId is whatever the caller
     * set.
     */
    suspend fun updateExpense(groupId: String, expenseId: String, expense: NewExpense): Expense =
        json.decodeFromString(send("PUT", "/v1/groups/$groupId/expenses/$expenseId", json.encodeToString(expense)))

    /** Returns the expense carried in the server's delete response. */
    suspend fun deleteExpense(groupId: String, expenseId: String): Expense =
        json.decodeFromString<Deleted>(send("DELETE", "/v1/groups/$groupId/expenses/$expenseId")).expense

    /** Creates an API key, authenticating with the current session token. */
    suspend fun createKey(): String =
        json.decodeFromString<ApiKey>(send("POST", "/v1/keys", body = "{}")).apiKey

    /**
     * An empty history is sent as null rather than as an empty list.
     */
    suspend fun assistant(groupId: String, text: String, expenseId: String?, history: List<Turn>): AssistantReply =
        json.decodeFromString(send("POST", "/v1/groups/$groupId/assistant",
            json.encodeToString(AssistantAsk(text, expenseId, history.ifEmpty { null }))))


    suspend fun summary(): Summary = json.decodeFromString(send("GET", "/v1/summary"))

    /** Exchanges a Google ID token for a session. */
    suspend fun createSession(googleIdToken: String): Session =
        json.decodeFromString(send("POST", "/v1/session", body = "{}", token = googleIdToken))

    /** Revokes the current session. */
    suspend fun deleteSession() {
        // Needs a current session token, so with none it throws SignInRequired without making a
        // request.
        send("DELETE", "/v1/session")
    }

    /** Fetches `latest.json` from [siteUrl]. */
    suspend fun latestRelease(siteUrl: String): LatestRelease = withContext(Dispatchers.IO) {
        // Calls the client directly, not send, so no Authorization header is sent and a 401 gives
        // ApiException, not SignInRequired.
        http.newCall(Request.Builder().url("$siteUrl/latest.json").build()).execute().use { resp ->
            if (!resp.isSuccessful) throw ApiException("No release info (${resp.code})")
            json.decodeFromString(resp.body!!.string())
        }
    }

    /**
     * The token default is evaluated per call, so createSession can override it with the Google ID
     * token.
     */
    private suspend fun send(
        method: String,
        path: String,
        body: String? = null,
        token: String? = session(),
    ): String {
        // A null token fails here, before any network I/O.
        if (token == null) throw SignInRequired()
        val req = Request.Builder()
            .url(baseUrl + path)
            .header("Authorization", "Bearer $token")
            .method(method, body?.toRequestBody(JSON_TYPE))
            .build()
        // execute blocks, so it runs on the IO dispatcher. use closes the response once the body
        // string is read.
        val (code, text) = withContext(Dispatchers.IO) {
            http.newCall(req).execute().use { it.code to it.body!!.string() }
        }
        // Checked before the general range so that 401 always maps to SignInRequired.
        if (code == 401) throw SignInRequired()
        // A 404 with body {"error":"not_found"} gives ApiException("not_found"). A non-JSON body
        // gives "Server error 404".
        if (code !in 200..299) throw ApiException(errorMessage(text) ?: "Server error $code")
        return text
    }

    /**
     * Any parse failure, or an "error" that is not a primitive, makes jsonPrimitive throw, and
     * this returns null.
     */
    private fun errorMessage(body: String): String? = runCatching {
        json.decodeFromString<JsonObject>(body)["error"]?.jsonPrimitive?.content
    }.getOrNull()
}
