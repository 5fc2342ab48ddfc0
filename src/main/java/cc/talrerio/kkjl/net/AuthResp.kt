package cc.talrerio.kkjl.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 登录 / 注册成功：会话令牌与用户 ID。 */
@Serializable
data class AuthResp(val token: String, @SerialName("user_id") val userId: Long)
