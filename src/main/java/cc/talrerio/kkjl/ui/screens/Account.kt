/*
 * Compose screens for the account area: a profile page with avatar picking and nickname editing,
 * settings, about, an embedded web page, and a paged message centre. Every screen is wrapped in
 * Page, which adds the top bar and back action from AppState. Avatar images go through
 * compressAvatar before being handed to AvatarUpload. The messages screen keeps a cursor and a
 * snapshot list, loads the next page as the user scrolls near the end, and marks messages read
 * both on the server and in the local list.
 */
package cc.talrerio.kkjl.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import android.webkit.WebView
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.exifinterface.media.ExifInterface
import cc.talrerio.kkjl.R
import cc.talrerio.kkjl.net.Api
import cc.talrerio.kkjl.net.Message
import cc.talrerio.kkjl.net.Messages
import cc.talrerio.kkjl.net.Unread
import cc.talrerio.kkjl.ui.AppState
import cc.talrerio.kkjl.ui.comp.BtnKind
import cc.talrerio.kkjl.ui.comp.EmptyState
import cc.talrerio.kkjl.ui.comp.Icon
import cc.talrerio.kkjl.ui.comp.Icons
import cc.talrerio.kkjl.ui.comp.KkButton
import cc.talrerio.kkjl.ui.comp.KkCard
import cc.talrerio.kkjl.ui.comp.KkDialog
import cc.talrerio.kkjl.ui.comp.KkField
import cc.talrerio.kkjl.ui.comp.KkTopBar
import cc.talrerio.kkjl.ui.comp.LoadingCover
import cc.talrerio.kkjl.ui.comp.tap
import cc.talrerio.kkjl.ui.theme.Kk
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement

/** 统一顶栏页面容器：KkTopBar + 返回 + 可选右侧操作 */
@Composable
private fun Page(
    title: String,
    app: AppState,
    actions: @Composable RowScope.() -> Unit = {},
    content: @Composable () -> Unit,
) {
    // Remembered per app so KkTopBar gets a stable callback; the trailing Unit makes the lambda
    // return Unit whatever app.back returns.
    val back = remember(app) { { app.back(); Unit } }
    Column(Modifier.fillMaxSize().background(Kk.fog)) {
        KkTopBar(title = title, onBack = back, actions = actions)
        // weight(1f) gives the content all the height left under the top bar.
        Box(Modifier.fillMaxWidth().weight(1f)) { content() }
    }
}

/** 读取选中的图片：采样到边长 ≤1024，按 EXIF 转正，居中裁方并缩到 ≤512，压成 JPEG。 */
internal fun compressAvatar(ctx: Context, uri: Uri): ByteArray? {
    // The URI is opened three times: once for bounds, once for pixels and once for EXIF. Each
    // stream is closed by use.
    val cr = ctx.contentResolver
    // 1) 只解码边界
    val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    (cr.openInputStream(uri) ?: return null).use { BitmapFactory.decodeStream(it, null, opts) }

    // Doubles the sample size until both sides fit within 1024. For example, 4000x3000 goes
    // through 2000x1500 and stops at sample 4, which decodes to about 1000x750.
    var sample = 1
    while (opts.outWidth / sample > 1024 || opts.outHeight / sample > 1024) sample *= 2

    // A null stream or an undecodable image returns null, so callers must handle a missing result.
    val bm = cr.openInputStream(uri)?.use {
        BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
    } ?: return null

    // 2) EXIF 方向
    val rot = runCatching {
        // Any failure reading EXIF falls back to 0 degrees through runCatching. Orientation values
        // other than the three rotations, including mirrored ones, also give 0.
        cr.openInputStream(uri)?.use {
            when (ExifInterface(it).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                ExifInterface.ORIENTATION_ROTATE_180 -> 180f
                ExifInterface.ORIENTATION_ROTATE_90 -> 90f
                ExifInterface.ORIENTATION_ROTATE_270 -> 270f
                else -> 0f
            }
        } ?: 0f
    }.getOrDefault(0f)

    // 3) 居中裁方 + 缩小到 512
    val side = minOf(bm.width, bm.height)
    // Continuing the 1000x750 example: side is 750 and s is about 0.683, so the crop is scaled
    // down to about 512. When side is 512 or less, s is at least 1 and no upscaling is applied.
    val m = Matrix().apply {
        val s = 512f / side
        if (s < 1f) postScale(s, s)
        // Rotation is posted after scaling. Because the crop is square, rotating does not change
        // its size.
        if (rot != 0f) postRotate(rot)
    }
    // Centre crop offsets: for 1000x750 this is x=(1000-750)/2=125 and y=0. The final true enables
    // filtering while scaling.
    val sq = Bitmap.createBitmap(bm, (bm.width - side) / 2, (bm.height - side) / 2, side, side, m, true)

    // 4) 压成 JPEG
    val out = ByteArrayOutputStream()
    // JPEG at quality 86. The returned bytes are the whole encoded file.
    sq.compress(Bitmap.CompressFormat.JPEG, 86, out)
    return out.toByteArray()
}

