package store.tastyplay.voicevault

import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope

private val Peach = Color(0xFFF4B898)

private fun pulsePhase(value: MutableFloatState): Float = value.floatValue

// Draws 35 vertical bars whose heights follow the input level, modulated by a sine wave over
// the animated pulse phase; while idle or paused every bar stays at its minimum height.
private fun androidx.compose.ui.graphics.drawscope.DrawScope.drawRecordingBars(ui: RecordingUi, pulse: MutableFloatState) {
    val barCount = 35
    // A width of 350 gives a stride of 10 and bars 3.8 wide, centred at x = 5, 15, 25.
    val stride = size.width / barCount
    val barWidth = stride * 0.38f
    val centerY = size.height / 2f
    // Modulation stays between 0.25 and 1.0, and each bar's phase is offset by 0.67 radians, so
    // neighbouring bars differ in height.
    repeat(barCount) { index ->
        val modulation = (0.25 + 0.75 * kotlin.math.abs(kotlin.math.sin((pulsePhase(pulse) + index * 0.67).toDouble()))).toFloat()
        // Live bars never drop below the resting height of 4, so a silent level still shows a
        // visible bar.
        val liveHeight = (size.height * ui.level * modulation).coerceAtLeast(4f)
        val resting = 4f
        val barHeight = if (ui.active && !ui.paused) liveHeight else resting
        val x = index * stride + stride / 2f
        drawLine(
            color = Peach,
            start = Offset(x, centerY - barHeight / 2f),
            end = Offset(x, centerY + barHeight / 2f),
            strokeWidth = barWidth,
            cap = StrokeCap.Round,
        )
    }
}

/**
 * Titles are cut to 80 characters, while notes pass through at full length.
 */
private fun updateTitle(onConfig: (RecordConfig) -> Unit, config: RecordConfig, value: String) = onConfig(config.copy(title = value.take(80)))
private fun updateNotes(onConfig: (RecordConfig) -> Unit, config: RecordConfig, value: String) = onConfig(config.copy(notes = value))
private fun updateEnabledOff(onConfig: (RecordConfig) -> Unit, config: RecordConfig) = onConfig(config.copy(silenceSplit = false))
private fun updateEnabledOn(onConfig: (RecordConfig) -> Unit, config: RecordConfig) = onConfig(config.copy(silenceSplit = true))
private fun updateSilenceMinutes(onConfig: (RecordConfig) -> Unit, config: RecordConfig, minutes: Int) = onConfig(config.copy(silenceMinutes = minutes))
