/*
 * Shows a slider-puzzle check as a bottom sheet over a dimmed backdrop. A LaunchedEffect keyed on
 * a reload counter posts the scene to the captcha endpoint and decodes the returned base64
 * background and piece images; only after both decode does it publish the puzzle, so the canvas
 * draws. The piece's horizontal position comes from the knob's drag distance as a fraction of the
 * track, scaled from the puzzle's logical pixels to screen pixels. Knob gestures go to
 * detectPuzzleDrag along with the raw state holders, the track list, the scope and onPass, so it
 * works on the same state the UI renders.
 */
package cc.talrerio.kkjl.ui.screens

import android.graphics.BitmapFactory
import android.util.Base64
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cc.talrerio.kkjl.net.Api
import cc.talrerio.kkjl.net.ApiException
import cc.talrerio.kkjl.net.Puzzle
import cc.talrerio.kkjl.net.TrackPoint
import cc.talrerio.kkjl.ui.comp.Icon
import cc.talrerio.kkjl.ui.comp.Icons
import cc.talrerio.kkjl.ui.comp.tap
import cc.talrerio.kkjl.ui.theme.Kk
import kotlin.math.roundToInt
import kotlinx.coroutines.CancellationException

// ─── 拼图滑块验证 ─────────────────
//  /captcha/new 返回拼图（base64 图片），解码失败时返回 null。

private fun decode(b64: String): ImageBitmap? {
    // Both a malformed base64 string and bytes that BitmapFactory cannot decode end up inside
    // runCatching. A null bitmap fails when it is passed to the non-null asImageBitmap receiver.
    // Either way the caller gets null, not an exception.
    return runCatching {
        val bytes = Base64.decode(b64, Base64.DEFAULT)
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size).asImageBitmap()
    }.getOrNull()
}

