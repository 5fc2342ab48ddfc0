/*
 * Draws small vector glyphs on a Compose Canvas from SVG path strings. Icon parses a KkIcon's
 * paths, scales them from a 24-unit grid and strokes each one, filling the first path if asked.
 * Spark fills one fixed path on a 10-unit grid. Icons holds shared KkIcon instances for callers to
 * pass to Icon.
 */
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
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Coordinates run from 0 to 10, so Spark divides by 10 rather than 24.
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
    // Keyed on the icon instance, so passing the same shared Icons value reuses the parsed paths
    // across recompositions.
    val paths = remember(icon) { icon.paths.map { PathParser().parsePathString(it).toPath() } }
    // An empty label adds no content description, as with Icons.right.
    val described = if (icon.label.isEmpty()) modifier else modifier.semantics { contentDescription = icon.label }
    Canvas(described.size(size)) {
        // Icon paths are drawn on a 24x24 grid, scaled to the canvas
        val sx = this.size.minDimension / 24f
        // Stroke width sits inside the scale, so it is in grid units: stroke 1.8 at sx 2 draws 3.6
        // px.
        scale(sx, sx, pivot = Offset.Zero) {
            paths.forEachIndexed { i, p ->
                if (i == 0 && icon.fillFirst && fill != Color.Transparent) drawPath(p, fill, style = Fill)
                // Drawing follows the optional fill, so the outline stays on top of it.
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
        // For example, 10.dp at density 2 gives 20 px, so s is 2.
        val s = this.size.minDimension / 10f
        // drawPath defaults to a fill style, so the spark is solid with no outline.
        scale(s, s, pivot = Offset.Zero) { drawPath(path, color) }
    }
}

/** 图标：每个都是 24 格上的一个简单占位图形，互不相同。 */
object Icons {
    val back = KkIcon(arrayOf("M15 5 L8 12 L15 19"), label = "返回")
    val right = KkIcon(arrayOf("M9 6 L15 12 L9 18"))
    val close = KkIcon(arrayOf("M6 6 L18 18 M18 6 L6 18"), label = "关闭")
    val check = KkIcon(arrayOf("M5 12 L10 17 L19 7"), label = "通过")
    val copy = KkIcon(arrayOf("M9 9 H19 V19 H9 Z M5 15 V5 H15"), label = "复制")
    val bell = KkIcon(arrayOf("M12 4 L19 18 H5 Z"), label = "消息")
    val gear = KkIcon(arrayOf("M12 5 A7 7 0 1 1 11.99 5 Z"), label = "设置")
    val doc = KkIcon(arrayOf("M7 3 H17 V21 H7 Z"))
    val shield = KkIcon(arrayOf("M12 3 L19 8 L16 20 H8 L5 8 Z"))
    val gift = KkIcon(arrayOf("M12 4 L20 12 L12 20 L4 12 Z"))
    val info = KkIcon(arrayOf("M12 5 V19"))
    val refresh = KkIcon(arrayOf("M18 12 A6 6 0 1 1 12 6"))
    val user = KkIcon(arrayOf("M12 5 A4 4 0 1 1 11.99 5 Z"))
    /**
     * The tab icons are filled only when the caller also passes a non-transparent fill.
     */
    val tabEarn = KkIcon(arrayOf("M12 3 L20 7.5 V16.5 L12 21 L4 16.5 V7.5 Z"), fillFirst = true)
    val tabProject = KkIcon(arrayOf("M5 5 H19 V19 H5 Z"), fillFirst = true)
    val tabPromote = KkIcon(arrayOf("M4 19 L12 5 L20 19 Z"), fillFirst = true)
    val tabMine = KkIcon(arrayOf("M5 19 A7 7 0 0 1 19 19 Z"), fillFirst = true)
}
