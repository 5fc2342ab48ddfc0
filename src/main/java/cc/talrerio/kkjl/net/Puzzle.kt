package cc.talrerio.kkjl.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 滑块验证图。 */
@Serializable
data class Puzzle(
    val id: String,
    val bg: String,            // 带缺口的背景图
    val piece: String,         // 拼块图
    @SerialName("piece_y") val pieceY: Int,
    val width: Int,            // 原图宽
    val height: Int,           // 原图高
    @SerialName("piece_size") val pieceSize: Int,
)
