package com.quarevel.stacksplit

import android.app.Activity
import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Everything observable about the app: which [screen] is showing, the session, loaded data, and
 * the actions that move between them.
 */
class AppModel(private val app: Application) : AndroidViewModel(app) {
    private val auth = GoogleAuth(app, BuildConfig.GOOGLE_WEB_CLIENT_ID)
    private val store = SessionStore(app)
    private val api = Api(BuildConfig.API_BASE_URL) { session?.session }

    var screen by mutableStateOf<Screen>(Screen.Starting)
        private set
    var me by mutableStateOf<Me?>(null)
        private set
    var group by mutableStateOf<Group?>(null)
        private set
    var apiKey by mutableStateOf<String?>(null)
        private set
    var notices by mutableStateOf<List<Done>>(emptyList())
        private set
    private var undoing by mutableStateOf(false)
    var thread by mutableStateOf<List<ChatTurn>>(emptyList())
        private set
    var flash by mutableStateOf<Flash?>(null)
        private set
    var focus by mutableStateOf<Expense?>(null)
        private set
    var asking by mutableStateOf(false)
        private set

    /** True while the name prompt is showing. It opens on its own while no name is set. */
    var askName by mutableStateOf(false)
        private set

    // How many requests are running, counted so one finishing can't hide another still going.
    private var running by mutableIntStateOf(0)

    /** True while anything is loading. */
    val busy: Boolean get() = running > 0

    /** The error to show, if any. */
    var error by mutableStateOf<String?>(null)
        private set

    /** A full-screen error to show instead of the content. */
    var loadError by mutableStateOf<String?>(null)
        private set

    /** A newer release available for download, or null when this build is current. */
    var updateUrl by mutableStateOf<String?>(null)
        private set

    // Cleared on sign-out.
    private var nameAsked = false

    /**
     * Read by the Api's session lambda, which may run on another thread.
     */
    @Volatile
    private var session: Session? = null

    /** The account's email, from the session. Empty before sign-in. */
    val email: String get() = session?.email ?: ""

    /** The latest undo-able expense change, if any. Hidden while an undo is running. */
    val notice: Done? get() = notices.lastOrNull()?.takeUnless { undoing }

    /** The currency this group's expenses are in, or the default before anything has loaded. */
    private val currency get() = group?.currency ?: "COP"

    init {
        // The saved session read off the main thread; with none, start on sign-in.
        viewModelScope.launch {
            // Loading the session touches storage, so it runs on IO. Until it finishes, the screen
            // stays on Starting.
            session = withContext(Dispatchers.IO) { readSession() }
            if (session == null) {
                screen = Screen.SignIn
            } else {
                MonthlyWorker.schedule(app)
                open(Screen.Groups)
            }
        }
        // A failed update check just means no banner.
        if (BuildConfig.SELF_UPDATE) viewModelScope.launch {
            val release = runCatching { api.latestRelease(BuildConfig.SITE_URL) }.getOrNull()
            if (release != null && release.versionCode > BuildConfig.VERSION_CODE) {
                updateUrl = BuildConfig.SITE_URL + release.apk
            }
        }
    }

    fun signIn(activity: Activity, onSignedIn: () -> Unit) {
        work {
            when (val result = auth.signIn(activity)) {
                is SignInResult.Failed -> error = result.reason
                is SignInResult.Success -> {
                    // The server exchanges the Google token for its own session.
                    val fresh = api.createSession(result.idToken)
                    // Saved before the session is used, so a process death right after sign-in
                    // still finds it on the next start.
                    withContext(Dispatchers.IO) { saveSession(fresh) }
                    session = fresh
                    MonthlyWorker.schedule(app)
                    open(Screen.Groups)
                    onSignedIn()
                }
            }
        }
    }

    /** Revokes the session server-side and clears local state, even if the revoke call fails. */
    fun signOut(): Job = viewModelScope.launch {
        try {
            api.deleteSession()
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            // An unreachable server cannot undo a local sign-out.
        }
        signedOut()
    }

    /** Deletes the account on the server, then signs out here. */
    fun deleteAccount() = work {
        api.deleteMe()
        signedOut()
    }

    private suspend fun signedOut() {
        withContext(Dispatchers.IO) { store.clear() }
        session = null
        // Reset so the next account to sign in gets the automatic name prompt again.
        nameAsked = false
        me = null
        group = null
        screen = Screen.SignIn
    }

