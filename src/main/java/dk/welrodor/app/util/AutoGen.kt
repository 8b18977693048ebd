/*
 * Builds a meal plan of up to seven dishes from the meats on hand, the selected sides and a map of
 * recently cooked dishes, and works out what must be bought. generate fills the plan in stages.
 * First come dishes whose meat fits the stated stock, then up to three dishes per meat without an
 * amount, then other dishes until there are seven. It then reorders the plan to avoid the same
 * meat twice in a row and passes the result to missingFor. Quantities are compared in base units
 * (grams, millilitres or plain counts) via unitInfo and converted back to the stock's or recipe's
 * unit only for output.
 */
package dk.welrodor.app.util

import dk.welrodor.app.data.Dish
import dk.welrodor.app.data.DishItem
import dk.welrodor.app.data.MealPart

/**
 * Dimension code ("w" weight, "v" volume, "c" count) plus the multiplier to that dimension's base
 * unit, grams or millilitres.
 */
private data class UnitInfo(val dim: String, val factor: Double)

/**
 * Ignores case and surrounding spaces. Null or any unlisted unit, such as "stk", is a count with
 * factor 1, so 2 dl becomes 200 and 3 stk stays 3.
 */
private fun unitInfo(unit: String?): UnitInfo = when (unit?.trim()?.lowercase()) {
    "kg" -> UnitInfo("w", 1000.0)
    "g" -> UnitInfo("w", 1.0)
    "mg" -> UnitInfo("w", 0.001)
    "l" -> UnitInfo("v", 1000.0)
    "dl" -> UnitInfo("v", 100.0)
    "cl" -> UnitInfo("v", 10.0)
    "ml" -> UnitInfo("v", 1.0)
    else -> UnitInfo("c", 1.0)
}

/**
 * Rounds to three decimals and drops a trailing .0, so 1.25 gives "1.25" and 2.0 gives "2".
 */
private fun fmt(n: Double): String {
    val r = Math.round(n * 1000.0) / 1000.0
    return if (r % 1.0 == 0.0) r.toInt().toString() else r.toString()
}

/** Auto-generering af en plan på op til 7 retter ud fra kød, valgt tilbehør og nyligt lavede retter.
 *  Returnerer planen, MANGLER (i plan-enheden) og OVERSKUD af kød, som ingen ret i planen bruger. */
object AutoGen {

