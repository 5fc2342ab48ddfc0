package cc.talrerio.kkjl.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * 應用的色板。
 * 命名規則：顏色名 + 變體（Soft/Deep/Light/Tint/Line/Pale 等）。
 */
object Kk {
    // —— 品牌紫 ——
    val Purple = Color(0xFF6B4BFF)
    /**
     * Each value is read as 0xAARRGGBB, so the leading FF keeps every colour fully opaque.
     */
    val PurpleDeep = Color(0xFF5A3BF0)
    val PurpleSoft = Color(0xFFEFEAFF)
    val PurpleTint = Color(0xFFF1EEFF)
    val PurpleLine = Color(0xFFE2DCFF)
    val Segment = Color(0xFFECE8FB)

    // —— 夜色 ——
    val Night = Color(0xFF1B1440)
    val NightDeep = Color(0xFF120D2E)
    val NightLight = Color(0xFF3A2A9E)

    val Fog = Color(0xFFF6F5FB)

    // —— 文字階梯（深到淺）——
    val Ink = Color(0xFF1B1440)
    /**
     * Ink repeats Night's 0xFF1B1440, so changing one does not change the other. Sub, Muted and
     * Hint keep the dark-to-light order named above.
     */
    val Sub = Color(0xFF5F5D78)
    val Muted = Color(0xFF6A6884)
    val Hint = Color(0xFF9C9AB3)

    // —— 分隔 / 描邊 ——
    val Line = Color(0xFFE7E5F2)
    val Divider = Color(0xFFF0EEF7)
    val TabLine = Color(0xFFECEAF5)

    // —— 功能色 ——
    val Red = Color(0xFFFF5A6E)
    val RedText = Color(0xFFD93A50)
    val RedSoft = Color(0xFFFFE9EC)
    val Gold = Color(0xFFFFB020)
    val GoldLight = Color(0xFFFFC24B)
    val GoldPale = Color(0xFFFFD77A)
    val GoldText = Color(0xFFA8650A)
    val GoldSoft = Color(0xFFFFF3D6)
    val Mint = Color(0xFF0E7A5E)
    val MintSoft = Color(0xFFE3F8F1)
    val Blue = Color(0xFF1F6BF0)
    val BlueSoft = Color(0xFFE3F1FF)
    val Lavender = Color(0xFFE1D8FF)

    // —— 啟動頁 ——
    val SplashSub = Color(0xFFCFC8F5)
}
