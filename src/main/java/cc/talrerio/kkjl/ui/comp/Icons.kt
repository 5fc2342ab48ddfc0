package cc.talrerio.kkjl.ui.comp

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Four-point star on a 10x10 grid, with tips at (5,0), (10,5), (5,10) and (0,5).
 */
const val SPARK = "M5 0 C5.4 3.2 6.8 4.6 10 5 C6.8 5.4 5.4 6.8 5 10 C4.6 6.8 3.2 5.4 0 5 C3.2 4.6 4.6 3.2 5 0 Z"

@Composable
fun Icon(
    icon: KkIcon,
    tint: Color,
    modifier: Modifier = Modifier,
    size: Dp = 24.dp,
    stroke: Float = 1.8f,
    fill: Color = Color.Transparent,
) {
    // Parsed once per KkIcon instance; it compares by identity, so a new instance re-parses.
    val paths = remember(icon) { icon.paths.map { PathParser().parsePathString(it).toPath() } }
    Canvas(modifier.size(size)) {
        // Icon paths are drawn on a 24x24 grid, scaled to the canvas
        val sx = this.size.minDimension / 24f
        // Scaling also scales the stroke width, so stroke is in grid units: a 48px canvas gives sx
        // 2 and 1.8 draws 3.6px.
        scale(sx, sx, pivot = Offset.Zero) {
            paths.forEachIndexed { i, p ->
                if (i == 0 && icon.fillFirst && fill != Color.Transparent) drawPath(p, fill, style = Fill)
                drawPath(
                    p, tint,
                    style = Stroke(width = stroke, cap = StrokeCap.Round, join = StrokeJoin.Round),
                )
            }
        }
    }
}

@Composable
fun Spark(color: Color, modifier: Modifier = Modifier, size: Dp = 10.dp) {
    val path = remember { PathParser().parsePathString(SPARK).toPath() }
    Canvas(modifier.size(size)) {
        // SPARK uses a 10-unit grid, not the 24-unit icon grid.
        val s = this.size.minDimension / 10f
        scale(s, s, pivot = Offset.Zero) { drawPath(path, color) }
    }
}
