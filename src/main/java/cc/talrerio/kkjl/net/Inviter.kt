/*
 * Holds the inviting user's details; the JSON key avatar_url fills avatarUrl, and any absent key
 * decodes to its default.
 */
package cc.talrerio.kkjl.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Inviter(
    val id: Long = 0L,
    val nickname: String = "",
    @SerialName("avatar_url") val avatarUrl: String = "",
    val code: String = ""
)
