/*
 * Holds an id and a URL, either of which may be null.
 */
package ai.syverex.screenzav2.data.api

data class AdAsset(
    val id: String?,
    val url: String?
)