    fun open(target: Screen) {
        screen = target
        apiKey = null
        // Notices, chat, focus and keys belong to the screen being left, so each navigation starts
        // empty.
        notices = emptyList()
        thread = emptyList()
        flash = null
        focus = null
        loadError = null
        if (target == Screen.Groups) {
            work { loadMe() }
        } else if (target is Screen.GroupDetail) {
            // Cleared so the old group is never shown under the new id. It also makes a failed
            // first load count as blocking in work.
            group = null
            refreshGroup()
        }
    }

    /** Retries the failed load for wherever the user is. */
    fun reload() {
        loadError = null
        when (screen) {
            Screen.Groups -> work { loadMe() }
            is Screen.GroupDetail -> refreshGroup()
            else -> Unit
        }
    }

    fun errorShown() { error = null }

    fun fail(message: String) { error = message }

    /** Drops a notice once it has been shown. */
    fun noticeShown(done: Done) {
        notices = notices - done
    }

    fun closeThread() { thread = emptyList() }

    /** Points the assistant at an expense to edit, or clears that. Only your own expenses can be focused. */
    fun focusOn(expense: Expense?) {
        // Before sign-in email is empty, so nothing can be focused then unless createdBy is also
        // empty.
        focus = expense?.takeIf { it.createdBy == email }
    }

    /** Opens the name prompt on request. */
    fun editName() { askName = true }

    fun nameDone() { askName = false }

    fun setName(name: String) = work {
        api.setName(name)
        askName = false
        loadMe()
    }

    fun createGroup(name: String, members: List<String>) = work {
        api.createGroup(name, members)
        loadMe()
    }

    fun refreshGroup() = inGroup { null }

    fun addMember(email: String) = inGroup {
        api.addMember(it, email)
        null
    }

    fun removeMember(member: String) {
        val target = screen as? Screen.GroupDetail ?: return
        if (member == email) {
            work {
                // Removing yourself leaves the group, so this goes back to the list instead of
                // reloading a group you can no longer read.
                api.removeMember(target.id, member)
                open(Screen.Groups)
            }
        } else {
            inGroup {
                api.removeMember(it, member)
                null
            }
        }
    }

    fun addExpense(expense: NewExpense) = inGroup {
        val saved = api.addExpense(it, expense)
        Done("Added ${saved.description}, ${formatCents(saved.amount, currency)}", Undo.Delete(saved.id))
    }

    fun editExpense(old: Expense, expense: NewExpense) = inGroup {
        api.updateExpense(it, old.id, expense)
        Done(
            "Saved ${expense.description}, ${formatCents(expense.amount, currency)}",
            Undo.Put(old.id, old.toNew()),
        )
    }

    fun deleteExpense(id: String) = inGroup {
        val gone = api.deleteExpense(it, id)
        // The server returns the deleted expense, and its fields are kept so an undo can add it
        // again.
        Done("Deleted ${gone.description}, ${formatCents(gone.amount, currency)}", Undo.Post(gone.id, gone.toNew()))
    }

    /**
     * The payer covers the whole amount for the payee. For example, 5000 from A becomes an expense
     * paid by A with split {B: 5000}, which cancels that debt.
     */
    fun settle(s: Settlement) = addExpense(NewExpense("Settle up", s.amount, s.from, splits = mapOf(s.to to s.amount)))

    fun generateKey() = work { apiKey = api.createKey() }

    fun ask(text: String, onSent: () -> Unit) {
        val target = screen as? Screen.GroupDetail ?: return
        // Blocks a second question while one is in flight, so the thread and the restore point in
        // before can't interleave.
        if (asking) return
        asking = true
        val about = focus?.id
        // Snapshot taken before the user's turn is appended, so a failed request can restore the
        // thread exactly.
        val before = thread
        val history = historyOf(before)
        thread = thread + ChatTurn(true, text)
        inGroup {
            try {
                val reply = try {
                    api.assistant(it, text, about, history)
                } catch (e: Exception) {
                    // A failed ask is taken back out of the thread.
                    if (screen == target) thread = before
                    throw e
                }
                // The user moved to another screen while waiting, so the reply is dropped rather
                // than written into a thread that now belongs elsewhere. The group is still
                // reloaded, but inGroup discards it too.
                if (screen != target) return@inGroup null
                onSent()
                replyTurn(reply, currency)?.let { thread = thread + it }
                val expense = reply.expense ?: return@inGroup null
                focusOn(expense.takeUnless { reply.action == "deleted" })
                val verb = when (reply.action) {
                    "created" -> "Created"
                    "updated" -> "Updated"
                    else -> "Deleted"
                }
                Done("$verb ${expense.description}, ${formatCents(expense.amount, currency)}", undoFor(reply))
            } finally {
                asking = false
            }
        }
    }

