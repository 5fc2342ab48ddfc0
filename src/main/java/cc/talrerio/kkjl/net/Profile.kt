/*
 * Holds a user profile for kotlinx.serialization, mapping snake_case serial names onto camelCase
 * properties.
 */
package cc.talrerio.kkjl.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id and nickname must be present when decoding; each other field falls back to an empty
 * string, or zero for unread.
 */
@Serializable
data class Profile(
    val id: Long,
    val nickname: String,
    @SerialName("avatar_url") val avatarUrl: String = "",
    val email: String = "",
    @SerialName("invite_code") val inviteCode: String = "",
    @SerialName("invite_link") val inviteLink: String = "",
    @SerialName("inviter_nickname") val inviterNickname: String = "",
    @SerialName("created_at") val createdAt: String = "",
    val unread: Long = 0,
)