    /**
     * Each meat carries an optional stock amount in its part's unit, and sideIds selects side
     * parts by id. recent maps dish id to a date string that is only compared as text for the
     * oldest-first ordering.
     */
    fun generate(
        dishes: List<Dish>,
        dishItems: List<DishItem>,
        parts: List<MealPart>,
        meats: List<AutoGenMeat>,
        sideIds: Set<Int>,
        recent: Map<Int, String>,
    ): AutoGenResult {
        // Names of the selected sides, trimmed and lowercased so they can be matched against dish
        // items.
        val sideNames = parts.filter { it.kind == "side" && it.id in sideIds }
            .map { it.name.trim().lowercase() }.toSet()
        val meatParts = parts.filter { it.kind == "meat" }
        // Everything the cook has: every given meat plus the selected sides. It decides whether a
        // dish's meat counts as covered.
        val availableNames = meats.map { it.part.name }
            .plus(parts.filter { it.kind == "side" && it.id in sideIds }.map { it.name })
            .map { it.trim().lowercase() }.toSet()

        fun planItemFor(d: Dish): AutoGenPlanItem {
            val its = dishItems.filter { it.dishId == d.id }.sortedBy { it.sortOrder }
            // Parts are tried in parts order, so if a dish names two meats, the one listed first
            // in parts wins.
            val matched = meatParts.firstNotNullOfOrNull { mp ->
                its.firstOrNull { it.name.trim().equals(mp.name.trim(), true) }?.let { mp to it }
            }
            val mName = matched?.first?.name
            val mAmt = matched?.second?.amount
            val mUnit = matched?.second?.unit
            // usesSide ranks dishes with a selected side ahead of those without.
            val usesSide = its.any { it.name.trim().lowercase() in sideNames }
            return AutoGenPlanItem(d, mName, mAmt, mUnit, its, usesSide, false, recent[d.id])
        }

        // Ikke nyligt lavede retter først, derefter ældste; retter med tilbehør og størst samlet mængde foretrækkes.
        fun orderedCandidates(history: Map<Int, String>, list: List<AutoGenPlanItem>): List<AutoGenPlanItem> =
            list.sortedWith(
                compareBy<AutoGenPlanItem>(
                    { it.dish.id in history },
                    { history[it.dish.id] ?: "" },
                    { if (it.usesSide) 0 else 1 },
                    { -it.items.sumOf { i -> i.amount ?: 0.0 } },
                ),
            )

        val candidates = dishes.map { planItemFor(it) }

        val plan = mutableListOf<AutoGenPlanItem>()
        // Holds the ids of dishes already placed, so no later stage adds a dish twice. Stages 1
        // and 2 have no size limit; only take(7) at the end caps the plan.
        val chosen = mutableSetOf<Int>()

        // 1) Kød med mængde: vælg retter så længe beholdningen rækker; resten meldes som overskud.
        val overflow = mutableListOf<String>()
        for (meat in meats) {
            if (meat.amount == null) continue
            // Stock in base units, e.g. 2 kg becomes 2000.
            var left = meat.amount * unitInfo(meat.part.unit).factor
            // Only unchosen dishes whose matched meat is this one, in preference order.
            val q = orderedCandidates(recent, candidates.filter { it.dish.id !in chosen })
                .filter { it.meatName?.equals(meat.part.name, true) == true }
            for (p in q) {
                val di = p.items.firstOrNull { it.name.trim().equals(meat.part.name, true) } ?: continue
                // A dish is taken only if its meat amount is in the stock's dimension and fits
                // what is left. Dishes with no amount or another dimension are skipped. E.g. 2000
                // stock with dishes needing 800 g then 700 g leaves 500.
                val need = unitInfo(di.unit).let { u ->
                    val b = di.amount?.times(u.factor) ?: return@let null
                    if (u.dim == unitInfo(meat.part.unit).dim && b <= left) b else null
                } ?: continue
                chosen.add(p.dish.id); plan.add(p.copy(covered = meat.part.name.lowercase() in availableNames))
                left -= need
            }
            // The threshold ignores floating-point residue. The remainder is converted back to the
            // stock's unit, so 500 left of kg stock reads "0.5 kg", while counts stay as they are.
            if (left > 0.0001) {
                val su = unitInfo(meat.part.unit)
                val out = if (su.dim == "c") left else left / su.factor
                overflow += "${meat.part.name}: ${"${fmt(out)} ${meat.part.unit ?: ""}".trim()} i overskud"
            }
        }

        // 2) Kød uden mængde: højst 3 retter pr. kød.
        for (meat in meats) {
            if (meat.amount != null) continue
            val q = orderedCandidates(recent, candidates.filter { it.dish.id !in chosen })
                .filter { it.meatName?.equals(meat.part.name, true) == true }
            // With no amount, nothing can be measured, so each such meat gets at most its first
            // three candidates.
            var n = 0
            for (p in q) {
                if (n >= 3) break
                chosen.add(p.dish.id); plan.add(p.copy(covered = meat.part.name.lowercase() in availableNames)); n++
            }
        }

        // 3) Fyld op til 7
        val left = mutableMapOf<String, Double>()
        // Stock is recomputed and reduced by every dish already planned for that meat. Keys exist
        // only for meats that have an amount.
        for (meat in meats) if (meat.amount != null) left[meat.part.name.lowercase()] =
            meat.amount * unitInfo(meat.part.unit).factor
        // Base-unit meat amount of a dish, or null when the dish has no matching item or no
        // amount.
        fun baseOf(p: AutoGenPlanItem): Double? {
            val di = p.items.firstOrNull { it.name.trim().equals(p.meatName, true) } ?: return null
            return di.amount?.times(unitInfo(di.unit).factor)
        }
        for (p in plan) {
            val mn = p.meatName?.lowercase()
            if (mn != null && left.containsKey(mn)) left[mn] = (left[mn] ?: 0.0) - (baseOf(p) ?: 0.0)
        }
        val usedOn = mutableMapOf<String, Int>()
        // Same ranking as orderedCandidates, except that dishes whose meat has a stock amount come
        // first.
        val queueOrder = { list: List<AutoGenPlanItem> -> list.sortedWith(
            compareByDescending<AutoGenPlanItem> { it.meatName?.lowercase()?.let { n -> n in left } == true }
                .thenBy { it.dish.id in recent }               // ikke nyligt lavede retter først
                .thenBy { recent[it.dish.id] ?: "" }
                .thenBy { if (it.usesSide) 0 else 1 }
                .thenBy { -it.items.sumOf { i -> i.amount ?: 0.0 } },
        ) }
        for (p in queueOrder(candidates.filter { it.dish.id !in chosen })) {
            // Adds nothing if stages 1 and 2 already reached seven.
            if (plan.size >= 7) break
            val mn = p.meatName?.lowercase()
            if (mn != null && mn in left) {
                val lv = left[mn] ?: 0.0
                val base = baseOf(p)
                // Once per meat, a dish needing more than the remaining stock is still allowed,
                // marked uncovered; further such dishes are skipped.
                if (base != null && base > lv) {
                    // Højst én ret pr. kød, som beholdningen ikke dækker
                    val u = usedOn[mn] ?: 0
                    if (u < 1) { usedOn[mn] = u + 1; chosen.add(p.dish.id); plan.add(p.copy(covered = false)) }
                    continue
                }
                // A dish without a measurable amount is added as covered without reducing the
                // stock.
                if (base != null) left[mn] = lv - base
                chosen.add(p.dish.id)
                plan.add(p.copy(covered = true))
                continue
            }
            chosen.add(p.dish.id)
            // Meatless dishes are covered. Others are covered only if their meat was given or is a
            // selected side.
            plan.add(p.copy(covered = p.meatName == null || mn in availableNames))
        }

        // 4) Kødart-jævn spredning
        val spread = mutableListOf<AutoGenPlanItem>(); val pool = plan.toMutableList(); var lastMeat: String? = null
        while (pool.isNotEmpty()) {
            // Greedy interleave: take the first dish whose meat differs from the last one placed,
            // else the first meatless dish, else the first left. E.g. beef, beef, pork becomes
            // beef, pork, beef.
            var idx = pool.indexOfFirst { it.meatName != null && it.meatName != lastMeat }
            if (idx == -1) idx = pool.indexOfFirst { it.meatName == null }
            if (idx == -1) idx = 0
            val nx = pool.removeAt(idx); spread.add(nx); lastMeat = nx.meatName
        }
        // Caps the plan at seven and settles covered. Meatless dishes are covered, dishes of a
        // stocked meat keep their earlier flag, and the rest depend on availableNames.
        val final = spread.take(7).map {
            val n = it.meatName?.lowercase()
            val covered = when { n == null -> true; n in left -> it.covered; else -> n in availableNames }
            it.copy(covered = covered)
        }

        // Only the selected sides are passed, so only their items are excluded from the missing
        // list.
        val missing = missingFor(final, meats, parts.filter { it.kind == "side" && it.id in sideIds }, parts)
        return AutoGenResult(final, missing, overflow)
    }

