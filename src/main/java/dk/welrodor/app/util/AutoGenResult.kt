/*
 * Holds the final plan, the missing ingredients and the surplus meat messages produced by
 * AutoGen.generate.
 */
package dk.welrodor.app.util

data class AutoGenResult(
    val items: List<AutoGenPlanItem>,
    val missing: List<AutoGenMissing>,
    val overskud: List<String>,
)
