/*
 * Holds the data for one attempt declaration, parsed from the JSON the page passes to
 * showDeclaration.
 */
package fi.lansanor.voima

import org.json.JSONObject

data class OverlayPayload(
  val athleteName: String?,
  val liftLabel: String?,
  val attemptNumber: Int?,
  val previousWeightKg: Double,
  val suggestedWeightKg: Double,
  val sport: String,
  val stepKg: Double,
  val recordStepKg: Double,
  val isRecordAttempt: Boolean,
  val countdownSeconds: Long
) {
  companion object {
    /**
     * Only the two weights are required, and getDouble throws JSONException when either is
     * missing. Blank or absent names become null, an absent sport becomes an empty string, the
     * steps default to 2.5 and 0.5 kg, and the countdown defaults to 60 s.
     */
    fun fromJson(json: JSONObject): OverlayPayload {
      return OverlayPayload(
        athleteName = json.optString("athleteName").takeIf { it.isNotBlank() },
        liftLabel = json.optString("liftLabel").takeIf { it.isNotBlank() },
        attemptNumber = if (json.has("attemptNumber")) json.getInt("attemptNumber") else null,
        previousWeightKg = json.getDouble("previousWeightKg"),
        suggestedWeightKg = json.getDouble("suggestedWeightKg"),
        sport = json.optString("sport"),
        stepKg = json.optDouble("stepKg", 2.5),
        recordStepKg = json.optDouble("recordStepKg", 0.5),
        isRecordAttempt = json.optBoolean("isRecordAttempt"),
        countdownSeconds = json.optLong("countdownSeconds", 60L)
      )
    }
  }
}