    fun undo(done: Done) {
        val undo = done.undo ?: return
        val target = screen
        inGroup {
            // Hides the current notice while the undo runs, so the same change can't be undone
            // twice.
            undoing = true
            try {
                when (undo) {
                    is Undo.Delete -> api.deleteExpense(it, undo.id)
                    is Undo.Put -> api.updateExpense(it, undo.id, undo.body)
                    is Undo.Post -> {
                        val restored = api.addExpense(it, undo.body)
                        // The re-created expense gets a new id, so older notices that still point
                        // at the deleted id are moved to the new one. Without this, undoing one of
                        // them would target an expense that no longer exists.
                        notices = renamed(notices, undo.id, restored.id)
                    }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A failed undo goes back on the stack, to read and retry.
                if (screen == target) notices = notices + done
                throw e
            } finally {
                undoing = false
            }
            null
        }
    }

    private suspend fun loadMe() {
        val fresh = api.me()
        me = fresh
        // The name prompt opens on its own once per sign-in, and only while no name is set.
        if (fresh.name == null && !nameAsked) {
            nameAsked = true
            askName = true
        }
    }

    /** Runs an action against the open group, then reloads the group and reports what it did. */
    private fun inGroup(action: suspend (String) -> Done?) {
        val target = screen as? Screen.GroupDetail ?: return
        work { inGroup(target, action) }
    }

    /**
     * Runs [action] against the group on [target] and re-fetches it in full. Each result is
     * applied only while [target] is still the displayed screen: a non-null [Done] from the
     * action is appended to [notices]; then the changed expenses are flashed, the fresh [Group]
     * is adopted and [focus] is re-pointed at the fresh copy of the focused expense.
     */
    private suspend fun inGroup(target: Screen.GroupDetail, action: suspend (String) -> Done?) {
        // The action's notice is dropped if the user navigated away while it ran.
        action(target.id)?.let { done ->
            if (screen == target) notices += done
        }
        // Refetched even when the action returned null, so a plain refresh still reloads the group.
        val fresh = api.group(target.id)
        // The screen may have changed during the fetch; stale data must not overwrite another screen.
        if (screen != target) return
        // Flashing needs a previous copy to compare, so nothing flashes on first load.
        group?.let { previous ->
            changedIds(previous.expenses, fresh.expenses).takeIf { it.isNotEmpty() }?.let { flash = Flash(it) }
        }
        group = fresh
        // Focus becomes null if the focused expense no longer exists in the fresh group.
        focus = focus?.let { current -> fresh.expenses.find { it.id == current.id } }
    }

    /**
     * Replaces whatever session the store held before.
     */
    private suspend fun saveSession(fresh: Session) = store.save(fresh)

    /**
     * Returns null when the store has no session to give back.
     */
    internal suspend fun readSession(): Session? = store.load()

    /**
     * Runs [block] while counted as busy. A [SignInRequired] signs out; other failures become
     * [loadError] when the screen has nothing loaded to show, and [error] otherwise.
     */
    private fun work(block: suspend () -> Unit) {
        viewModelScope.launch {
            // Runs on the main dispatcher, like the decrement, so the count is never updated from
            // two threads at once.
            running++
            try {
                block()
            } catch (e: CancellationException) {
                // Cancellation is not an error to show. Rethrowing lets the coroutine end
                // normally.
                throw e
            } catch (_: SignInRequired) {
                // A rejected session clears local state the same way a sign-out does, then
                // explains it to the user.
                signedOut()
                error = "You were signed out. Please sign in again."
            } catch (e: Exception) {
                val message = e.message ?: e.toString()
                // && binds tighter than ||, so this is blocking when on Groups with no profile
                // yet, or on a group's detail with the group not loaded yet. Only then does the
                // failure replace the content.
                val blocking = screen == Screen.Groups && me == null || screen is Screen.GroupDetail && group == null
                if (blocking) {
                    // Network failures get a fixed hint instead of the raw exception text.
                    loadError = if (e is IOException) "Check your internet connection and try again." else message
                } else {
                    error = message
                }
            } finally {
                running--
            }
        }
    }
}
