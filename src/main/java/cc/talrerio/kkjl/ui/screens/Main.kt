/*
 * Shows the app's main screen: a bottom bar of four tabs over the content of the chosen tab. The
 * bar and the content share `app.tab`. `TabBar` writes the picked index into it, and `MainScreen`
 * reads it back to choose what to draw. The first three tabs are placeholder pages built from
 * `EmptyState`. The "mine" tab reads `app.profile`, loads it once if it is missing, and shows each
 * field with a fallback while it is still null. It navigates through `app.go`, and it copies the
 * invite code or invite link to the clipboard, with a toast to confirm.
 */
package cc.talrerio.kkjl.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cc.talrerio.kkjl.net.Profile
import cc.talrerio.kkjl.ui.AppState
import cc.talrerio.kkjl.ui.Route
import cc.talrerio.kkjl.ui.comp.Badge
import cc.talrerio.kkjl.ui.comp.EmptyState
import cc.talrerio.kkjl.ui.comp.Icon
import cc.talrerio.kkjl.ui.comp.Icons
import cc.talrerio.kkjl.ui.comp.KkCard
import cc.talrerio.kkjl.ui.comp.KkIcon
import cc.talrerio.kkjl.ui.comp.KkRow
import cc.talrerio.kkjl.ui.comp.Mascot
import cc.talrerio.kkjl.ui.comp.Spark
import cc.talrerio.kkjl.ui.comp.tap
import cc.talrerio.kkjl.ui.theme.Kk
import coil.compose.AsyncImage

/** 底栏的一项：文字 + 图标。 */
private class Tab(val label: String, val icon: KkIcon)

/**
 * The position in this list is the tab index. `MainScreen` maps 0–2 to placeholder pages and any
 * other value to `MineTab`, so adding or reordering entries must match its `when`.
 */
private val tabs = listOf(
    Tab("赚钱", Icons.tabEarn),
    Tab("项目", Icons.tabProject),
    Tab("推广", Icons.tabPromote),
    Tab("我的", Icons.tabMine),
)

@Composable
fun MainScreen(app: AppState) {
    Column(Modifier.fillMaxSize().background(Kk.fog)) {
        // `weight(1f)` gives the content all the height that the tab bar leaves, which keeps the
        // bar pinned to the bottom.
        Box(Modifier.weight(1f)) {
            // `else` covers 3 and any other value. For example, `tab = 7` still shows `MineTab`,
            // while `TabBar` highlights nothing.
            when (app.tab) {
                0 -> SimpleTab("赚钱", "看广告攒收益的功能马上就来", "下个版本就能在这里看广告、领奖励")
                1 -> SimpleTab("项目", "项目广场正在布置中", "很快就能在这里逛项目、发项目")
                2 -> SimpleTab("推广", "推广中心正在准备", "邀请好友的海报和团队数据会放在这里")
                else -> MineTab(app)
            }
        }
        // Writing the index back into `app.tab` recomposes both the content and the highlight.
        TabBar(active = app.tab, onPick = { app.tab = it })
    }
}

