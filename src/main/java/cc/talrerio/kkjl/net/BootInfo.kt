/*
 * Startup configuration decoded from JSON, mapping snake_case keys onto Kotlin properties.
 */
package cc.talrerio.kkjl.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Defaults let absent keys decode, e.g. missing ping_seconds gives 30.
 */
@Serializable
data class BootInfo(
    @SerialName("server_time") val serverTime: Long = 0,
    val register: RegisterCfg = RegisterCfg(),
    val agreements: List<Agreement> = emptyList(),
    val update: UpdateInfo? = null,
    @SerialName("ping_seconds") val pingSeconds: Int = 30,
    @SerialName("landing_base") val landingBase: String = "",
)
