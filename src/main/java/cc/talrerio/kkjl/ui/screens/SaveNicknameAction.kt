/*
 * Posts a new nickname to the server and, on success, writes it into the shared profile and closes
 * editing.
 */
package cc.talrerio.kkjl.ui.screens

import androidx.compose.runtime.MutableState
import cc.talrerio.kkjl.net.Api
import cc.talrerio.kkjl.net.NicknameResp
import cc.talrerio.kkjl.ui.AppState
import kotlinx.serialization.json.JsonElement

internal class SaveNicknameAction(
    val nickname: String,
    val app: AppState,
    val editing: MutableState<Boolean>,
    val saving: MutableState<Boolean>,
) {
    /**
     * Any exception goes to app.fail and leaves editing on; saving is cleared on both paths.
     */
    suspend fun save() {
        try {
            val body = Api.json.encodeToString(JsonElement.serializer(), Api.body("nickname" to nickname)).toByteArray(Charsets.UTF_8)
            val r: NicknameResp = Api.call(NicknameResp.serializer(), "POST", "/api/v1/me/nickname", emptyMap(), body, "application/json")
            // Prefers the server's nickname, but an empty reply falls back to the submitted one; a
            // null profile stays null.
            app.profile = app.profile?.copy(nickname = r.nickname.ifEmpty { nickname })
            editing.value = false
            app.toast("昵称改好了")
        } catch (e: Exception) { app.fail(e) }
        finally { saving.value = false }
    }
}
