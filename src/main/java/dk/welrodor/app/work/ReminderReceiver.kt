/*
 * Turns a delivered alarm into a visible notification. onReceive reads the title and text extras
 * that ReminderScheduler put on the alarm intent and passes them to post. ReminderWorker also
 * calls post directly for its test notification. post creates the channel on every call, builds a
 * notification that opens MainActivity when tapped, and posts it. The SessionStore check runs when
 * the alarm is delivered, so switching reminders off also silences alarms that were set earlier.
 */
package dk.welrodor.app.work

import android.app.Application
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import dk.welrodor.app.MainActivity
import dk.welrodor.app.R
import dk.welrodor.app.data.SessionStore

/** Receives a planned alarm and shows its reminder. */
class ReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Alarms planned before reminders were switched off stay silent.
        if (!SessionStore(context.applicationContext as Application).remindersEnabled) return
        // Missing extras become empty strings, so the notification is still posted, just with an
        // empty title or text.
        post(context, intent.getStringExtra("title").orEmpty(), intent.getStringExtra("text").orEmpty())
    }

    companion object {
        private const val CHANNEL = "reminders"

        /** Posts a notification on the "Påmindelser" channel; tapping it opens the app. */
        fun post(context: Context, title: String, text: String) {
            val nm = NotificationManagerCompat.from(context)
            // Creating a channel that already exists leaves it as it is, so calling this before
            // every notification is enough to have the channel ready.
            nm.createNotificationChannel(
                NotificationChannelCompat.Builder(CHANNEL, NotificationManagerCompat.IMPORTANCE_HIGH)
                    .setName("Påmindelser").build()
            )
            // Request code 0 means every reminder shares one PendingIntent. FLAG_UPDATE_CURRENT
            // only refreshes it, which suffices because the intent carries no extras.
            val open = PendingIntent.getActivity(context, 0,
                Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            // The id comes from title plus text, so a second reminder with the same pair replaces
            // the first on screen instead of stacking beside it.
            val n = NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.ic_launcher_foreground)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(open)
                .setAutoCancel(true)
                .build()
            // Without the notification permission (Android 13+) the system drops it silently.
            nm.notify((title + text).hashCode(), n)
        }
    }
}
