/*
 * Runs the monthly summary worker directly and reads its notifications through Robolectric's
 * shadow of the notification manager. One test grants the notification permission and seeds a
 * month's spending. The other runs with no session, then with a session but no spending, and
 * expects success with nothing posted.
 */
package com.quarevel.stacksplit

import android.Manifest
import android.app.NotificationManager
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class MonthlyWorkerTest : AppTest() {
    /**
     * Calls doWork directly, so no scheduling is involved.
     */
    private fun run(): ListenableWorker.Result = runBlocking { TestListenableWorkerBuilder<MonthlyWorker>(app).build().doWork() }
    private val posted get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    @Test
    fun postsTheMonthsSummary() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val ana = signedIn("ana@example.com").email
        val finca = server.createGroup("Finca", listOf(ana, "bo@example.com"))
        server.addExpense(finca, ana, NewExpense("Dinner", 9_000_000, ana, splitAmong = listOf(ana, "bo@example.com")))
        assertEquals(ListenableWorker.Result.success(), run())
        // 9,000,000 cents split two ways: Ana paid 90,000, her share is 45,000 and she gets 45,000
        // back. "android.text" is the notification's body extra.
        assertEquals(
            "Finca: $ 90.000 spent. You paid $ 90.000, your share was $ 45.000. You get back $ 45.000.",
            posted.single().extras.getCharSequence("android.text").toString(),
        )
    }

    @Test
    fun postsNothingWithoutASessionOrSpending() {
        assertEquals(ListenableWorker.Result.success(), run())
        signedIn("ana@example.com")
        assertEquals(ListenableWorker.Result.success(), run())
        assertTrue(posted.isEmpty())
    }
}
