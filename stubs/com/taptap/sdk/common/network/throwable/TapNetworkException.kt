// Stand-in for the SDK network module's errors: HTTP status plus the api error named in the error body.
package com.taptap.sdk.common.network.throwable

import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.kit.internal.json.TapJson
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import retrofit2.HttpException

/** [key] is the error body's "error" string. */
enum class ApiErr(val key: String) {
    ERROR_SERVER_ERROR("server_error"),
    INVALID_TIME("invalid_time"),
    JSON_PARSE_ERROR("json_parse_error"),
    UNAUTHORIZED("unauthorized"),
    NOT_FOUND("not_found"),
    UNKNOWN("unknown")
}

class TapNetworkException(val err: Err) : TapTapException(err.code, err.msg) {
    data class Err(val code: Int, val apiErr: ApiErr, val msg: String = "")
}

fun Throwable.toTapNetworkException(): TapNetworkException = TapNetworkException(
    when (this) {
        is HttpException -> runCatching {
            val body = TapJson.json.parseToJsonElement(response()!!.errorBody()!!.string()).jsonObject
            val error = body["error"]?.jsonPrimitive?.content
            TapNetworkException.Err(
                code(),
                ApiErr.entries.firstOrNull { it.key == error } ?: ApiErr.UNKNOWN,
                body["msg"]?.jsonPrimitive?.content ?: message()
            )
        }.getOrElse { TapNetworkException.Err(code(), ApiErr.JSON_PARSE_ERROR, message()) }
        // A 2xx body that doesn't parse.
        is SerializationException -> TapNetworkException.Err(200, ApiErr.JSON_PARSE_ERROR, message ?: "")
        else -> TapNetworkException.Err(0, ApiErr.UNKNOWN, message ?: "")
    }
)
