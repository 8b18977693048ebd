package dk.welrodor.app.util

import dk.welrodor.app.data.Todo
import java.time.LocalDate

object TodoLogic {
    /** Was this todo completed at least once on [date]? */
    fun doneOn(todo: Todo, date: LocalDate): Boolean {
        return todo.lastDone?.take(10) == Dates.iso(date)
    }

    /** Is this todo due on [date] under its recurrence? ("none" = once until done) */
    fun isDue(todo: Todo, date: LocalDate): Boolean {
        if (todo.repeat == "none") return todo.lastDone == null
        val start = Dates.parse(todo.lastDone)
        return Recurrence.occursOn(
            todo.repeat,
            todo.weekDays,
            start,
            Dates.parse(todo.repeatUntil),
            todo.rules,
            date,
        )
    }
}