/* ==================== 个人中心 ==================== */
@Composable
fun ProfileScreen(app: AppState) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val p = app.profile
    // Each flag is held as a MutableState object as well as a delegated var, so the state itself
    // can be passed to helper classes that read or change it outside this composable.
    val editingState = remember { mutableStateOf(false) }
    var editing by editingState
    val nickState = remember { mutableStateOf("") }
    var nick by nickState
    val savingState = remember { mutableStateOf(false) }
    var saving by savingState
    val uploadingState = remember { mutableStateOf(false) }
    var uploading by uploadingState

    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri: Uri? ->
        if (uri == null) return@rememberLauncherForActivityResult
        // Set before launching, so LoadingCover appears immediately while the upload runs.
        uploading = true
        // Receives uploadingState rather than a value, so the upload code can clear the cover.
        scope.launch { AvatarUpload(app, ctx, uri, uploadingState).run() }
    }

    Page("个人资料", app) {
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
            KkCard(padding = PaddingValues(0.dp)) {
                // Gets nickState and editingState, which lets the card rows fill the nickname and
                // open the edit dialog.
                with(ProfileColumnContent(picker, p, ctx, app, nickState, editingState)) { Content() }
            }
            Spacer(Modifier.height(10.dp))
            Text(
                "换绑邮箱、注销账号请联系客服处理",
                modifier = Modifier.padding(horizontal = 6.dp),
                color = Kk.hint, fontSize = 12.sp,
            )
        }
    }

    // Only empty input after trimming is rejected here; the 12-character cap comes from KkField's
    // maxLength.
    if (editing) KkDialog(
        title = "修改昵称", onClose = { editing = false }, primary = "保存", onPrimary = {
            val n = nick.trim()
            if (n.isEmpty()) app.toast("昵称不能为空")
            else {
                // saving drives the dialog's loading state until SaveNicknameAction, which holds
                // the same states, updates it.
                saving = true
                scope.launch { SaveNicknameAction(n, app, editingState, savingState).save() }
            }
        },
        secondary = "取消", loading = saving,
    ) {
        KkField(
            nick, { nick = it },
            hint = "2～12 个字",
            maxLength = 12,
        )
        Spacer(Modifier.height(8.dp))
        Text("不能用别人的名字、广告或者联系方式", color = Kk.hint, fontSize = 12.sp)
    }
    if (uploading) LoadingCover()
}

/**
 * One row of label, value and an optional trailing part. With a non-empty action, the action text
 * is shown and the chevron is not. The chevron appears only when the row is clickable and has no
 * action text.
 */
