package ai.syverex.screenzav2.data.repository

/**
 * Outcome of one server call: the parsed data, an HTTP status the server answered with, or a
 * failure before any answer arrived.
 */
sealed class ApiResult<out T> {
    data class Success<T>(val data: T) : ApiResult<T>()
    data class HttpError(val code: Int, val message: String) : ApiResult<Nothing>()
    data class NetworkError(val exception: Exception) : ApiResult<Nothing>()
}
