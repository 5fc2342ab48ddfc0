package cc.talrerio.kkjl.net

import kotlinx.serialization.Serializable

/** 滑块轨迹点：拖动开始后的毫秒数与拼图逻辑坐标。 */
@Serializable
data class TrackPoint(val t: Long, val x: Float, val y: Float)
