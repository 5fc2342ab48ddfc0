/*
 * Builds the Compose UI shown at launch and over other screens: a branded splash with an optional
 * error and retry, a consent dialog whose bracketed titles open agreement pages, an update dialog
 * that downloads and installs an APK, and a session-ended notice. Dialogs report outcomes by
 * calling AppState methods or clearing its fields (update, sessionEnded) rather than keeping
 * results themselves. The update dialog reads Updater's shared fields (downloading, ready,
 * progress, error) on each composition. On tap it either installs a matching ready file or starts
 * a download in a coroutine tied to the dialog's composition.
 */
package cc.talrerio.kkjl.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.ClickableText
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cc.talrerio.kkjl.R
import cc.talrerio.kkjl.core.Updater
import cc.talrerio.kkjl.net.UpdateInfo
import cc.talrerio.kkjl.ui.AppState
import cc.talrerio.kkjl.ui.Route
import cc.talrerio.kkjl.ui.comp.KkButton
import cc.talrerio.kkjl.ui.comp.KkDialog
import cc.talrerio.kkjl.ui.theme.Kk
import kotlinx.coroutines.launch
import kotlin.random.Random

/**
 * 开屏 / 同意协议 / 更新弹窗 / 掉线弹窗
 */

@Composable
fun SplashScreen(error: String?, onRetry: () -> Unit) {
    // 品牌开屏：夜空 + 星点光效 + logo + 名字 + slogan。
    // 点阵在 remember 里随机一次（稳定，不每帧重算）。
    val stars = remember {
        // Each star is (x as a fraction of width, y as a fraction limited to the top 70% of
        // height, radius 0.6 to 2.2 dp); remember keeps the same 28 stars across recompositions,
        // so they do not flicker.
        List(28) { Triple(Random.nextFloat(), Random.nextFloat() * 0.7f, Random.nextFloat() * 1.6f + 0.6f) }
    }
    // The Box stacks three layers: the star canvas, the centered brand column, then the bottom
    // tagline drawn last on top.
    Box(
        Modifier
            .fillMaxSize()
            .background(
                Brush.radialGradient(
                    listOf(Kk.nightLight, Kk.night, Kk.nightDeep),
                    radius = 1800f,
                )
            ),
        contentAlignment = Alignment.TopStart,
    ) {
        Canvas(Modifier.fillMaxSize()) {
            // Alpha grows with radius, so bigger stars look brighter: r = 0.6 gives 0.25 + 0.12 =
            // 0.37, r = 2.2 gives 0.69.
            for ((x, y, r) in stars) {
                drawCircle(
                    color = Color.White.copy(alpha = 0.25f + r / 5f),
                    radius = r.dp.toPx(),
                    center = Offset(size.width * x, size.height * y),
                )
            }
        }
        Column(
            Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Image(
                painterResource(R.drawable.kk_logo),
                null,
                modifier = Modifier.size(116.dp).clip(RoundedCornerShape(28.dp)),
            )
            Spacer(Modifier.height(22.dp))
            Text(
                "看客精灵",
                color = Color.White,
                fontSize = 34.sp,
                fontWeight = FontWeight.Black,
                letterSpacing = 6.sp,
            )
            Spacer(Modifier.height(10.dp))
            Text("看广告 · 逛项目 · 攒收益", color = Kk.splashSub, fontSize = 15.sp, letterSpacing = 1.sp)
            // The error block appears only for a non-null error; SplashScreen never clears it
            // itself, so the caller must reset error after onRetry for the block to go away.
            if (error != null) {
                Spacer(Modifier.height(40.dp))
                Text(error, color = Kk.goldPale, fontSize = 14.sp)
                Spacer(Modifier.height(14.dp))
                KkButton("重试", onClick = onRetry, modifier = Modifier.size(140.dp, 44.dp), height = 44.dp)
            }
        }
        // navigationBarsPadding comes before the 36 dp padding, so the tagline sits 36 dp above
        // the system navigation bar, not above the raw screen edge.
        Text(
            "每天看一看，收益慢慢攒",
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .navigationBarsPadding()
                .padding(bottom = 36.dp),
            color = Kk.goldPale,
            fontSize = 14.sp,
            letterSpacing = 2.sp,
        )
    }
}

