package cc.talrerio.kkjl.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * 應用的色板。
 * 命名規則：顏色名 + 變體（Soft/Deep/Light/Tint/Line/Pale 等）。
 */
object Kk {
    // —— 品牌紫 ——
    /**
     * Each value is read as 0xAARRGGBB, so the leading FF keeps every colour fully opaque.
     */
    val purple = Color(0xFF6B4BFF)
    val purpleDeep = Color(0xFF5A3BF0)
    val purpleSoft = Color(0xFFEFEAFF)
    val purpleTint = Color(0xFFF1EEFF)
    val purpleLine = Color(0xFFE2DCFF)
    val segment = Color(0xFFECE8FB)

    // —— 夜色 ——
    val night = Color(0xFF1B1440)
    val nightDeep = Color(0xFF120D2E)
    val nightLight = Color(0xFF3A2A9E)

    val fog = Color(0xFFF6F5FB)

    // —— 文字階梯（深到淺）——
    /**
     * ink repeats night's 0xFF1B1440, so changing one does not change the other. sub, muted and
     * hint keep the dark-to-light order named above.
     */
    val ink = Color(0xFF1B1440)
    val sub = Color(0xFF5F5D78)
    val muted = Color(0xFF6A6884)
    val hint = Color(0xFF9C9AB3)

    // —— 分隔 / 描邊 ——
    val line = Color(0xFFE7E5F2)
    val divider = Color(0xFFF0EEF7)
    val tabLine = Color(0xFFECEAF5)

    // —— 功能色 ——
    val red = Color(0xFFFF5A6E)
    val redText = Color(0xFFD93A50)
    val danger = Color(0xFFFF5A6E)
    val redSoft = Color(0xFFFFE9EC)
    val gold = Color(0xFFFFB020)
    val goldLight = Color(0xFFFFC24B)
    val goldPale = Color(0xFFFFD77A)
    val goldText = Color(0xFFA8650A)
    val goldSoft = Color(0xFFFFF3D6)
    val mint = Color(0xFF0E7A5E)
    val mintSoft = Color(0xFFE3F8F1)
    val blue = Color(0xFF1F6BF0)
    val blueSoft = Color(0xFFE3F1FF)
    val lavender = Color(0xFFE1D8FF)

    // —— 啟動頁 ——
    val splashSub = Color(0xFFCFC8F5)
}
