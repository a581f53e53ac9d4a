/*
 * Reply to register, with an ok flag and the registered screen, if any.
 */
package ai.syverex.screenzav2.data.api

data class RegisterResponse(
    val ok: Boolean,
    val screen: ScreenInfo?
)
