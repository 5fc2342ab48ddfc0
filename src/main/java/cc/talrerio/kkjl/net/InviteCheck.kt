/*
 * Serializable result with an optional inviter, left null when the field is absent or null.
 */
package cc.talrerio.kkjl.net

import kotlinx.serialization.Serializable

@Serializable
data class InviteCheck(val inviter: Inviter? = null)