@Composable
private fun TabBar(active: Int, onPick: (Int) -> Unit) {
    Column(Modifier.fillMaxWidth().background(Color.White)) {
        Box(Modifier.fillMaxWidth().height(1.dp).background(Kk.tabLine))
        // The nav-bar padding sits inside the white `Column`, so the white background also fills
        // the area behind the system navigation bar.
        Row(
            Modifier.fillMaxWidth().navigationBarsPadding().padding(horizontal = 8.dp, vertical = 6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            tabs.forEachIndexed { i, t ->
                val on = i == active
                // `weight(1f)` on each of the four items splits the width equally, and the whole
                // 52dp column is the tap target.
                Column(
                    Modifier.weight(1f).height(52.dp).tap { onPick(i) },
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center,
                ) {
                    // 选中的图标右上角有金色小闪
                    Box(Modifier.size(28.dp), contentAlignment = Alignment.Center) {
                        // The selected icon gets a light purple fill at alpha 0.16. Unselected
                        // icons get a transparent fill and a fixed gray stroke.
                        Icon(t.icon, if (on) Kk.purple else Color(0xFF8A88A3), size = 26.dp,
                            fill = if (on) Kk.purple.copy(alpha = 0.16f) else Color.Transparent)
                        // The offset pushes the spark slightly past the 28dp box's top-right
                        // corner.
                        if (on) Spark(Kk.gold, Modifier.align(Alignment.TopEnd).offset(x = 4.dp, y = (-2).dp))
                    }
                    Spacer(Modifier.height(3.dp))
                    Text(t.label, color = if (on) Kk.purpleDeep else Kk.muted, fontSize = 11.sp, fontWeight = if (on) FontWeight.Bold else FontWeight.Medium)
                }
            }
        }
    }
}

@Composable
private fun SimpleTab(title: String, line: String, sub: String) {
    Column(Modifier.fillMaxSize().statusBarsPadding()) {
        Text(title, color = Kk.ink, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold,
            modifier = Modifier.padding(start = 20.dp, top = 14.dp, bottom = 8.dp))
        // The weighted `Box` takes the height left under the title, so the empty state is centered
        // in it.
        Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
            EmptyState(line, sub)
        }
    }
}

/** 复制文字到剪贴板 */
fun copyText(ctx: Context, label: String, text: String) {
    // `setPrimaryClip` replaces whatever the clipboard held. The label describes the clip, and
    // only `text` is what gets pasted.
    val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    cm.setPrimaryClip(ClipData.newPlainText(label, text))
}

/** 圆形头像容器：有头像用头像，没有用统一的萌宠 */
@Composable
fun Avatar(url: String, size: Dp, modifier: Modifier = Modifier) {
    // `shadow` comes before `clip`, so the shadow falls outside the circle instead of being cut
    // off by it.
    Box(modifier.size(size).shadow(8.dp, CircleShape, ambientColor = Kk.night.copy(alpha = 0.12f), spotColor = Kk.night.copy(alpha = 0.12f))
        .clip(CircleShape).background(Color.White).border(3.dp, Color.White, CircleShape),
        contentAlignment = Alignment.Center) {
        // An empty url, which callers pass while the profile is null, shows the mascot instead. It
        // is 4dp smaller than the container, so a 64dp avatar gets a 60dp mascot.
        if (url.isNotEmpty()) {
            AsyncImage(url, null, Modifier.fillMaxSize().clip(CircleShape), contentScale = ContentScale.Crop)
        } else {
            Mascot(size = size - 4.dp)
        }
    }
}

// -------------------------------------------------------------------------------------------------
// 我的页：紫粉顶栏 + 个人卡（头像+ID+邀请码）+ 邀请横幅 + 功能列表
// -------------------------------------------------------------------------------------------------

