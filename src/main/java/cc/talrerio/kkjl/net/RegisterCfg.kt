package cc.talrerio.kkjl.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 注册策略。 */
@Serializable
data class RegisterCfg(
    @SerialName("require_invite_code") val requireInviteCode: Boolean = false,
    @SerialName("require_email_code") val requireEmailCode: Boolean = true,
    @SerialName("password_min_len") val passwordMinLen: Int = 8,
)
