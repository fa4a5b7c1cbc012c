/*
 * Checks the grid rule with steps 2.5 and 0.5: on-grid weights move one step, 101.0 snaps to 102.5
 * going up or 100.0 going down, and a record attempt adds only 0.5.
 */
package fi.lansanor.voima

import org.junit.Assert.assertEquals
import org.junit.Test

class AttemptRulesTest {
  private fun adjust(weightKg: Double, direction: Int, isRecordAttempt: Boolean = false) =
    AttemptRules.adjustWeight(weightKg, direction, "powerlifting", 2.5, 0.5, isRecordAttempt)

  @Test
  fun movesToTheNextPointOfTheStepGrid() {
    assertEquals(102.5, adjust(100.0, 1), 1e-9)
    assertEquals(100.0, adjust(102.5, -1), 1e-9)
    assertEquals(102.5, adjust(101.0, 1), 1e-9)
    assertEquals(100.0, adjust(101.0, -1), 1e-9)
    assertEquals(103.0, adjust(102.5, 1, isRecordAttempt = true), 1e-9)
  }
}
