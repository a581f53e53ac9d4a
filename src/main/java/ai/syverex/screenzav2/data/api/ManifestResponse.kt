/*
 * Wraps a success flag around a manifest that may be null.
 */
package ai.syverex.screenzav2.data.api

data class ManifestResponse(
        val ok: Boolean,
        val manifest: ManifestData?
)
