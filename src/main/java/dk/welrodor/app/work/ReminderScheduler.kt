package dk.welrodor.app.work

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import dk.welrodor.app.data.FeriePeriod
import dk.welrodor.app.data.SessionStore
import dk.welrodor.app.data.Tables
import dk.welrodor.app.util.Dates
import dk.welrodor.app.util.Recurrence
import dk.welrodor.app.util.TodoLogic
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId

/** Plans the coming days' reminders as alarms that [ReminderReceiver] turns into notifications. */
object ReminderScheduler {
    /**
     * plan loops over 0..DAYS inclusive, so eight days are covered: today and the seven after it.
     */
    private const val DAYS = 7L
    // AlarmManager refuses more than 500 pending alarms per app; the soonest ones are kept.
    private const val MAX = 400

    /**
     * at is epoch milliseconds in the device's time zone. title and text reach ReminderReceiver as
     * extras on the alarm intent.
     */
    private class Planned(val at: Long, val title: String, val text: String)

    /** Cancels the previously planned alarms and plans the coming ones. Returns how many were planned. */
    fun sync(context: Context, tables: Tables, store: SessionStore): Int {
        val prefs = context.getSharedPreferences("reminders", Context.MODE_PRIVATE)
        /**
         * The cancel loop below can use an Intent without extras because PendingIntent matching
         * ignores extras, so only the request code tells the old alarms apart. With
         * FLAG_NO_CREATE, a code that has no live PendingIntent yields null and is skipped.
         */
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Request codes run 0 until the previous count, so the old alarms can be found again.
        repeat(prefs.getInt("count", 0)) { code ->
            PendingIntent.getBroadcast(context, code, Intent(context, ReminderReceiver::class.java),
                PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE)?.let { am.cancel(it); it.cancel() }
        }
        val now = System.currentTimeMillis()
        /**
         * With reminders off the list is empty, so the old alarms are still cancelled and count is
         * stored as 0. The at > now filter drops times already passed, e.g. a reminder 15 minutes
         * before an event that starts in five minutes.
         */
        val planned = if (store.remindersEnabled) plan(tables, Dates.today()).filter { it.at > now }
            .sortedBy { it.at }.take(MAX) else emptyList()
        planned.forEachIndexed { code, p ->
            val intent = Intent(context, ReminderReceiver::class.java)
                .putExtra("title", p.title).putExtra("text", p.text)
            // Codes are the indexes 0 until planned.size, the same range the next sync cancels.
            // FLAG_UPDATE_CURRENT replaces any extras left on a reused code.
            val pi = PendingIntent.getBroadcast(context, code, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            // Præcise alarmer kræver brugerens tilladelse fra Android 12.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || am.canScheduleExactAlarms())
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, p.at, pi)
            else am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, p.at, pi)
        }
        /**
         * Stored only after all alarms are set. apply writes the value asynchronously.
         */
        prefs.edit().putInt("count", planned.size).apply()
        return planned.size
    }

    private fun plan(t: Tables, today: LocalDate): List<Planned> {
        val out = mutableListOf<Planned>()
        // A post without its own minutes is reminded at its start; a post without a time at the start of the day.
        fun add(date: LocalDate, time: String?, endTime: String?, minutes: List<Int>?, title: String, text: String) {
            val at = LocalDateTime.of(date, parseTime(time) ?: LocalTime.MIDNIGHT)
            // The body is the day label passed in as text, with the time label added only when the
            // post has a non-blank time.
            val body = if (time.isNullOrBlank()) text else "$text · ${Dates.timeLabel(time, endTime)}"
            minutes.orEmpty().ifEmpty { listOf(0) }.distinct().forEach { m ->
                out += Planned(at.minusMinutes(m.toLong()).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli(), title, body)
            }
        }
        for (i in 0..DAYS) {
            val date = today.plusDays(i)
            // The long date with its first letter upper-cased; every post on this day uses it as
            // the notification text.
            val day = Dates.formatLong(date).replaceFirstChar { it.uppercase() }
            t.events.filter { it.reminder == 1 }.forEach { e ->
                if (Recurrence.occursOn(e.repeat, e.weekDays, Dates.parse(e.date), Dates.parse(e.repeatUntil), e.rules, date) &&
                    e.skipDates?.contains(Dates.iso(date)) != true &&
                    !(e.feriePause == 1 && onFerie(t.feriePeriods, e.memberIds, date))
                ) add(date, e.time, e.endTime, e.reminderMinutes, e.title, day)
            }
            t.schedules.filter { it.reminder == 1 }.forEach { s ->
                // Skemapunkter i en ferie gælder kun i den periode.
                val own = s.feriePeriodId?.let { id -> t.feriePeriods.firstOrNull { it.id == id } }
                // A schedule whose period id matches no period is skipped on every day, and a
                // matched one is skipped on days outside its period.
                if (s.feriePeriodId != null && (own == null || !within(own, date))) return@forEach
                // When the member is found, the name is appended to the title after " · ".
                val member = t.members.firstOrNull { it.id == s.memberId }?.name
                // feriePause checks only this schedule's own member. A null memberId gives an
                // empty list, which onFerie treats as everyone.
                if (Recurrence.occursOn(s.repeat, s.weekDays, Dates.parse(s.date), Dates.parse(s.repeatUntil), s.rules, date) &&
                    !(s.feriePause == 1 && onFerie(t.feriePeriods, listOfNotNull(s.memberId), date))
                ) add(date, s.time, s.endTime, s.reminderMinutes, if (member != null) "${s.title} · $member" else s.title, day)
            }
            t.todos.filter { it.reminder == 1 }.forEach { td ->
                if (TodoLogic.isDue(td, date) && !TodoLogic.doneOn(td, date) &&
                    td.skipDates?.contains(Dates.iso(date)) != true
                ) add(date, null, null, td.reminderMinutes, td.title, day)
            }
        }
        return out
    }

    /**
     * Only the first five characters are parsed, so "10:00:00" reads as 10:00. Text that doesn't
     * parse gives null, and add then falls back to midnight.
     */
    private fun parseTime(time: String?): LocalTime? =
        time?.take(5)?.let { runCatching { LocalTime.parse(it) }.getOrNull() }

    /** Templates carry no dates and so cover no day. */
    private fun within(p: FeriePeriod, date: LocalDate): Boolean {
        val start = Dates.parse(p.startDate) ?: return false
        // A period without an end date covers only its start day.
        val end = Dates.parse(p.endDate) ?: start
        return !date.isBefore(start) && !date.isAfter(end)
    }

    /** Is [date] inside a ferie period that covers these members? An empty member list means everyone. */
    private fun onFerie(periods: List<FeriePeriod>, memberIds: List<Int>?, date: LocalDate): Boolean =
        periods.any { p ->
            within(p, date) && (p.memberIds.isNullOrEmpty() || memberIds.isNullOrEmpty() || p.memberIds.any { it in memberIds })
        }
}
