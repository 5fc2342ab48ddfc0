/*
 * Exception that carries an API error code and message, plus an optional JSON payload that is null
 * by default.
 */
package cc.talrerio.kkjl.net

import kotlinx.serialization.json.JsonElement

class ApiException(
    val code: Int,
    override val message: String,
    val data: JsonElement? = null,
) : Exception(message)
