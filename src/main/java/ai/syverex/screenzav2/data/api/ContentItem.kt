/*
 * Describes one content entry by type, id and a duration in seconds.
 */
package ai.syverex.screenzav2.data.api

data class ContentItem(
    val type: String?,
    val id: String?,
    val durationSeconds: Int?
)
