/*
 * Closed set of API events: a required update with optional info, or an ended session with code
 * and message.
 */
package cc.talrerio.kkjl.net

sealed class ApiEvent {
    data class MustUpdate(val info: UpdateInfo?) : ApiEvent()
    data class SessionEnded(val code: Int, val msg: String) : ApiEvent()
}
