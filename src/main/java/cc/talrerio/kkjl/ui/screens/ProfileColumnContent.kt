/*
 * Draws the profile card body inside a caller's column: a tappable avatar row that opens the
 * image-only photo picker, a divider, then label/value rows for nickname, user ID, email, invite
 * code, inviter and sign-up time. All rows read one Profile snapshot, and a null profile turns
 * every value into an empty string. The nickname row does not edit in place: it writes the current
 * nickname into nick and sets editing to true, leaving the edit UI to code that reads those shared
 * states.
 */
package cc.talrerio.kkjl.ui.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import android.content.Context
import cc.talrerio.kkjl.net.Profile
import cc.talrerio.kkjl.ui.AppState
import cc.talrerio.kkjl.ui.comp.Icon
import cc.talrerio.kkjl.ui.comp.Icons
import cc.talrerio.kkjl.ui.comp.tap
import cc.talrerio.kkjl.ui.theme.Kk

// 资料卡片的内容：头像行 + 分割线 + 各 info 行。
// nickname 编辑状态以 MutableState 传入，点昵称行时写入当前昵称并进入编辑。
internal class ProfileColumnContent(
    val picker: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    val profile: Profile?,
    val context: Context,
    val app: AppState,
    val nick: MutableState<String>,
    val editing: MutableState<Boolean>,
) {
    @Composable
    fun ColumnScope.Content() {
        // Remembered per launcher, so recomposition reuses the same click lambda until the
        // launcher itself changes.
        val avatarClick = remember(picker) {
            { picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) }
        }
        // 头像行：标题 + 缩略图 + 箭头、整行可点，点击打开图片选择器。
        Row(
            Modifier
                .fillMaxWidth()
                .height(84.dp)
                .tap(onClick = avatarClick)
                .padding(horizontal = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            Text("头像", color = Kk.ink, fontSize = 15.sp, modifier = Modifier.weight(1f))
            // With no profile or no avatar URL, an empty string is passed to Avatar.
            Avatar(profile?.avatarUrl.orEmpty(), 56.dp)
            Spacer(Modifier.width(8.dp))
            Icon(Icons.right, Kk.hint, size = 16.dp)
        }
        // 头像 / info 分组之间的细线（左侧内缩 16）
        Box(Modifier.fillMaxWidth().padding(start = 16.dp).height(1.dp).background(Kk.divider))

        // Sets nick before editing, so the editor opens on the saved nickname rather than an old
        // draft.
        InfoRow("昵称", profile?.nickname.orEmpty(), onClick = remember(profile) {
            { nick.value = profile?.nickname.orEmpty(); editing.value = true }
        })
        InfoRow("用户 ID", profile?.id?.toString() ?: "", true)
        InfoRow("邮箱", profile?.email.orEmpty(), true)
        val inviteCode = profile?.inviteCode.orEmpty()
        // Copies only when the profile has a non-null invite code, then confirms with a toast;
        // with a null profile a tap does nothing.
        InfoRow("邀请码", inviteCode, true, action = "复制", onClick = remember(profile, context, app) {
            { profile?.inviteCode?.let { copyText(context, "邀请码", it); app.toast("邀请码已复制") } }
        })
        val inviter = profile?.inviterNickname
        // A null inviter or missing profile shows blank, while an empty inviter nickname shows 无.
        InfoRow("邀请人", inviter?.ifEmpty { "无" } ?: "", true)
        // Keeps the first 10 characters of createdAt; a shorter string is shown whole.
        InfoRow("注册时间", profile?.createdAt?.take(10).orEmpty(), true)
    }
}
