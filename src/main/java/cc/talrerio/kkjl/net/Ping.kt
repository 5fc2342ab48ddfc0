/*
 * Defines the response shapes for the foreground poll and for an unread-count-only reply. Missing
 * fields fall back to their defaults.
 */
package cc.talrerio.kkjl.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 前台轮询：未读数与下次轮询间隔。 */
@Serializable
data class Ping(val unread: Long = 0, @SerialName("ping_seconds") val pingSeconds: Int = 30)

@Serializable
data class Unread(val unread: Long = 0)
