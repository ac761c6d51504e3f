/*
 * Serves the app's HTTP calls from in-memory maps, with all amounts in cents: every request runs
 * under a lock on the server object, the same lock the @Synchronized seeding methods take, so a
 * test's seeding never interleaves with a request. answer splits the decoded path into segments,
 * route lets GET /latest.json and the POST /v1/session sign-in through without a session, and
 * takes any other caller from a bearer that is a session token or an API key. groupRoute handles
 * paths under a group only after memberGroup finds the caller among its members. Any Refused
 * thrown on the way becomes its status with a JSON error body, and everything else answers 200.
 */
package com.quarevel.stacksplit.stubs

import com.quarevel.stacksplit.Alias
import com.quarevel.stacksplit.ApiKey
import com.quarevel.stacksplit.AssistantAsk
import com.quarevel.stacksplit.AssistantReply
import com.quarevel.stacksplit.BuildConfig
import com.quarevel.stacksplit.Deleted
import com.quarevel.stacksplit.EXPENSE_PAGE
import com.quarevel.stacksplit.Expense
import com.quarevel.stacksplit.Group
import com.quarevel.stacksplit.GroupRef
import com.quarevel.stacksplit.LatestRelease
import com.quarevel.stacksplit.Me
import com.quarevel.stacksplit.Member
import com.quarevel.stacksplit.NewExpense
import com.quarevel.stacksplit.NewGroup
import com.quarevel.stacksplit.NewMember
import com.quarevel.stacksplit.Session
import com.quarevel.stacksplit.Settlement
import com.quarevel.stacksplit.Summary
import com.quarevel.stacksplit.SummaryGroup
import com.quarevel.stacksplit.equalSplit
import com.quarevel.stacksplit.isEven
import com.quarevel.stacksplit.json
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.time.Instant
import java.time.YearMonth
import java.time.ZoneOffset
import java.util.Base64
import java.util.UUID
import kotlin.math.min
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * STAND-IN for the StackSplit API server (and the site's latest.json), which can't be had here: a
 * small in-memory server on 127.0.0.1 at the port of BuildConfig.API_BASE_URL, answering every route
 * that Api.kt calls with the app's own JSON classes. Sessions come from the sign-in stand-in's ID
 * tokens (ShadowCredentialManager); every other route takes a live session or the account's API key.
 * Its assistant is a plain stand-in for the AI: it reads an amount and a description from the text.
 */
class StubServer(port: Int = URI(BuildConfig.API_BASE_URL).port) : AutoCloseable {
    private class StoredGroup(val id: String, val name: String, val currency: String, val members: MutableList<String>) {
        val expenses = mutableListOf<Expense>() // oldest first
        val requests = mutableMapOf<String, Expense>()
    }

    private class Refused(val status: Int, message: String) : Exception(message)

    private val sessions = mutableMapOf<String, String>() // token -> email
    private val keys = mutableMapOf<String, String>() // email -> API key
    private val names = mutableMapOf<String, String>()
    private val groups = linkedMapOf<String, StoredGroup>()

    /** What GET /latest.json answers: stubs/latest.json unless a test sets another. */
    var release: LatestRelease = json.decodeFromString(File("stubs/latest.json").readText())

    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        createContext("/") { exchange -> synchronized(this@StubServer) { answer(exchange) } }
        start()
    }

    override fun close() = http.stop(0)

    // ── Seeding, for tests and the start ──────────────────────────────────────

    /** Signs [email] in as the app would, returning the session to save on the phone. */
    @Synchronized fun signIn(email: String, token: String = UUID.randomUUID().toString()): Session =
        Session(token, email).also { sessions[token] = email }

    @Synchronized fun setName(email: String, name: String) { names[email] = name }

    @Synchronized fun createGroup(name: String, members: List<String>, currency: String = "COP"): String =
        UUID.randomUUID().toString().also { groups[it] = StoredGroup(it, name, currency, members.toMutableList()) }

    @Synchronized fun addExpense(groupId: String, by: String, expense: NewExpense, createdAt: Instant = Instant.now()): Expense =
        add(groups.getValue(groupId), by, expense, createdAt)

    @Synchronized fun group(groupId: String, email: String): Group = groupFor(groups.getValue(groupId), email)

    @Synchronized fun isSignedIn(token: String): Boolean = token in sessions

    @Synchronized fun isAccount(email: String): Boolean = email in names || sessions.containsValue(email) || email in keys

    // ── Routes ────────────────────────────────────────────────────────────────

    private fun answer(ex: HttpExchange) {
        val (status, body) = try {
            200 to route(ex, ex.requestMethod, ex.requestURI.rawPath.trim('/').split('/').map { URLDecoder.decode(it, "UTF-8") })
        } catch (e: Refused) {
            e.status to """{"error":${json.encodeToString(e.message)}}"""
        }
        val bytes = body.toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun route(ex: HttpExchange, method: String, path: List<String>): String {
        val body = ex.requestBody.readBytes().decodeToString()
        val bearer = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        if (path == listOf("latest.json")) return json.encodeToString(release)
        if (path == listOf("v1", "session") && method == "POST") {
            val email = bearer?.let(::tokenEmail) ?: throw Refused(401, "Not a Google ID token")
            return json.encodeToString(signIn(email))
        }
        val me = bearer?.let { sessions[it] ?: keys.entries.firstOrNull { (_, key) -> key == it }?.key }
            ?: throw Refused(401, "sign_in_required")
        return when {
            path == listOf("v1", "session") && method == "DELETE" -> "{}".also { sessions.remove(bearer) }
            path == listOf("v1", "me") && method == "GET" -> json.encodeToString(meFor(me))
            path == listOf("v1", "me") && method == "PUT" -> "{}".also { names[me] = json.decodeFromString<Alias>(body).name }
            path == listOf("v1", "me") && method == "DELETE" -> {
                names.remove(me)
                keys.remove(me)
                sessions.values.removeAll { it == me }
                "{}"
            }
            path == listOf("v1", "keys") && method == "POST" ->
                json.encodeToString(ApiKey("ss_" + UUID.randomUUID().toString().replace("-", "")).also { keys[me] = it.apiKey })
            path == listOf("v1", "summary") && method == "GET" -> json.encodeToString(summaryFor(me))
            path == listOf("v1", "groups") && method == "POST" -> {
                val new = json.decodeFromString<NewGroup>(body)
                createGroup(new.name, (listOf(me) + new.members.map { it.trim().lowercase() }).distinct(), new.currency)
                "{}"
            }
            path.size >= 3 && path[0] == "v1" && path[1] == "groups" -> groupRoute(method, path.drop(3), memberGroup(path[2], me), me, body)
            else -> throw Refused(404, "No such route")
        }
    }

    private fun groupRoute(method: String, rest: List<String>, g: StoredGroup, me: String, body: String): String = when {
        rest.isEmpty() && method == "GET" -> json.encodeToString(groupFor(g, me))
        rest == listOf("members") && method == "POST" -> {
            val email = json.decodeFromString<NewMember>(body).email.trim().lowercase()
            if ("@" !in email) throw Refused(400, "That isn't an email")
            if (email !in g.members) g.members += email
            "{}"
        }
        rest.size == 2 && rest[0] == "members" && method == "DELETE" -> {
            val email = rest[1]
            if (email !in g.members) throw Refused(404, "$email isn't in this group")
            if (!isEven(nets(g).getValue(email), g.currency)) throw Refused(409, "$email has a balance; settle up first")
            g.members -= email
            "{}"
        }
        rest == listOf("expenses") && method == "POST" -> json.encodeToString(add(g, me, json.decodeFromString(body), Instant.now()))
        rest.size == 2 && rest[0] == "expenses" && method == "PUT" ->
            json.encodeToString(update(g, own(g, rest[1], me), json.decodeFromString(body)))
        rest.size == 2 && rest[0] == "expenses" && method == "DELETE" ->
            json.encodeToString(Deleted(own(g, rest[1], me).also { g.expenses -= it }))
        rest == listOf("assistant") && method == "POST" -> json.encodeToString(assistant(g, me, json.decodeFromString(body)))
        else -> throw Refused(404, "No such route")
    }

    // ── The rules ─────────────────────────────────────────────────────────────

    /** The email in an unsigned JWT-shaped ID token's payload. */
    private fun tokenEmail(token: String): String? = runCatching {
        val payload = String(Base64.getUrlDecoder().decode(token.split('.')[1]))
        json.parseToJsonElement(payload).jsonObject["email"]!!.jsonPrimitive.content
    }.getOrNull()

    private fun memberGroup(id: String, me: String): StoredGroup =
        groups[id]?.takeIf { me in it.members } ?: throw Refused(404, "No such group")

    private fun own(g: StoredGroup, id: String, me: String): Expense {
        val e = g.expenses.firstOrNull { it.id == id } ?: throw Refused(404, "No such expense")
        if (e.createdBy != me) throw Refused(403, "Only ${e.createdBy} can change this expense")
        return e
    }

    /** The splits an expense asks for, checked against the group. */
    private fun splitsOf(g: StoredGroup, e: NewExpense): Map<String, Long> {
        if (e.amount <= 0) throw Refused(400, "The amount must be positive")
        if (e.paidBy !in g.members) throw Refused(400, "${e.paidBy} isn't in this group")
        val splits = e.splits ?: e.splitAmong?.takeIf { it.isNotEmpty() }?.let { equalSplit(e.amount, it) }
            ?: throw Refused(400, "Say who shares the expense")
        splits.keys.firstOrNull { it !in g.members }?.let { throw Refused(400, "$it isn't in this group") }
        if (splits.values.sum() != e.amount) throw Refused(400, "The splits don't add up to the amount")
        return splits
    }

    private fun add(g: StoredGroup, me: String, e: NewExpense, at: Instant): Expense {
        e.requestId?.let { g.requests[it] }?.let { return it }
        val saved = Expense(UUID.randomUUID().toString(), e.description, e.amount, e.paidBy, splitsOf(g, e), me, at.toString())
        g.expenses += saved
        e.requestId?.let { g.requests[it] = saved }
        return saved
    }

    private fun update(g: StoredGroup, old: Expense, e: NewExpense): Expense {
        val new = old.copy(description = e.description, amount = e.amount, paidBy = e.paidBy, splits = splitsOf(g, e), updatedAt = Instant.now().toString())
        g.expenses[g.expenses.indexOf(old)] = new
        return new
    }

    /** Paid minus share, in cents, for every member. */
    private fun nets(g: StoredGroup): Map<String, Long> = g.members.associateWith { email ->
        g.expenses.sumOf { (if (it.paidBy == email) it.amount else 0L) - (it.splits[email] ?: 0L) }
    }

    private fun members(g: StoredGroup) = nets(g).map { (email, net) -> Member(email, net, names[email]) }

    /** The fewest payments: the largest debtor pays the largest creditor, repeated. */
    private fun settlements(g: StoredGroup): List<Settlement> {
        val open = nets(g).filterValues { it != 0L }.toMutableMap()
        val plan = mutableListOf<Settlement>()
        while (open.values.any { it < 0 } && open.values.any { it > 0 }) {
            val debtor = open.minBy { it.value }
            val creditor = open.maxBy { it.value }
            val amount = min(-debtor.value, creditor.value)
            plan += Settlement(debtor.key, creditor.key, amount)
            open[debtor.key] = debtor.value + amount
            open[creditor.key] = creditor.value - amount
            open.values.removeAll { it == 0L }
        }
        return plan
    }

    private fun groupFor(g: StoredGroup, me: String) =
        Group(g.id, g.name, g.currency, members(g), settlements(g), g.expenses.asReversed().take(EXPENSE_PAGE))

    private fun meFor(me: String) = Me(
        me,
        names[me],
        groups.values.filter { me in it.members }.map { g ->
            val members = members(g)
            GroupRef(g.id, g.name, g.currency, members.first { it.email == me }.net, members)
        },
    )

    private fun summaryFor(me: String): Summary {
        val month = YearMonth.now(ZoneOffset.UTC)
        return Summary(month.toString(), groups.values.filter { me in it.members }.map { g ->
            val spent = g.expenses.filter { YearMonth.from(Instant.parse(it.createdAt).atZone(ZoneOffset.UTC)) == month }
            SummaryGroup(
                g.id, g.name, g.currency, members(g),
                spent = spent.sumOf { it.amount },
                paid = spent.filter { it.paidBy == me }.sumOf { it.amount },
                share = spent.sumOf { it.splits[me] ?: 0L },
            )
        })
    }

    /**
     * The assistant stand-in: an amount ("45000", "45k"; pesos for COP) and the other words as the
     * description. Without an expense it adds one paid by the caller, split among everyone; with one
     * it deletes it when asked to, else changes its amount or description.
     */
    private fun assistant(g: StoredGroup, me: String, ask: AssistantAsk): AssistantReply {
        val words = ask.text.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
        val amountWord = words.firstOrNull { AMOUNT.matches(it) }
        val cents = amountWord?.let { word ->
            val (digits, k) = AMOUNT.matchEntire(word)!!.destructured
            val units = if (g.currency == "COP") digits.filter(Char::isDigit).toDouble() else digits.replace(',', '.').toDouble()
            Math.round(units * (if (k.isEmpty()) 1 else 1000) * 100)
        }
        val description = (words - setOfNotNull(amountWord)).joinToString(" ")
        val target = ask.expenseId?.let { own(g, it, me) }
        return when {
            target != null && words.any { it.lowercase() in DELETE_WORDS } -> {
                g.expenses -= target
                AssistantReply(action = "deleted", expense = target)
            }
            target != null && (cents != null || description.isNotEmpty()) -> {
                val amount = cents ?: target.amount
                val changed = NewExpense(description.ifEmpty { target.description }, amount, target.paidBy, splitAmong = target.splits.keys.toList())
                AssistantReply(action = "updated", expense = update(g, target, changed), previous = target)
            }
            cents == null || description.isEmpty() ->
                AssistantReply(message = "Tell me what it was and how much, like \"dinner 45k\".")
            else -> AssistantReply(
                action = "created",
                expense = add(g, me, NewExpense(description, cents, me, splitAmong = g.members.toList()), Instant.now()),
            )
        }
    }

    private companion object {
        val AMOUNT = Regex("""(\d[\d.,]*)([kK]?)""")
        val DELETE_WORDS = setOf("delete", "remove", "borra", "borrar", "elimina")
    }
}
