/*
 * Turns a horizontal drag on the puzzle slider into a timed track of logical-coordinate points,
 * then on release posts the puzzle id, final x and track for verification. Every piece of state
 * sits in holders the caller owns. knob keeps the pixel offset, and busy marks a request in
 * flight. passed and onPass report success, while hint and reloadKey report failure. Drag start
 * resets the track and clock, each move may add a sample, and drag end adds a final point before
 * sending.
 */
package cc.talrerio.kkjl.ui.screens

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import cc.talrerio.kkjl.net.Api
import cc.talrerio.kkjl.net.ApiException
import cc.talrerio.kkjl.net.CaptchaToken
import cc.talrerio.kkjl.net.Puzzle
import cc.talrerio.kkjl.net.TrackPoint
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonElement

/**
 * 拼图滑块的横向拖拽手势：拖动时记录轨迹，松手后提交服务端校验。
 */
internal suspend fun PointerInputScope.detectPuzzleDrag(
    puzzle: Puzzle?,
    busy: MutableState<Boolean>,
    passed: MutableState<Boolean>,
    track: MutableList<TrackPoint>,
    dragging: MutableState<Boolean>,
    hint: MutableState<String?>,
    t0: MutableState<Long>,
    maxKnob: Float,
    logicalW: Int,
    pieceLogical: Int,
    scope: CoroutineScope,
    knob: MutableFloatState,
    onPass: (String) -> Unit,
    reloadKey: MutableIntState,
) {
    // Returns without installing a detector when no puzzle is loaded, a check is running, or the
    // puzzle is already passed; these values are read only when this block starts.
    if (puzzle == null || busy.value || passed.value) return
    detectHorizontalDragGestures(
        onDragStart = { off ->
            dragging.value = true
            hint.value = null
            track.clear()
            t0.value = System.currentTimeMillis()
            track.add(TrackPoint(0, 0f, off.y))
        },
        onHorizontalDrag = { change, dx ->
            change.consume()
            knob.value = (knob.value + dx).coerceIn(0f, maxKnob)
            val t = System.currentTimeMillis() - t0.value
            // 记录逻辑坐标
            val lx = knob.value / maxKnob * (logicalW - pieceLogical)
            val last = track.lastOrNull()
            if (track.size < 380 && (last == null || t - last.t >= 8)) {
                // Samples are kept at least 8 ms apart and capped at 380 while dragging, but the
                // end point is added after, so up to 381 points are sent. For example, knob 100
                // with maxKnob 200, logicalW 300 and pieceLogical 60 gives lx = 0.5 × 240 = 120.
                track.add(TrackPoint(t, lx, change.position.y))
            }
        },
        onDragEnd = {
            dragging.value = false
            val x = knob.value / maxKnob * (logicalW - pieceLogical)
            val t = System.currentTimeMillis() - t0.value
            track.add(TrackPoint(t, x, track.lastOrNull()?.y ?: 0f))
            busy.value = true
            val payload = track.toList()
            scope.launch {
                // payload is a copy taken before launch, so a new drag clearing track cannot
                // change the request.
                try {
                    // The body is a JSON object with id, x and the track as an array, sent as
                    // UTF-8 bytes.
                    val body = Api.json.encodeToString(
                        JsonElement.serializer(),
                        Api.body(
                            "id" to puzzle.id,
                            "x" to x,
                            "track" to Api.json.encodeToJsonElement(
                                ListSerializer(TrackPoint.serializer()),
                                payload
                            )
                        )
                    ).toByteArray()
                    val tok = Api.call(
                        CaptchaToken.serializer(), "POST", "/api/v1/captcha/verify",
                        emptyMap(), body, "application/json"
                    )
                    // passed is set before the 450 ms pause, so the success state shows before
                    // onPass receives the token.
                    passed.value = true
                    delay(450)
                    onPass(tok.token)
                } catch (e: Exception) {
                    // An ApiException shows its own message; any other failure, or a null message,
                    // shows the generic retry text.
                    hint.value = (e as? ApiException)?.message ?: "网络不太好，再试一次"
                    // After 300 ms, bumping reloadKey signals a new puzzle; the finally block
                    // clears busy on success and on failure alike.
                    delay(300); reloadKey.intValue++
                } finally { busy.value = false }
            }
        },
        onDragCancel = {
            dragging.value = false; knob.value = 0f
        }
    )
}
