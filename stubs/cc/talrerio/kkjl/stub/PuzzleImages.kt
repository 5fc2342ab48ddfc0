// Part of the stand-in backend (see Backend.kt): draws the slider puzzle's two images.
package cc.talrerio.kkjl.stub

import java.awt.Color
import java.awt.GradientPaint
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.Base64
import javax.imageio.ImageIO

object PuzzleImages {
    /** A background with a darkened square gap at (gapX, y), and the matching piece; both base64 PNG. */
    fun draw(w: Int, h: Int, size: Int, gapX: Int, y: Int): Pair<String, String> {
        val bg = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
        bg.createGraphics().apply {
            paint = GradientPaint(0f, 0f, Color(0x6B4BFF), w.toFloat(), h.toFloat(), Color(0xFFB020))
            fillRect(0, 0, w, h)
            dispose()
        }
        val piece = bg.getSubimage(gapX, y, size, size).let { sub ->
            BufferedImage(size, size, BufferedImage.TYPE_INT_RGB).apply { createGraphics().apply { drawImage(sub, 0, 0, null); dispose() } }
        }
        bg.createGraphics().apply { color = Color(0, 0, 0, 140); fillRect(gapX, y, size, size); dispose() }
        return png(bg) to png(piece)
    }

    private fun png(img: BufferedImage): String {
        val out = ByteArrayOutputStream()
        ImageIO.write(img, "png", out)
        return Base64.getEncoder().encodeToString(out.toByteArray())
    }
}