@Composable
internal fun InfoRow(label: String, value: String, divider: Boolean = false, action: String = "", onClick: (() -> Unit)? = null) {
    Column {
        if (divider)
            // The divider is inset 16dp on the left to line up with the row text.
            Box(Modifier.fillMaxWidth().padding(start = 16.dp).height(1.dp).background(Kk.divider))

        Row(
            Modifier.fillMaxWidth().height(54.dp)
                .let { if (onClick != null) it.tap(onClick = onClick) else it }
                .padding(horizontal = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) lets the label take the free space, which pushes the value and trailing
            // part to the right edge.
            Text(label, modifier = Modifier.weight(1f), color = Kk.ink, fontSize = 15.sp)
            Text(value, color = Kk.sub, fontSize = 14.sp, maxLines = 1)
            when {
                action.isNotEmpty() -> {
                    Spacer(Modifier.width(10.dp))
                    Text(action, color = Kk.purpleDeep, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                }
                onClick != null -> {
                    Spacer(Modifier.width(6.dp))
                    Icon(Icons.right, Kk.hint, size = 16.dp)
                }
            }
        }
    }
}

/* ==================== 设置 ==================== */
@Composable
fun SettingsScreen(app: AppState) {
    // Logging out needs a second step: the button only opens this dialog, and app.logout runs from
    // the dialog's primary action.
    var confirmLogout by remember { mutableStateOf(false) }
    // Shared with SettingsUpdateRows as a MutableState so those rows can read and set it.
    val checking = remember { mutableStateOf(false) }
    Page("设置", app) {
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {

            KkCard(padding = PaddingValues(0.dp)) { with(SettingsAgreementRows(app)) { Content() } }
            Spacer(Modifier.height(12.dp))
            KkCard(padding = PaddingValues(0.dp)) { with(SettingsUpdateRows(app, checking)) { Content() } }
            Spacer(Modifier.height(24.dp))

            // The logout button is shown only while logged in.
            if (app.loggedIn) {
                KkButton("退出登录", onClick = { confirmLogout = true }, kind = BtnKind.Danger, modifier = Modifier.fillMaxWidth(), height = 52.dp)
            }
        }
    }
    // Both buttons close the dialog. The primary one closes it before calling logout.
    if (confirmLogout) KkDialog(title = "退出登录？", onPrimary = { confirmLogout = false; app.logout() }, primary = "退出", onClose = { confirmLogout = false }, secondary = "再想想") { }
}

/* ==================== 关于 ==================== */
@Composable
fun AboutScreen(app: AppState) {
    Page("关于看客精灵", app) {
        Column(
            Modifier.fillMaxSize().padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(Modifier.height(30.dp))
            Image(painterResource(R.drawable.kk_logo), null, Modifier.size(96.dp).clip(RoundedCornerShape(24.dp)))
            Spacer(Modifier.height(14.dp))
            Text("看客精灵测试", color = Kk.ink, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold)
            Spacer(Modifier.height(6.dp))
            // The version text comes from AppState, not from this screen.
            Text("版本 ${app.versionLabel}", color = Kk.sub, fontSize = 14.sp)
            Spacer(Modifier.height(4.dp))
            Text("看广告 · 逛项目 · 攒收益", color = Kk.muted, fontSize = 14.sp)
            // The weighted spacer pushes the slogan to the bottom, and navigationBarsPadding keeps
            // it clear of the system bar.
            Spacer(Modifier.weight(1f))
            Text(
                "每天看一看，收益慢慢攒",
                modifier = Modifier.navigationBarsPadding(),
                color = Kk.hint, fontSize = 12.sp,
            )
            Spacer(Modifier.height(12.dp))
        }
    }
}

/* ==================== 轻量 WebView ==================== */
@Composable
fun WebScreen(app: AppState, title: String, url: String) {
    // The MutableState is passed to WebPageClient, which can clear it to hide the spinner.
    val loadingState = remember { mutableStateOf(true) }
    val loading by loadingState
    Page(title, app) {
        AndroidView(
            factory = { c ->
                WebView(c).apply {
                    // JavaScript, DOM storage and file access are all turned off, so only static
                    // pages render fully.
                    settings.javaScriptEnabled = false
                    settings.domStorageEnabled = false
                    settings.allowFileAccess = false
                    webViewClient = WebPageClient(loadingState)
                    // factory runs once per AndroidView, so a later change to url does not reload
                    // the page.
                    loadUrl(url)
                }
            },
            modifier = Modifier.fillMaxSize(),
        )
        // Drawn after the AndroidView inside the same Box, so the spinner sits on top of the page.
        if (loading) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(Modifier.size(28.dp), Kk.purple, strokeWidth = 2.dp)
            }
        }
    }
}

