/*
 * Runs an attempt-declaration overlay that fills the given view from the payload, lets the user
 * step a weight with AttemptRules.adjustWeight and counts down once per second. start must run
 * first: it wires the buttons, draws the weight and launches the timer. dispose cancels the timer
 * and releases the tone generator. Submitting passes the current weight to onSubmit, while the
 * dismiss button and timer expiry call onDismiss with "dismissed" or "timeout".
 */
package fi.lansanor.voima

import android.graphics.Color
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.CountDownTimer
import android.view.View
import android.widget.TextView
import java.util.Locale
import kotlin.math.abs

class DeclarationOverlayController(
  rootView: View,
  private val payload: OverlayPayload,
  private val onSubmit: (Double) -> Unit,
  private val onDismiss: (String) -> Unit
) {
  private val countdownText: TextView = rootView.findViewById(R.id.countdownText)
  private val athleteNameText: TextView = rootView.findViewById(R.id.athleteNameText)
  private val liftMetaText: TextView = rootView.findViewById(R.id.liftMetaText)
  private val previousWeightText: TextView = rootView.findViewById(R.id.previousWeightText)
  private val weightText: TextView = rootView.findViewById(R.id.weightText)
  private val stepText: TextView = rootView.findViewById(R.id.stepText)
  private val decreaseButton: TextView = rootView.findViewById(R.id.decreaseButton)
  private val increaseButton: TextView = rootView.findViewById(R.id.increaseButton)
  private val submitButton: TextView = rootView.findViewById(R.id.submitButton)
  private val dismissButton: TextView = rootView.findViewById(R.id.dismissButton)
  private val toneGenerator = ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME)

  /**
   * The previous weight is the floor: the starting weight is raised to it and every decrease is
   * clamped to it.
   */
  private val minimumWeightKg = payload.previousWeightKg
  private var currentWeightKg = payload.suggestedWeightKg.coerceAtLeast(minimumWeightKg)
  private var countDownTimer: CountDownTimer? = null
  /**
   * Second at which a tick beep last played, so a second reported twice beeps once; -1 means none.
   */
  private var lastAudibleSecond = -1L

  fun start() {
    athleteNameText.text = payload.athleteName ?: "Unknown athlete"
    // Missing parts are dropped, so attempt 2 with no label shows only "attempt 2", and both
    // missing gives an empty line.
    liftMetaText.text = listOfNotNull(payload.liftLabel, payload.attemptNumber?.let { "attempt $it" }).joinToString(" | ")
    decreaseButton.setOnClickListener {
      currentWeightKg = AttemptRules.adjustWeight(
        currentWeightKg,
        -1,
        payload.sport,
        payload.stepKg,
        payload.recordStepKg,
        payload.isRecordAttempt
      ).coerceAtLeast(minimumWeightKg)
      render()
    }
    increaseButton.setOnClickListener {
      currentWeightKg = AttemptRules.adjustWeight(
        currentWeightKg,
        1,
        payload.sport,
        payload.stepKg,
        payload.recordStepKg,
        payload.isRecordAttempt
      )
      render()
    }
    submitButton.setOnClickListener { onSubmit(currentWeightKg) }
    dismissButton.setOnClickListener { onDismiss("dismissed") }
    // Draws the weight and the full countdown before the timer starts, so the view is filled at
    // once.
    render()
    updateCountdown(payload.countdownSeconds)
    startCountdown()
  }

  fun dispose() {
    countDownTimer?.cancel()
    countDownTimer = null
    toneGenerator.release()
  }

  private fun render() {
    previousWeightText.text = "Edellinen ${formatWeight(minimumWeightKg)} kg"
    weightText.text = "${formatWeight(currentWeightKg)} kg"
    stepText.text = buildString {
      append("Säätöaskel ")
      append(formatWeight(payload.stepKg))
      append(" kg")
      if (payload.isRecordAttempt) {
        append(" | ennätysaskel ")
        append(formatWeight(payload.recordStepKg))
        append(" kg")
      }
    }
    // A 0.001 kg tolerance treats float sums that land a hair above the floor as at the floor,
    // which dims and disables decrease.
    val canDecrease = currentWeightKg - minimumWeightKg > 0.001
    decreaseButton.alpha = if (canDecrease) 1f else 0.35f
    decreaseButton.isEnabled = canDecrease
  }

  private fun startCountdown() {
    countDownTimer = object : CountDownTimer(payload.countdownSeconds * 1000L, 1000L) {
      override fun onTick(millisUntilFinished: Long) {
        // Rounds the remaining milliseconds up to whole seconds: 14,001 ms shows 15 and 9,000 ms
        // shows 9.
        updateCountdown((millisUntilFinished + 999L) / 1000L)
      }

      override fun onFinish() {
        countdownText.text = "00:00"
        countdownText.setTextColor(Color.parseColor("#FF4B4B"))
        toneGenerator.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 500)
        // Timeout ends the overlay through the same callback as the dismiss button.
        onDismiss("timeout")
      }
    }.start()
  }

  private fun updateCountdown(secondsLeft: Long) {
    countdownText.text = formatCountdown(secondsLeft)

    if (secondsLeft <= 15L) {
      countdownText.setTextColor(Color.parseColor("#FF4B4B"))
      // Blinks by alternating alpha: even seconds are fully opaque and odd ones are dimmed.
      countdownText.alpha = if (secondsLeft % 2L == 0L) 1f else 0.45f
    } else {
      countdownText.setTextColor(Color.WHITE)
      countdownText.alpha = 1f
    }

    // Beeps once for each second from 10 down to 1, and anything above 10 resets the guard.
    if (secondsLeft in 1L..10L && secondsLeft != lastAudibleSecond) {
      toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP2, 140)
      lastAudibleSecond = secondsLeft
    } else if (secondsLeft > 10L) {
      lastAudibleSecond = -1L
    }
  }

  private fun formatCountdown(secondsLeft: Long): String {
    // For example, 75 seconds gives "01:15".
    val minutes = secondsLeft / 60L
    val seconds = secondsLeft % 60L
    return String.format(Locale.US, "%02d:%02d", minutes, seconds)
  }

  private fun formatWeight(value: Double): String {
    // Whole values print without decimals and others with one decimal and a comma: 100.0 gives
    // "100" and 102.5 gives "102,5".
    val text = if (abs(value % 1.0) < 0.001) {
      value.toInt().toString()
    } else {
      String.format(Locale.US, "%.1f", value)
    }
    return text.replace('.', ',')
  }
}
