/*
 * Wraps one required token string, serializable to and from JSON.
 */
package cc.talrerio.kkjl.net

import kotlinx.serialization.Serializable

@Serializable data class CaptchaToken(val token: String)
