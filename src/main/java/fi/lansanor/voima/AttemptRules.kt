/*
 * Moves a weight in kilograms to the neighbouring multiple of a step, up or down, as a pure
 * function with no state.
 */
package fi.lansanor.voima

import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.roundToLong

object AttemptRules {
  /**
   * Moves the weight to the next point of the step grid in the given direction (-1 or 1): the
   * record step on a record attempt, else the normal step. The rule is the same for every sport.
   */
  @Suppress("UNUSED_PARAMETER")
  fun adjustWeight(
    weightKg: Double,
    direction: Int,
    sport: String,
    stepKg: Double,
    recordStepKg: Double,
    isRecordAttempt: Boolean
  ): Double {
    val step = if (isRecordAttempt) recordStepKg else stepKg
    // The 0.001 tolerance keeps floating-point drift from skipping a grid point.
    val gridIndex = weightKg / step
    // Any direction that is not positive moves down. For example, with step 2.5 the weight 101.0
    // has index 40.4, so up is floor(40.401)+1 = 41 (102.5) and down is ceil(40.399)-1 = 40
    // (100.0).
    val next = if (direction > 0) floor(gridIndex + 0.001) + 1 else ceil(gridIndex - 0.001) - 1
    // Rounded to grams, so 41 * 2.5 stays 102.5 and not 102.49999.
    return (next * step * 1000).roundToLong() / 1000.0
  }
}
