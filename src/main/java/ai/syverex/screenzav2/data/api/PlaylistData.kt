/*
 * Holds one playlist's id, type and content items, all nullable.
 */
package ai.syverex.screenzav2.data.api

data class PlaylistData(
    val id: String?,
    val type: String?,
    val contentItems: List<ContentItem>?
)
