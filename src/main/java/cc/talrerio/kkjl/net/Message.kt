package cc.talrerio.kkjl.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 系统通知。 */
@Serializable
data class Message(
    val id: Long,
    val title: String = "",
    val body: String = "",
    @SerialName("created_at") val createdAt: String = "",
    val read: Boolean = false,
)

/** 一页通知；nextCursor 为空表示没有下一页。 */
@Serializable
data class Messages(
    val list: List<Message> = emptyList(),
    @SerialName("next_cursor") val nextCursor: String = "",
    val unread: Long = 0,
)
