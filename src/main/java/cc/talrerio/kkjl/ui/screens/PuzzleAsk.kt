package cc.talrerio.kkjl.ui.screens

/** 某场景的人机验证请求；[next] 收到验证结果。 */
internal class PuzzleAsk(
    val scene: String,
    val next: (String) -> Unit,
)
