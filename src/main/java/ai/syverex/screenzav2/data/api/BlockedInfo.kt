/*
 * Holds a nullable reason string, left null when the field is absent.
 */
package ai.syverex.screenzav2.data.api

data class BlockedInfo(
    val reason: String?
)
