/*
 * Provides shared Compose building blocks in the Kk theme colours: buttons, cards, dialogs,
 * single-line fields, a top bar, settings rows, badges, tags, an empty state, a loading cover and
 * a placeholder mascot. Clickable pieces use the tap modifier, which drops the ripple. KkDialog
 * builds its actions from KkButton, KkRow uses Badge for counts, and EmptyState uses Mascot. A
 * change to those inner pieces therefore shows up in every composite that uses them.
 */
package cc.talrerio.kkjl.ui.comp

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import cc.talrerio.kkjl.ui.theme.Kk

/** 点击，不带水波纹。 */
fun Modifier.tap(enabled: Boolean = true, onClick: () -> Unit): Modifier =
    clickable(interactionSource = null, indication = null, enabled = enabled, onClick = onClick)

/**
 * Draws a pill-shaped button whose corner radius is half its height, so a 50dp button gets 25dp
 * corners. Being disabled or loading both make it inert and grey, and loading swaps the label for
 * a 20dp spinner in the foreground colour.
 */
@Composable
fun KkButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    height: Dp = 50.dp,
    kind: BtnKind = BtnKind.Primary,
    enabled: Boolean = true,
    loading: Boolean = false,
) {
    val on = enabled && !loading
    // The first match wins. Any inert button is grey whatever its kind. Ghost, Outline and any
    // kind not named earlier get purpleDeep text; only Ghost gets the soft purple background, and
    // the rest get white.
    val (bg, fg) = when {
        !on -> Kk.line to Kk.sub
        kind == BtnKind.Primary -> Kk.purple to Color.White
        kind == BtnKind.Dark -> Kk.night to Color.White
        kind == BtnKind.Danger -> Kk.redSoft to Kk.redText
        else -> (if (kind == BtnKind.Ghost) Kk.purpleSoft else Color.White) to Kk.purpleDeep
    }
    val shape = RoundedCornerShape(height / 2)
    Box(
        modifier.height(height).clip(shape).background(bg)
            .let { if (kind == BtnKind.Outline) it.border(1.dp, Kk.purple, shape) else it }
            .tap(enabled = on, onClick = onClick).padding(horizontal = 16.dp),
        contentAlignment = Alignment.Center,
    ) {
        if (loading) CircularProgressIndicator(Modifier.size(20.dp), color = fg, strokeWidth = 2.dp)
        else Text(text, color = fg, fontSize = 16.sp, fontWeight = FontWeight.Bold, maxLines = 1)
    }
}

/**
 * Draws a white card that fills the width with 18dp corners. The padding is applied inside the
 * background, so the content is inset within the white area.
 */
@Composable
fun KkCard(modifier: Modifier = Modifier, padding: PaddingValues = PaddingValues(16.dp), content: @Composable ColumnScope.() -> Unit) {
    Column(modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(Color.White).padding(padding), content = content)
}

/**
 * 弹窗：标题、正文、主按钮与可选的次按钮。onClose 在点遮罩（dismissOnScrim）、系统返回（dismissOnBack）
 * 或右上角关闭（showClose）时调用；没有给 onPrimary / onSecondary 时按钮也走 onClose。
 */