/** 拼图滑块验证。scene 随出题请求提交；验证通过后以 token 回调 onPass。 */
@Composable
fun PuzzleSheet(scene: String, onPass: (String) -> Unit, onClose: () -> Unit) {
    // This scope is handed to detectPuzzleDrag, so any work it launches is tied to this
    // composable's lifetime.
    val scope = rememberCoroutineScope()
    var puzzle by remember { mutableStateOf<Puzzle?>(null) }
    var bg by remember { mutableStateOf<ImageBitmap?>(null) }
    var piece by remember { mutableStateOf<ImageBitmap?>(null) }
    var loadErr by remember { mutableStateOf<String?>(null) }
    // Hint, passed, busy, knob, dragging and reloadKey are each kept both as a State holder and as
    // a delegated var. The holder is passed to detectPuzzleDrag so it can read and write the same
    // value. The var is what the layout below reads.
    val hintState = remember { mutableStateOf<String?>(null) }
    var hint by hintState
    val passedState = remember { mutableStateOf(false) }
    var passed by passedState
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    val knobState = remember { mutableFloatStateOf(0f) }
    var knob by knobState
    val draggingState = remember { mutableStateOf(false) }
    var dragging by draggingState
    val reloadKeyState = remember { mutableIntStateOf(0) }
    var reloadKey by reloadKeyState
    // 拖动轨迹，校验时一并提交
    val track = remember { mutableListOf<TrackPoint>() }
    // The composable itself never reads or writes this start-time holder; it is only passed
    // through to detectPuzzleDrag.
    val t0State = remember { mutableStateOf(0L) }

    // 拉题
    LaunchedEffect(reloadKey) {
        // Each change of reloadKey cancels the previous run and lands here. Clearing puzzle hides
        // the stale images, because the canvas draws only when puzzle is non-null. Clearing
        // loadErr switches the canvas back to the spinner.
        knob = 0f; puzzle = null; loadErr = null
        try {
            val r = Api.call<Puzzle>("POST", "/api/v1/captcha/new", body = Api.body("scene" to scene))
            // Both bitmaps are assigned before puzzle, so the canvas never sees a puzzle without
            // its images. A failed decode throws IllegalStateException, which is not an
            // ApiException and so falls through to the generic message.
            bg = decode(r.bg) ?: error("bg")
            piece = decode(r.piece) ?: error("piece")
            puzzle = r
        } catch (e: CancellationException) {
            throw e // 换一张时取消旧的拉题，不算失败
        } catch (e: Exception) {
            // CancellationException is itself an Exception, so the catch above must come first or
            // this branch would swallow it. An ApiException with a null message also gets the
            // generic text.
            loadErr = (e as? ApiException)?.message ?: "拼图加载失败"
        }
    }

    // The system back gesture closes the sheet the same way as the backdrop tap and the close
    // button.
    BackHandler { onClose() }

    // 遮罩
    Box(
        Modifier.fillMaxSize()
            .background(Kk.night.copy(alpha = 0.55f))
            // 点背景关闭
            .tap { onClose() },
        contentAlignment = Alignment.BottomCenter,
    ) {
        Column(
            Modifier.fillMaxWidth()
                .clip(RoundedCornerShape(topStart = 26.dp, topEnd = 26.dp))
                .background(Color.White)
                // 卡片吞点击，避免点卡片空白被遮罩 tap 关掉
                .tap { }
                // 底部叠加系统导航栏高度
                .navigationBarsPadding()
                .padding(start = 24.dp, top = 12.dp, end = 24.dp, bottom = 26.dp),
        ) {
            // 把手
            Box(Modifier.align(Alignment.CenterHorizontally).width(40.dp).height(5.dp)
                .clip(RoundedCornerShape(3.dp)).background(Color(0xFFDCD8EC)))
            Spacer(Modifier.height(12.dp))
            // 头：标题 + 关闭
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("把缺的那块拼上", Modifier.weight(1f), fontSize = 18.sp, color = Kk.ink, fontWeight = FontWeight.ExtraBold)
                Box(Modifier.size(36.dp).clip(RoundedCornerShape(18.dp)).background(Kk.fog)
                    .tap { onClose() }, contentAlignment = Alignment.Center) {
                    Icon(Icons.close, Kk.sub, Modifier, 18.dp, 2f)
                }
            }
            Spacer(Modifier.height(14.dp))

            // maxWidth is the full card width in dp; converting it to px makes wPx the shared unit
            // for the canvas scale and the knob track.
            BoxWithConstraints(Modifier.fillMaxWidth()) {
                val density = LocalDensity.current
                val wPx = with(density) { maxWidth.toPx() }
                val pz = puzzle
                // 340×190 and a 60 piece are used only before a puzzle arrives, to size the
                // placeholder canvas.
                val logicalW = pz?.width ?: 340
                val logicalH = pz?.height ?: 190
                // Example: at density 3 with a 340dp-wide card, wPx is 1020, so a 340-wide puzzle
                // gets a scale of 3 screen px per logical px.
                val scale = wPx / logicalW            // 逻辑 px → 屏幕 px（宽度撑满）
                val knobDp = 50f
                val knobPx = knobDp * density.density
                val trackPad = 2f * density.density
                // trackPad matches the 2dp start padding on the knob, counted on both sides.
                // Example at density 3: knobPx 150, trackPad 6, so maxKnob = 1020 − 150 − 12 = 858
                // px.
                val maxKnob = wPx - knobPx - 2 * trackPad
                // Continuing the example: knob at 429 of 858 gives pieceX = (340 − 60) × 0.5 = 140
                // logical px, drawn at 420 screen px. The maxKnob > 0 guard avoids dividing by
                // zero or a negative span on a very narrow card.
                val pieceSize = pz?.pieceSize ?: 60
                // 拼块位置按滑块拖距占最大拖距的比例换算
                val pieceX = if (maxKnob > 0) (logicalW - pieceSize) * (knob / maxKnob) else 0f

                Column {
                    // 画布
                    Box(
                        Modifier.fillMaxWidth().aspectRatio(logicalW.toFloat() / logicalH)
                            .clip(RoundedCornerShape(16.dp)).background(Kk.purpleTint),
                        contentAlignment = Alignment.Center,
                    ) {
                        val b = bg
                        val pc = piece
                        if (pz != null && b != null && pc != null) {
                            // The box's aspect ratio equals logicalW/logicalH, so FillBounds
                            // stretches the background by the same factor on both axes. That lets
                            // scale map pieceY vertically as well.
                            Image(b, null, Modifier.fillMaxSize(), contentScale = ContentScale.FillBounds)
                            // The piece is anchored top-start and shifted in screen px. Its side
                            // is pieceSize × scale converted to dp, so it keeps the same
                            // proportion to the background.
                            Image(pc, null,
                                Modifier
                                    .offset { IntOffset((pieceX * scale).roundToInt(), (pz.pieceY * scale).roundToInt()) }
                                    .size(with(density) { (pieceSize * scale).toDp() })
                                    .align(Alignment.TopStart),
                                contentScale = ContentScale.FillBounds)
                            // The mint overlay and check sit on top of the background and piece,
                            // and are drawn only while passed is true.
                            if (passed) {
                                Box(
                                    Modifier.fillMaxSize().background(Kk.mint.copy(alpha = 0.18f)),
                                    contentAlignment = Alignment.Center,
                                ) {
                                    Box(Modifier.size(56.dp).clip(RoundedCornerShape(28.dp)).background(Kk.mint),
                                        contentAlignment = Alignment.Center) {
                                        Icon(Icons.check, Color.White, Modifier, 30.dp, 2.6f)
                                    }
                                }
                            }
                        } else if (loadErr != null) {
                            // Tapping the error text bumps reloadKey, which restarts the fetch
                            // effect above.
                            Text(loadErr ?: "", Modifier.tap { reloadKey++ },
                                fontSize = 14.sp, color = Kk.sub)
                        } else {
                            CircularProgressIndicator(Modifier.size(26.dp), color = Kk.purple, strokeWidth = 2.dp)
                        }
                    }

                    Spacer(Modifier.height(16.dp))

                    // 轨道
                    Box(
                        Modifier.fillMaxWidth().height(54.dp).clip(RoundedCornerShape(16.dp))
                            .background(Kk.purpleTint)
                            .border(1.dp, Kk.purpleLine, RoundedCornerShape(16.dp)),
                        contentAlignment = Alignment.CenterStart,
                    ) {
                        // 提示文案：居中，拖动后隐藏
                        Text(
                            "按住方块向右拖", Modifier.align(Alignment.Center).alpha(if (dragging || knob > 4f) 0f else 1f),
                            fontSize = 14.sp, color = Kk.sub,
                        )
                        // 填充：滑过的区域，到滑块右缘
                        Box(
                            Modifier.padding(start = 2.dp)
                                .width(with(density) { (knob + knobPx).toDp() }).height(50.dp)
                                .clip(RoundedCornerShape(14.dp)).background(Kk.purple.copy(alpha = 0.12f)),
                        )
                        // 滑块
                        Box(
                            Modifier.padding(start = 2.dp)
                                .offset { IntOffset(knob.roundToInt(), 0) }
                                .size(knobDp.dp)
                                .clip(RoundedCornerShape(14.dp))
                                .background(if (passed) Kk.mint else Kk.purple)
                                .pointerInput(pz?.id, busy, passed) {
                                    // The pointerInput block restarts whenever the puzzle id, busy
                                    // or passed changes. detectPuzzleDrag then receives fresh
                                    // values; between those changes it keeps the ones captured at
                                    // its last start.
                                    detectPuzzleDrag(pz, busyState, passedState, track, draggingState, hintState, t0State, maxKnob,
                                        logicalW, pieceSize, scope, knobState, onPass, reloadKeyState)
                                },
                            contentAlignment = Alignment.Center,
                        ) {
                            // The spinner replaces the arrow only while busy and not yet passed;
                            // once passed, the check icon shows even if busy is still set.
                            if (busy && !passed) {
                                CircularProgressIndicator(Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp)
                            } else {
                                Icon(if (passed) Icons.check else Icons.right, Color.White, Modifier, 22.dp, 2.4f)
                            }
                        }
                    }
                }
            }

            Spacer(Modifier.height(14.dp))
            // 提示 / 换一张
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A non-null hint takes priority and is drawn in red; otherwise passed shows the
                // success text in mint, and the default instruction is muted.
                Text(
                    hint ?: when { passed -> "验证通过"; else -> "拖动滑块，让拼块和缺口对齐" },
                    Modifier.weight(1f),
                    fontSize = 13.sp,
                    color = when { hint != null -> Kk.redText; passed -> Kk.mint; else -> Kk.muted },
                )
                // Refresh is disabled while busy or after passing. When enabled, it clears the
                // hint first and then bumps reloadKey to fetch a new puzzle.
                Row(
                    modifier = Modifier.tap(enabled = !busy && !passed) { hint = null; reloadKey++ }.padding(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(Icons.refresh, Kk.purpleDeep, Modifier, 16.dp, 2f)
                    Spacer(Modifier.width(4.dp))
                    Text("换一张", fontSize = 13.sp, color = Kk.purpleDeep, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}
