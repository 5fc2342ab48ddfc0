/*
 * Decodes an invite reply; every field has a default, so missing keys still decode, and inviter
 * stays null when absent.
 */
package cc.talrerio.kkjl.net

import kotlinx.serialization.Serializable

@Serializable
data class InviteResp(
    val code: String = "",
    val source: String = "",
    val inviter: Inviter? = null
)
