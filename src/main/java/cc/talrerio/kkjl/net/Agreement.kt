/*
 * Serializable agreement record; when decoded input omits them, version defaults to 1 and url to
 * empty.
 */
package cc.talrerio.kkjl.net

import kotlinx.serialization.Serializable

@Serializable
data class Agreement(
    val slug: String,
    val title: String,
    val version: Int = 1,
    val url: String = "",
)
