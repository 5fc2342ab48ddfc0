package cc.talrerio.kkjl.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 版本更新：安装包地址、大小（字节）与 SHA-256；force 为强制更新。 */
@Serializable
data class UpdateInfo(
    @SerialName("version_code") val versionCode: Int,
    @SerialName("version_name") val versionName: String,
    val force: Boolean = false,
    val url: String = "",
    val size: Long = 0,
    val sha256: String = "",
    val changelog: String = "",
)

/** 手动检查更新的应答；已是最新时 update 为空。 */
@Serializable
data class VersionResp(val update: UpdateInfo? = null)
