package com.quarevel.stacksplit

import android.app.NotificationChannel
import android.app.NotificationManager
import androidx.core.app.NotificationManagerCompat
import android.content.Context
import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Once a month, posts the month's spending per group ([summaryText]) as a notification. Nothing is
 * posted without a saved session or when there is nothing to say.
 */
class MonthlyWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        // Without a saved session the run succeeds, so WorkManager doesn't retry work that has
        // nothing to do.
        val session = withContext(Dispatchers.IO) { SessionStore(applicationContext).load() } ?: return Result.success()
        val summary = try {
            Api(BuildConfig.API_BASE_URL) { session.session }.summary()
        } catch (_: SignInRequired) {
            // A revoked session has nothing to report; the app asks to sign in when opened.
            return Result.success()
        } catch (_: Exception) {
            // Other failures, such as network or server errors, are retried with WorkManager's
            // backoff.
            return Result.retry()
        }
        // Null means nothing worth posting this month.
        val text = summaryText(summary, session.email) ?: return Result.success()
        val notifications = NotificationManagerCompat.from(applicationContext)
        // Runs on every post. Creating a channel that already exists leaves it in place.
        notifications.createNotificationChannel(
            NotificationChannel(CHANNEL, "Monthly summary", NotificationManager.IMPORTANCE_DEFAULT),
        )
        val notification = NotificationCompat.Builder(applicationContext, CHANNEL)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("Your ${summary.month} in StackSplit")
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setAutoCancel(true)
            .build()
        // A fixed id, so each month's summary replaces the last one instead of stacking.
        notifications.notify(NOTIFICATION_ID, notification)
        return Result.success()
    }

    companion object {
        private const val CHANNEL = "monthly-summary"
        private const val NOTIFICATION_ID = 1

        /** Keeps one monthly run queued; scheduling again leaves the queued one in place. */
        fun schedule(context: Context) {
            // The channel id doubles as the unique work name.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                CHANNEL,
                ExistingPeriodicWorkPolicy.KEEP,
                PeriodicWorkRequestBuilder<MonthlyWorker>(30, TimeUnit.DAYS).build(),
            )
        }
    }
}