@Composable
private fun MineTab(app: AppState) {
    val ctx = LocalContext.current
    // `p` stays null until `loadProfile` fills `app.profile`, so every read below goes through
    // `?.` with a fallback.
    val p = app.profile

    // 还没有资料时加载一次
    LaunchedEffect(Unit) { if (app.profile == null) app.loadProfile() }

    Box(Modifier.fillMaxSize()) {
        // 紫粉渐变顶栏区域（撑到状态栏下）
        Box(
            Modifier.fillMaxWidth().height(280.dp)
                .background(Brush.verticalGradient(listOf(Kk.lavender, Kk.fog.copy(alpha = 0f)))),
        )

        // `verticalScroll` comes before `padding`, so the horizontal padding belongs to the
        // scrolled content rather than the viewport.
        Column(Modifier.fillMaxSize().statusBarsPadding().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)) {
            // 右上：消息 + 设置
            Row(Modifier.fillMaxWidth().padding(top = 4.dp).offset(x = 8.dp), verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.End) {
                Box(Modifier.size(44.dp).tap { app.go(Route.Messages) }, contentAlignment = Alignment.Center) {
                    Icon(Icons.bell, Kk.ink, size = 24.dp)
                    // The badge appears only when `unread` is above 0.
                    if (app.unread > 0) Badge(app.unread, Modifier.align(Alignment.TopEnd).offset(x = (-6).dp, y = 6.dp))
                }
                Spacer(Modifier.width(4.dp))
                Box(Modifier.size(44.dp).tap { app.go(Route.Settings) }, contentAlignment = Alignment.Center) {
                    Icon(Icons.gear, Kk.ink, size = 24.dp)
                }
            }

            // 个人卡：头像 + 昵称 + ID / 邀请码 / 复制
            Spacer(Modifier.height(10.dp))
            // Tapping anywhere in the card opens `Route.Profile`. The copy button inside has its
            // own tap.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.tap { app.go(Route.Profile) },
            ) {
                Avatar(p?.avatarUrl ?: "", 64.dp)
                Spacer(Modifier.width(14.dp))
                Column(Modifier.weight(1f)) {
                    Text(p?.nickname ?: "加载中…", color = Kk.ink, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold, maxLines = 1)
                    Spacer(Modifier.height(6.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("ID ${p?.id ?: "—"}", color = Kk.sub, fontSize = 13.sp)
                        Box(Modifier.padding(horizontal = 8.dp).width(1.dp).height(12.dp).background(Color(0xFFD6D3E6)))
                        Text("邀请码 ", color = Kk.sub, fontSize = 13.sp)
                        Text(p?.inviteCode ?: "—", color = Kk.ink, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                        // If the profile or its invite code is still null, the tap does nothing
                        // and shows no toast.
                        Box(Modifier.size(28.dp).tap {
                            p?.inviteCode?.let { copyText(ctx, "邀请码", it); app.toast("邀请码已复制") }
                        }, contentAlignment = Alignment.Center) {
                            Icon(Icons.copy, Kk.purpleDeep, size = 16.dp, stroke = 2f)
                        }
                    }
                }
                Icon(Icons.right, Kk.hint, size = 18.dp)
            }

            Spacer(Modifier.height(18.dp))

            // 邀请横幅：复制邀请链接
            Row(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(Kk.night)
                    .tap { p?.inviteLink?.let { copyText(ctx, "邀请链接", it); app.toast("邀请链接已复制，发给好友就行") } }
                    .padding(horizontal = 16.dp, vertical = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Spark(Kk.goldLight, size = 18.dp)
                Spacer(Modifier.width(10.dp))
                Column(Modifier.weight(1f)) {
                    Text("邀请好友一起来", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(2.dp))
                    Text("好友用你的链接下载，自动绑定", color = Kk.splashSub, fontSize = 12.sp, maxLines = 1)
                }
                Text("复制链接 ›", color = Kk.goldLight, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            }

            Spacer(Modifier.height(14.dp))

            // 功能列表
            KkCard(padding = PaddingValues(0.dp)) {
                KkRow(Icons.user, "个人资料", { app.go(Route.Profile) }, "头像、昵称")
                // The messages row reads the same `app.unread` count as the bell badge at the top.
                KkRow(Icons.bell, "消息中心", { app.go(Route.Messages) }, withBadge = true, badge = app.unread)
                // `isNullOrEmpty` on the `?.` chain is true both when `p` is null and when the
                // nickname is null or empty, so the row shows only for a real inviter name.
                if (!p?.inviterNickname.isNullOrEmpty()) {
                    KkRow(Icons.gift, "我的邀请人", { app.toast("你的邀请人是 ${p?.inviterNickname}") }, p?.inviterNickname ?: "", true)
                }
                KkRow(Icons.gear, "设置", { app.go(Route.Settings) }, "协议、检查更新、退出", true)
            }

            // The trailing spacer leaves room below the last card when scrolled to the end.
            Spacer(Modifier.height(24.dp))
        }
    }
}
