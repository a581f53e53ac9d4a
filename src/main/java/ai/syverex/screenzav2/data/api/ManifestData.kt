/*
 * Groups a screen's manifest sections and settings, and every field is nullable, so readers must
 * handle any absent part.
 */
package ai.syverex.screenzav2.data.api

data class ManifestData(
        val screenId: String?,
        val version: String?,
        val pollingSeconds: Int?,
        val displayMode: String?,
        val playlist: PlaylistData?,
        val menu: MenuBundle?,
        val ads: List<AdAsset>?,
        val blocked: BlockedInfo?
)
