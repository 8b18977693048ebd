/*
 * Runs in one of two modes, chosen by the input data. The test mode only posts a notification
 * through ReminderReceiver.post. The sync mode uses the stored session to fetch the bootstrap
 * data, caches it, and hands its tables to ReminderScheduler.sync. Any exception in sync mode
 * makes WorkManager retry the run.
 */
package dk.welrodor.app.work

import android.app.Application
import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import dk.welrodor.app.data.ApiClient
import dk.welrodor.app.data.Bootstrap
import dk.welrodor.app.data.SessionStore

/**
 * With input "test" = true it shows a test notification at once. As the periodic "event-reminders"
 * job it fetches fresh data and plans the reminders again.
 */
class ReminderWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {
    override suspend fun doWork(): Result {
        if (inputData.getBoolean("test", false)) {
            ReminderReceiver.post(applicationContext, "Testpåmindelse", "Notifikationer virker")
            return Result.success()
        }
        val store = SessionStore(applicationContext as Application)
        // With no session token there is nothing to fetch. The run counts as a success so
        // WorkManager doesn't retry it.
        if (store.token == null) return Result.success()
        return try {
            val api = ApiClient(store)
            val resp = api.post("bootstrap")
            // Decoding happens before the cache is written, so a reply that fails to decode throws
            // here and never replaces the cached data.
            val b = api.json.decodeFromJsonElement(Bootstrap.serializer(), resp)
            // Som Repo.loadBootstrap: svaret gemmes først, når det kunne læses.
            store.cache = resp.toString()
            ReminderScheduler.sync(applicationContext, b.tables, store)
            Result.success()
        } catch (e: Exception) {
            // The alarms already planned stay; WorkManager tries again with backoff.
            Result.retry()
        }
    }
}
