/*
 * Tests event reminders from the settings switch down to the posted notification. The switch
 * enqueues or cancels the unique periodic work named event-reminders. A resync plans alarms in
 * AlarmManager, and ReminderScheduler.sync is also called directly to check which events it plans.
 * Robolectric shadows stand in for alarms, notifications, permissions and connectivity, and the
 * helpers read them back as trigger times and notification titles. WorkManager delivers its work
 * on the main looper, so the waits go through settle, which idles that looper before each check.
 */
package dk.welrodor.app

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.work.WorkInfo
import androidx.work.WorkManager
import dk.welrodor.app.data.Event
import dk.welrodor.app.data.FeriePeriod
import dk.welrodor.app.data.Tables
import dk.welrodor.app.data.rec
import dk.welrodor.app.work.ReminderScheduler
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class RemindersTest : StubbedApp() {
    /**
     * Fixed once per test instance from the system clock, so every expected alarm time follows the
     * day the test runs.
     */
    private val today = LocalDate.now()
    private val tomorrow = today.plusDays(1)
    private val am get() = shadowOf(app.getSystemService(AlarmManager::class.java))
    /**
     * A getter, so each read lists the trigger times, in epoch milliseconds, of the alarms
     * scheduled at that moment.
     */
    private val alarms get() = am.scheduledAlarms.map { it.triggerAtMs }
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        .map { it.extras.getString(Notification.EXTRA_TITLE) }
    private fun periodic() = WorkManager.getInstance(app).getWorkInfosForUniqueWork("event-reminders").get().map { it.state }
    /**
     * Turns a local date and clock time into epoch milliseconds in the default zone, the unit
     * alarms are compared in. An event at 09:00 with a 30 minute offset gives at(tomorrow,
     * "08:30").
     */
    private fun at(date: LocalDate, time: String) =
        LocalDateTime.of(date, LocalTime.parse(time)).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()

    /** WorkManager hands a worker to the main thread, whose queue runs only when the test lets it. */
    private fun settle(check: () -> Boolean) = until { shadowOf(Looper.getMainLooper()).idle(); check() }

    /** WorkManager and androidx.startup keep the first test's instances in statics: start them afresh for this test's app. */
    private fun seedEvent() = runBlocking {
        // Stores one event tomorrow at 09:00 with the reminder flag on and a single 30 minute
        // offset, so exactly one alarm is expected.
        api.post("events.put", buildJsonObject {
            put("record", rec("title" to "Tandlæge", "date" to "$tomorrow", "time" to "09:00", "reminder" to 1, "reminderMinutes" to listOf(30)))
        })
    }

    @Test
    fun switchOnResyncAndSwitchOff() {
        signIn()
        seedEvent()
        // Granted before launch, so the notification permission is already held when the screens
        // open.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val scenario = start()
        // The seeded event must be in the loaded tables before reminders are switched on, so that
        // the resync has something to plan.
        until { vm(scenario).state.value.tables.events.isNotEmpty() }
        click("Mere")
        click("Påmindelser")
        // singleOrNull is null when there are no entries or several, so this also requires exactly
        // one periodic job.
        until { periodic().singleOrNull() in listOf(WorkInfo.State.ENQUEUED, WorkInfo.State.RUNNING) }
        click("Genplanlæg påmindelser")
        waitFor("1 påmindelser planlagt")
        settle { alarms == listOf(at(tomorrow, "08:30")) }
        click("Påmindelser")
        // The second tap switches reminders off. The one unique job must then be reported as
        // cancelled rather than disappearing.
        until { periodic() == listOf(WorkInfo.State.CANCELLED) }
    }

    @Test
    fun testReminderPostsANotification() {
        signIn()
        start()
        click("Mere")
        click("Send testpåmindelse")
        waitFor("Testpåmindelse sendt")
        // Only the notification titles are compared, read from EXTRA_TITLE of every posted
        // notification.
        settle { notifications == listOf("Testpåmindelse") }
    }

    /** With reminders on, the app's periodic job fetches the server's data itself and plans from it; the alarm shows it. */
    @Test
    fun periodicWorkRefreshesAndPlans() {
        signIn()
        seedEvent()
        // Reminders are switched on in the store, not through the UI, so the periodic job has to
        // start by itself at launch.
        store.remindersEnabled = true
        // The job waits for a validated network, as on a device with internet.
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        })
        start()
        settle { alarms == listOf(at(tomorrow, "08:30")) }
        // Firing the one planned alarm must post a notification titled with the event's title.
        am.fireAlarm(am.scheduledAlarms.single())
        settle { notifications == listOf("Tandlæge") }
    }

    @Test
    fun skippedFeriePastAndDisabledAreNotPlanned() {
        // skip puts the event's own date into skipDates. ferie sets feriePause, which the
        // scheduler weighs against the feriePeriods below.
        fun event(title: String, date: LocalDate, time: String, skip: Boolean = false, ferie: Int = 0) =
            Event(title = title, date = "$date", time = time, reminder = 1, feriePause = ferie,
                skipDates = if (skip) listOf("$date") else null)
        // Only the 10:00 event should be planned. The others skip their date, fall in a holiday
        // covering tomorrow, lie at midnight today and so are past, or have no reminder flag.
        val t = Tables(
            events = listOf(
                event("Planlagt", tomorrow, "10:00"),
                event("Sprunget over", tomorrow, "11:00", skip = true),
                event("Holder ferie", tomorrow, "12:00", ferie = 1),
                event("Forbi", today, "00:00"),
                Event(title = "Uden påmindelse", date = "$tomorrow", time = "13:00"),
            ),
            feriePeriods = listOf(FeriePeriod(id = 1, startDate = "$tomorrow", endDate = "$tomorrow")),
        )
        store.remindersEnabled = true
        // sync returns how many alarms it planned. With reminders off it plans none and the
        // earlier alarm is removed.
        assertEquals(1, ReminderScheduler.sync(app, t, store))
        assertEquals(listOf(at(tomorrow, "10:00")), alarms)
        store.remindersEnabled = false
        assertEquals(0, ReminderScheduler.sync(app, t, store))
        assertEquals(emptyList<Long>(), alarms)
    }
}