/* ==================== 系统通知 ==================== */
@Composable
fun MessagesScreen(app: AppState) {
    val scope = rememberCoroutineScope()
    val list = remember { mutableStateListOf<Message>() }
    // An empty cursor means no further page. It starts empty, and the first load does not need it.
    var cursor by remember { mutableStateOf("") }
    var loading by remember { mutableStateOf(false) }
    var loaded by remember { mutableStateOf(false) }
    var open by remember { mutableStateOf<Message?>(null) }
    val state = rememberLazyListState()

    // With first=true, the list is cleared and replaced by the first page. Otherwise the next page
    // is appended using cursor.
    fun load(first: Boolean) {
        // Skips the call while a request is running, so scroll-triggered loads cannot overlap.
        if (loading) return
        if (!first && cursor.isEmpty()) return
        loading = true
        scope.launch {
            try {
                // Requests 20 items per page. The first page sends an empty cursor.
                val r = Api.call(
                    Messages.serializer(), "GET", "/api/v1/messages",
                    mapOf("cursor" to (if (first) "" else cursor), "limit" to 20), null, null,
                )
                // Cleared only after a successful response, so a failed refresh keeps the old
                // items.
                if (first) list.clear()
                list += r.list
                // The unread count from each page replaces the app-wide badge count.
                cursor = r.nextCursor; app.unread = r.unread
            } catch (e: Exception) {
                // In finally, loaded becomes true even after a failure, which allows the empty
                // state to show.
                app.fail(e)
            } finally { loading = false; loaded = true }
        }
    }

    // With all=true, the ids are ignored locally and every item is marked read. Otherwise only
    // matching ids are.
    fun markRead(ids: List<Long>, all: Boolean) {
        scope.launch {
            try {
                // The JSON body holds ids and the all flag, encoded to bytes for a POST with an
                // application/json type.
                val b = Api.json.encodeToString(
                    JsonElement.serializer(),
                    Api.body("ids" to ids, "all" to all),
                ).toByteArray()
                val r = Api.call(
                    Unread.serializer(), "POST", "/api/v1/messages/read", emptyMap(),
                    b, "application/json",
                )
                app.unread = r.unread
                // Items are replaced with copies rather than changed in place, so the snapshot
                // list notices and recomposes each row. This runs only after the server call
                // succeeds.
                for (i in list.indices) if (all || ids.contains(list[i].id)) list[i] = list[i].copy(read = true)
            } catch (e: Exception) {
                app.fail(e)
            }
        }
    }

    // Unit key: the first page loads once when the screen enters composition.
    LaunchedEffect(Unit) { load(true) }
    // True when the last visible index is within 3 of the end. With 20 items, index 17 or higher
    // counts.
    val nearEnd by remember { derivedStateOf { (state.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0) >= list.size - 3 } }
    // Keyed on list.size as well, so after a page is appended the check runs again. The next page
    // loads only after the first load has finished.
    LaunchedEffect(nearEnd, list.size) { if (nearEnd && loaded) load(false) }

    // The mark-all action appears only while the unread count is above zero. It sends an empty id
    // list with all=true.
    Page("消息中心", app, actions = {
        if (app.unread > 0) Text(
            "全部已读",
            modifier = Modifier.tap { markRead(emptyList(), true) }.padding(horizontal = 14.dp, vertical = 10.dp),
            color = Kk.purpleDeep, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
        )
    }) {
        // The empty state needs loaded, so it does not flash before the first response arrives.
        if (loaded && list.isEmpty())
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                EmptyState("还没有消息", "系统通知会出现在这里")
            }
        else
            LazyColumn(
                Modifier.fillMaxSize(),
                state = state,
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Keyed by message id, so rows keep their identity when items are replaced as
                // read.
                items(list, key = { it.id }) { m ->
                    Box(Modifier.tap {
                        open = m
                        // Opening an unread message also marks it read on the server and in the
                        // list.
                        if (!m.read) markRead(listOf(m.id), false)
                    }) {
                        KkCard(padding = PaddingValues(12.dp)) {
                            Column {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    if (!m.read) Box(Modifier.size(6.dp).background(Kk.danger, RoundedCornerShape(3.dp)))
                                    if (!m.read) Spacer(Modifier.width(6.dp))
                                    Text(m.title, modifier = Modifier.weight(1f), color = Kk.ink, fontSize = 15.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                }
                                Spacer(Modifier.height(4.dp))
                                Text(m.body, color = Kk.sub, fontSize = 13.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                                Spacer(Modifier.height(4.dp))
                                // Keeps the first 16 characters of an ISO-style timestamp, which
                                // is the date plus hours and minutes, and swaps the T separator
                                // for a space.
                                Text(m.createdAt.take(16).replace('T', ' '), color = Kk.hint, fontSize = 11.sp)
                            }
                        }
                    }
                }
                // 底部加载指示
                if (loading) item {
                    // The footer spinner appears while any load is running, including the first
                    // one.
                    Box(Modifier.fillMaxWidth().padding(12.dp), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(Modifier.size(20.dp), Kk.purple, strokeWidth = 2.dp)
                    }
                }
            }
    }

    // The detail dialog shows the full body, which the list limits to two lines.
    open?.let { m ->
        KkDialog(
            title = m.title, onClose = { open = null },
        ) {
            Text(m.body, modifier = Modifier.fillMaxWidth(), color = Kk.ink, fontSize = 14.sp, lineHeight = 21.sp)
            Spacer(Modifier.height(10.dp))
            Text(m.createdAt.take(16).replace('T', ' '), color = Kk.hint, fontSize = 12.sp)
        }
    }
}
