/*
 * Retrofit endpoints for device registration, pairing, status, manifest, heartbeat and logs. Each
 * is a suspend call that returns a Response, so non-2xx codes come back as a Response rather than
 * an exception, and callers must check them. register sends no token; every other call sends it as
 * query parameter t, and the manifest, heartbeat and log calls also put screenId in the path.
 */
package ai.syverex.screenzav2.data.api

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface ScreenzaApi {

    @POST("api/device/register")
    suspend fun register(
        @Body body: RegisterRequest
    ): Response<RegisterResponse>

    @GET("api/device/poll-pairing")
    suspend fun pollPairing(
        @Query("t") token: String
    ): Response<PollPairingResponse>

    @GET("api/device/screen-status")
    suspend fun screenStatus(
        @Query("t") token: String
    ): Response<ScreenStatusResponse>

    /**
     * Unlike the other endpoints, this path starts with display/ rather than api/device/.
     */
    @GET("display/{screenId}/manifest")
    suspend fun getManifest(
        @Path("screenId") screenId: String,
        @Query("t") token: String
    ): Response<ManifestResponse>

    @POST("api/device/{screenId}/heartbeat")
    suspend fun heartbeat(
        @Path("screenId") screenId: String,
        @Query("t") token: String,
        @Body body: HeartbeatRequest
    ): Response<HeartbeatResponse>

    @POST("api/device/{screenId}/logs")
    suspend fun sendLog(
        @Path("screenId") screenId: String,
        @Query("t") token: String,
        @Body body: LogRequest
    ): Response<BasicResponse>
}
