/*
 * Serializable holder of a cooldown integer, which decodes as 60 when the field is absent.
 */
package cc.talrerio.kkjl.net

import kotlinx.serialization.Serializable

@Serializable
data class Cooldown(val cooldown: Int = 60)
