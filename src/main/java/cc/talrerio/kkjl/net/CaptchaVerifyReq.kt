/*
 * Serializable request that pairs a captcha id with an x value and an ordered list of track
 * points.
 */
package cc.talrerio.kkjl.net

import kotlinx.serialization.Serializable

@Serializable
data class CaptchaVerifyReq(
    val id: String,
    val x: Float,
    val track: List<TrackPoint>,
)
