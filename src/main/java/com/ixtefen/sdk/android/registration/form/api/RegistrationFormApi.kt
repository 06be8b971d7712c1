/*
 * Retrofit service and helpers that fetch a game's registration form requirements and a user's
 * verification info for a region. Each helper uses the legacy query-parameter endpoint for vn and
 * kr regions and the V2 path-based endpoint otherwise, sending the app id from MetaDataProvider by
 * default. Responses are unwrapped from DataResponse inside runCatchingError, and failures are
 * mapped through getError. For legacy user info, verificationStatus is filled in afterwards from
 * hasIdentified.
 */
package com.ixtefen.sdk.android.registration.form.api

import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.http.ApiHostType
import com.ixtefen.sdk.android.http.RetrofitFactory
import com.ixtefen.sdk.android.login.model.getError
import com.ixtefen.sdk.android.model.DataResponse
import com.ixtefen.sdk.android.model.LocaleCountry
import com.ixtefen.sdk.android.model.transform
import com.ixtefen.sdk.android.registration.form.model.VerificationStatus
import com.ixtefen.sdk.android.exts.unwrap
import com.ixtefen.sdk.android.runCatchingError
import com.ixtefen.sdk.android.utils.MetaDataProvider
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

internal interface RegistrationFormApi {
    /**
     * Legacy endpoint: region travels as a query parameter in the caller's original case.
     */
    @GET("/api/v1/game/local-requirement")
    suspend fun getGameRequirement(
        @Query("app_id") appId: Int = MetaDataProvider.appIdInt,
        @Query("region") region: String,
    ): Response<DataResponse<GameRequirementResponse>>

    /**
     * V2 endpoint embeds region in the path; callers lowercase it first, e.g. "US" becomes "us".
     */
    @GET("/api/v1/id-verification/{region}/configuration")
    suspend fun getGameRequirementV2(
        @Path("region") region: String,
        @Query("app_id") appId: Int = MetaDataProvider.appIdInt,
    ): Response<DataResponse<GameRequirementResponse>>

    @GET("/api/v1/game/local-requirement/user-info")
    suspend fun getUserVerificationInfo(
        @Query("app_id") appId: Int = MetaDataProvider.appIdInt,
        @Query("region") region: String,
        @Query("access_token") accessToken: String,
    ): Response<DataResponse<UserVerificationInfoResponse>>

    @GET("/api/v1/id-verification/{region}/user/general-info")
    suspend fun getUserVerificationInfoV2(
        @Path("region") region: String,
        @Query("app_id") appId: Int = MetaDataProvider.appIdInt,
        @Query("access_token") accessToken: String,
    ): Response<DataResponse<UserVerificationInfoResponse>>


    companion object {
        // Getter, so every read asks RetrofitFactory for the OAUTH host's Retrofit and creates a
        // fresh service proxy.
        internal val retrofit: RegistrationFormApi
            get() = RetrofitFactory.getRetrofit(ApiHostType.OAUTH).create(RegistrationFormApi::class.java)

        // Vietnam and Korea still go through the legacy endpoints.
        internal fun shouldUseOldApi(region: String): Boolean =
            LocaleCountry.isCountry(region, "vn", "kr")


        /**
         * fetches registration form information.
         */
        suspend fun getGameRequirement(
            region: String,
        ): Result<GameRequirementResponse> = runCatchingError {
            (if (!shouldUseOldApi(region))
                retrofit.getGameRequirementV2(region = region.lowercase())
            else retrofit.getGameRequirement(region = region)
            ).unwrap { it }
        }.transform { it.getError() }

        // Same legacy/V2 split as getGameRequirement, but also sends the user's access token as a
        // query parameter.
        suspend fun getUserVerificationInfo(
            region: String,
            accessToken: String,
        ): Result<UserVerificationInfoResponse> {
            // Computed once so the endpoint choice and the status derivation below always agree.
            val isOldRegion = shouldUseOldApi(region)
            return runCatchingError {
                (
                    if (isOldRegion)
                        retrofit.getUserVerificationInfo(
                            region = region,
                            accessToken = accessToken
                        ) else retrofit.getUserVerificationInfoV2(
                        region = region.lowercase(),
                        accessToken = accessToken
                    )
                ).unwrap { it }
            }.transform { it.getError() }.run {
                // Failures from the request or unwrap pass through unchanged; only successes are
                // post-processed.
                when(this){
                    is Result.Success ->{
                        Result.Success(data.apply {
                            // the legacy endpoint has no status, derive it from the identified flag
                            if (isOldRegion){
                                // Example: a legacy response with hasIdentified true gets
                                // VERIFIED_SUCCESS, and false gets UNVERIFIED, replacing whatever
                                // verificationStatus held.
                                verificationStatus = if (hasIdentified) VerificationStatus.VERIFIED_SUCCESS else VerificationStatus.UNVERIFIED
                            }
                        })
                    }
                    is Result.Failure -> this
                }
            }
        }

    }
}
