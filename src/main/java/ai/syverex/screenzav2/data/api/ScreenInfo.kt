/*
 * Screen record returned by registration; Gson maps the snake_case JSON keys to these camelCase
 * fields through SerializedName, so renaming a field leaves its JSON key unchanged.
 */
package ai.syverex.screenzav2.data.api

import com.google.gson.annotations.SerializedName

data class ScreenInfo(
    val id: String,
    @SerializedName("pairing_code") val pairingCode: String,
    @SerializedName("auth_token") val authToken: String,
    val status: String,
    val name: String?,
    val orientation: String,
    @SerializedName("created_at") val createdAt: String?
)
