/*
 * Serializable response holding an avatar URL read from the avatar_url key, left empty when that
 * key is absent.
 */
package cc.talrerio.kkjl.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AvatarResp(@SerialName("avatar_url") val avatarUrl: String = "")
