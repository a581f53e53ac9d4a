/*
 * Body posted to register a device; omitted fields default to null or landscape.
 */
package ai.syverex.screenzav2.data.api

data class RegisterRequest(
    val name: String? = null,
    val orientation: String = "landscape",
    val deviceInfo: DeviceInfo? = null
)