@Composable
fun ConsentDialog(app: AppState, onExit: () -> Unit, updated: Boolean = false) {
    // Only the first-install path sets refused; the updated path exits at once. Being remembered
    // local state, it resets whenever the dialog leaves composition.
    var refused by remember { mutableStateOf(false) }
    if (refused) {
        // 不同意 → 最终弹窗：回去看看，或直接退出 App
        KkDialog(
            "温馨提示", {},
            "查看并同意", { refused = false },
            "退出 App", onExit,
            dismissOnScrim = false,
        ) {
            Text(
                "我们需要你的同意才能继续提供服务。可以重新点开查看协议后再选择，或直接退出 App。",
                color = Kk.sub,
                fontSize = 14.sp,
                lineHeight = 22.sp,
            )
        }
        // The early return shows the refusal dialog alone; its "查看并同意" button sets refused back to
        // false, which recomposes into the main consent dialog.
        return
    }
    // 首装弹窗 / 隐私政策更新后首开弹窗复用：只差标题、正文引导和按钮语义。
    val title = if (updated) "隐私政策更新了" else "欢迎来到看客精灵"
    // 协议 ⇄ 隐私两份用《书名号》高亮文字链接；正文说明数据用途。
    KkDialog(
        title,
        onClose = {},
        primary = "同意",
        onPrimary = {
            if (updated) app.acceptConsentUpdate() else app.agreeConsent()
        },
        secondary = "不同意",
        onSecondary = {
            if (updated) onExit() else refused = true
        },
        dismissOnScrim = false,
        dismissOnBack = true,
    ) {
        // Each link wraps its label in an "a" annotation carrying a slug, "user" or "privacy",
        // that onClick later maps to a page.
        val body = buildAnnotatedString {
            if (updated) {
                append("我们更新了")
                link("privacy", "《隐私政策》")
                append("，请看一下变化。继续使用表示你同意新的内容。")
            } else {
                append("用之前请看一下")
                link("user", "《用户协议》")
                append("和")
                link("privacy", "《隐私政策》")
                append("。我们会这样用你的信息：\n\n")
                append("· 邮箱：注册登录、找回密码、发验证码；\n")
                append("· 设备标识和手机型号：一台手机一个账号、账号安全、防刷；\n")
                append("· 剪贴板：只在第一次打开时读一次，用来自动填好友的邀请码；\n")
                append("· 相册：只有你换头像时才会用到。\n\n")
                append("点「同意」才开始使用；不同意我们不会收集任何信息。")
            }
        }
        // onClick looks up "a" annotations at the tapped character offset: tapping inside 《隐私政策》
        // finds slug "privacy" and opens Route.Web with the title and URL AppState gives for it,
        // while taps on plain text find nothing and do nothing. Keying remember on body rebuilds
        // the handler when the text switches between the two variants.
        val onClick: (Int) -> Unit = remember(body, app) {
            { off: Int ->
                body.getStringAnnotations("a", off, off).firstOrNull()?.let {
                    app.go(Route.Web(app.agreementTitle(it.item), app.agreementUrl(it.item)))
                }
            }
        }
        // 可滚动，超长协议不顶出弹窗
        Column(
            Modifier.heightIn(max = 340.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            ClickableText(
                text = body,
                style = TextStyle(color = Kk.sub, fontSize = 14.sp, lineHeight = 22.sp),
                onClick = onClick,
            )
        }
    }
}

/**
 * pop closes the annotation pushed first; without it the rest of the body would stay inside the
 * link span and become clickable too.
 */
private fun AnnotatedString.Builder.link(slug: String, label: String) {
    pushStringAnnotation(tag = "a", annotation = slug)
    withStyle(SpanStyle(color = Kk.purpleDeep, fontWeight = FontWeight.SemiBold)) {
        append(label)
    }
    pop()
}

/** 版本更新弹窗：应用内下载、进度条、下载完拉起安装器。 */
@Composable
fun UpdateDialog(app: AppState, u: UpdateInfo, force: Boolean) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // These values are read once per composition and captured by onPrimary, so a tap acts on the
    // state as last drawn.
    val downloading = Updater.downloading
    val ready = Updater.ready
    val title = if (force) "需要更新才能继续用" else "发现新版本 ${u.versionName}"
    // Order sets priority: an active download shows progress (0.42 gives "下载中 42%") even if an old
    // ready file or error exists.
    val primaryText = when {
        downloading -> "下载中 ${(Updater.progress * 100).toInt()}%"
        ready != null -> "立即安装"
        Updater.error != null -> "重新下载"
        else -> "立即更新"
    }

    KkDialog(
        title,
        // 强制更新时不能关掉
        onClose = { if (!force) app.update = null },
        primary = primaryText,
        onPrimary = {
            if (!downloading) {
                // The ready file installs only if its name matches this update's versionCode; a
                // file left from another version falls through to a fresh download. install
                // returning false is treated as missing permission to install unknown apps.
                if (ready != null && ready.name == "kkjl-${u.versionCode}.apk") {
                    if (!Updater.install(ctx)) app.toast("请在系统设置里允许「安装未知应用」，再回来点安装")
                } else {
                    // The scope comes from rememberCoroutineScope, so this coroutine is cancelled
                    // if the dialog leaves composition mid-download.
                    scope.launch {
                        Updater.download(ctx, u)
                        // Updater.ready is re-read here because the captured ready predates the
                        // download; a failed download leaves nothing to install, and its message
                        // shows through Updater.error below.
                        if (Updater.ready != null && !Updater.install(ctx)) {
                            app.toast("请在系统设置里允许「安装未知应用」，再回来点安装")
                        }
                    }
                }
            }
        },
        secondary = if (force || downloading) null else "以后再说",
        onSecondary = { app.skipUpdate(u) },
        dismissOnScrim = !force && !downloading,
        dismissOnBack = true,
        showClose = false,
    ) {
        // 正文：版本太旧只给提示；否则「版本（大小）」一行 + 更新内容
        if (force && u.versionCode == 0) {
            Text("当前版本太旧了，请更新到最新版再用。", color = Kk.sub, fontSize = 14.sp)
        } else {
            // size is in bytes, divided by 1048576 for MB: 15728640 bytes gives "15.0 MB"; zero or
            // negative hides the size.
            val sizeText = if (u.size > 0L) "%.1f MB".format(u.size / 1048576.0) else ""
            // Forced updates carry the version name here because their title does not; optional
            // ones already show it in the title, so only the size is given, and with no size the
            // line is skipped.
            val line = if (force) {
                "新版本 ${u.versionName}" + (if (sizeText.isNotEmpty()) "（$sizeText）" else "")
            } else if (sizeText.isNotEmpty()) {
                "安装包大小 $sizeText"
            } else {
                ""
            }
            if (line.isNotEmpty()) {
                Text(line, color = Kk.ink, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            }
            if (u.changelog.isNotBlank()) {
                Spacer(Modifier.height(8.dp))
                Column(Modifier.heightIn(max = 200.dp).verticalScroll(rememberScrollState())) {
                    Text(u.changelog, color = Kk.sub, fontSize = 14.sp, lineHeight = 22.sp)
                }
            }
        }
        // The bar stays visible after the download ends while ready is set, keeping the final
        // progress on screen.
        if (downloading || ready != null) {
            Spacer(Modifier.height(12.dp))
            LinearProgressIndicator(
                progress = { Updater.progress },
                color = Kk.purple,
                trackColor = Kk.purpleTint,
                modifier = Modifier.fillMaxWidth().height(6.dp).clip(RoundedCornerShape(3.dp)),
            )
        }
        // Any Updater error is shown under the body, which is also when the primary label reads
        // "重新下载".
        Updater.error?.let {
            Spacer(Modifier.height(8.dp))
            Text(it, color = Kk.redText, fontSize = 13.sp)
        }
    }
}

@Composable
fun SessionEndedDialog(app: AppState, msg: String) {
    // Closing only clears app.sessionEnded; the message itself comes in from the caller.
    KkDialog(
        "需要重新登录",
        onClose = { app.sessionEnded = null },
        primary = "知道了",
        dismissOnBack = true,
    ) {
        Text(msg, modifier = Modifier.fillMaxWidth(), color = Kk.sub, fontSize = 14.sp, lineHeight = 22.sp)
    }
}