    /** Mangler for retterne i planen, samlet pr. navn og omregnet til plan-enheden. No-transfer-ingredienser
     *  og valgt tilbehør springes over; for kød trækkes beholdningen fra, og kun resten regnes som mangel. */
    fun missingFor(
        plan: List<AutoGenPlanItem>,
        meats: List<AutoGenMeat>,
        sides: List<MealPart>,
        parts: List<MealPart>,
    ): List<AutoGenMissing> {
        // Running total in base units, keeping the unit of the first occurrence for output.
        data class Agg(var amount: Double, val unit: String?)

        // Ingredients flagged noTransfer never appear in the missing list.
        val noTransfer = parts.filter { it.kind == "ingredient" && it.noTransfer == 1 }
            .map { it.name.trim().lowercase() }.toSet()
        val sidePick = sides.map { it.name.trim().lowercase() }.toSet()
        val totals = mutableMapOf<String, Agg>()
        for (p in plan) for (i in p.items) {
            val n = i.name.trim().lowercase()
            if (n in noTransfer || n in sidePick) continue
            // A missing unit is treated as "stk" (a count with factor 1), and a missing amount as
            // 0.
            val u = i.unit ?: "stk"
            val b = (i.amount ?: 0.0) * unitInfo(u).factor
            val a = totals[n]
            // E.g. 300 g followed by 0.5 kg of the same name totals 800 with unit g.
            if (a == null) totals[n] = Agg(b, u) else a.amount += b
        }
        val out = mutableListOf<AutoGenMissing>()
        for ((n, a) in totals) {
            // Given meats are matched by trimmed lowercase name. A meat without an amount is never
            // reported.
            val meat = meats.firstOrNull { it.part.name.trim().lowercase() == n }
            if (meat != null) {
                if (meat.amount != null) {
                    val cover = meat.amount * unitInfo(meat.part.unit).factor
                    val rest = a.amount - cover
                    // Only what exceeds the stock is missing. 1500 needed against 1 kg stock
                    // leaves 500, reported as 0.5 kg.
                    if (rest <= 0) continue
                    val i = unitInfo(meat.part.unit)
                    // Amounts are rounded to two decimals.
                    val amt = if (i.dim == "c") rest else rest / i.factor
                    out += AutoGenMissing(meat.part.name, Math.round(amt * 100.0) / 100.0, meat.part.unit)
                }
            } else {
                val i = unitInfo(a.unit)
                val amt = if (i.dim == "c") a.amount else a.amount / i.factor
                // Names were lowercased for grouping, so only the first letter is restored to
                // upper case.
                val name = n.replaceFirstChar { it.uppercase() }
                out += AutoGenMissing(name, Math.round(amt * 100.0) / 100.0, a.unit)
            }
        }
        // Sorted alphabetically, ignoring case.
        return out.sortedBy { it.name.lowercase() }
    }
}