@Composable
fun KkDialog(
    title: String,
    onClose: () -> Unit,
    primary: String? = null,
    onPrimary: () -> Unit = onClose,
    secondary: String? = null,
    onSecondary: () -> Unit = onClose,
    dismissOnScrim: Boolean = true,
    dismissOnBack: Boolean = true,
    showClose: Boolean = true,
    loading: Boolean = false,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Turning off usePlatformDefaultWidth lets the column set the dialog width: full width minus a
    // 28dp inset on each side.
    val props = DialogProperties(dismissOnBackPress = dismissOnBack, dismissOnClickOutside = dismissOnScrim, usePlatformDefaultWidth = false)
    Dialog(onDismissRequest = onClose, properties = props) {
        Column(Modifier.padding(horizontal = 28.dp).fillMaxWidth().clip(RoundedCornerShape(22.dp)).background(Color.White).padding(20.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(title, Modifier.weight(1f), color = Kk.ink, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
                // The close box gives a 32dp touch target around an 18dp icon and calls onClose.
                if (showClose) Box(Modifier.size(32.dp).tap(onClick = onClose), contentAlignment = Alignment.Center) {
                    Icon(Icons.close, Kk.hint, size = 18.dp)
                }
            }
            Spacer(Modifier.height(12.dp))
            content()
            // The gap before the buttons appears only when at least one button exists. The row
            // itself is always placed, and stays empty when neither button is given.
            if (primary != null || secondary != null) Spacer(Modifier.height(18.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // The secondary button sits left of the primary, and they split the width equally.
                // The loading flag reaches only the primary button.
                if (secondary != null) KkButton(secondary, onSecondary, Modifier.weight(1f), 44.dp, BtnKind.Ghost)
                if (primary != null) KkButton(primary, onPrimary, Modifier.weight(1f), 44.dp, loading = loading)
            }
        }
    }
}

/**
 * Draws a rounded single-line field. Input longer than maxLength is cut with take, so pasting 70
 * characters at the default 64 keeps the first 64.
 */
@Composable
fun KkField(
    value: String,
    onChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    hint: String = "",
    maxLength: Int = 64,
    password: Boolean = false,
    keyboard: KeyboardType = KeyboardType.Text,
    trailing: @Composable RowScope.() -> Unit = {},
) {
    Row(
        modifier.fillMaxWidth().height(52.dp).clip(RoundedCornerShape(14.dp)).background(Kk.fog)
            .padding(horizontal = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        BasicTextField(
            value, { onChange(it.take(maxLength)) },
            Modifier.weight(1f),
            singleLine = true,
            textStyle = TextStyle(color = Kk.ink, fontSize = 15.sp),
            keyboardOptions = KeyboardOptions(keyboardType = if (password) KeyboardType.Password else keyboard),
            visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
            decorationBox = { inner ->
                Box(contentAlignment = Alignment.CenterStart) {
                    // The hint shows only while value is empty, drawn under the inner text field
                    // in the same box.
                    if (value.isEmpty()) Text(hint, color = Kk.hint, fontSize = 15.sp)
                    inner()
                }
            },
        )
        // trailing is laid out after the weighted field, so it keeps its own width and the field
        // takes the rest.
        trailing()
    }
}

/**
 * Draws a white bar below the status bar. It has a 52dp square back target, a one-line title in
 * the remaining width, and the caller's actions at the end.
 */
@Composable
fun KkTopBar(title: String, onBack: () -> Unit, actions: @Composable RowScope.() -> Unit = {}) {
    Row(
        Modifier.fillMaxWidth().background(Color.White).statusBarsPadding().height(52.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(52.dp).tap(onClick = onBack), contentAlignment = Alignment.Center) {
            Icon(Icons.back, Kk.ink, size = 22.dp, stroke = 2f)
        }
        Text(title, Modifier.weight(1f), color = Kk.ink, fontSize = 17.sp, fontWeight = FontWeight.Bold, maxLines = 1)
        actions()
    }
}

/**
 * Draws a tappable settings row. The whole column is clickable, including the divider strip under
 * it.
 */
@Composable
fun KkRow(
    icon: KkIcon,
    title: String,
    onClick: () -> Unit,
    value: String = "",
    last: Boolean = false,
    withBadge: Boolean = false,
    badge: Long = 0,
) {
    Column(Modifier.fillMaxWidth().tap(onClick = onClick)) {
        Row(Modifier.fillMaxWidth().height(54.dp).padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(icon, Kk.purpleDeep, size = 20.dp)
            Spacer(Modifier.width(12.dp))
            Text(title, Modifier.weight(1f), color = Kk.ink, fontSize = 15.sp)
            // The badge needs both withBadge and a positive count, so a count of 0 hides it.
            if (withBadge && badge > 0) Badge(badge)
            if (value.isNotEmpty()) Text(value, color = Kk.hint, fontSize = 13.sp, maxLines = 1)
            Spacer(Modifier.width(6.dp))
            Icon(Icons.right, Kk.hint, size = 16.dp)
        }
        // The divider starts at 48dp, which is 16dp padding plus a 20dp icon plus a 12dp gap, so
        // it lines up under the title. The last row leaves it out.
        if (!last) Box(Modifier.fillMaxWidth().padding(start = 48.dp).height(1.dp).background(Kk.divider))
    }
}

/** 未读角标，超过 99 显示 99+。 */
@Composable
fun Badge(count: Long, modifier: Modifier = Modifier) {
    Box(
        modifier.heightIn(min = 16.dp).clip(CircleShape).background(Kk.red).padding(horizontal = 5.dp),
        contentAlignment = Alignment.Center,
    ) {
        // For example, 100 shows "99+" and 99 shows "99".
        Text(if (count > 99) "99+" else count.toString(), color = Color.White, fontSize = 10.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * Draws a small mint label with 6dp corners and compact padding.
 */
@Composable
fun Tag(text: String) {
    Text(
        text, Modifier.clip(RoundedCornerShape(6.dp)).background(Kk.mintSoft).padding(horizontal = 6.dp, vertical = 2.dp),
        color = Kk.mint, fontSize = 11.sp, fontWeight = FontWeight.Bold,
    )
}

/**
 * Shows a centred 96dp mascot, then a bold line and a lighter sub line.
 */
@Composable
fun EmptyState(line: String, sub: String) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Mascot(size = 96.dp)
        Spacer(Modifier.height(14.dp))
        Text(line, color = Kk.ink, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(6.dp))
        Text(sub, color = Kk.hint, fontSize = 13.sp)
    }
}

/** 全屏遮罩 + 转圈，挡住下面的点击。 */
@Composable
fun LoadingCover() {
    // The empty tap handler consumes clicks, with no ripple, so nothing beneath the cover
    // responds.
    Box(Modifier.fillMaxSize().background(Kk.night.copy(alpha = 0.3f)).tap { }, contentAlignment = Alignment.Center) {
        CircularProgressIndicator(Modifier.size(32.dp), color = Color.White, strokeWidth = 3.dp)
    }
}

/** 吉祥物：占位图形，一个淡紫色圆。 */
@Composable
fun Mascot(modifier: Modifier = Modifier, size: Dp = 64.dp) {
    Box(modifier.size(size).clip(CircleShape).background(Kk.lavender))
}
