/*
 * Holds a response carrying a nickname, which is empty when absent.
 */
package cc.talrerio.kkjl.net

import kotlinx.serialization.Serializable

@Serializable
data class NicknameResp(val nickname: String = "")
