/*
 * Declares the Retrofit endpoints under /sso for sign-in, registration, account security, device
 * trust, certification, uploads and lookup data, which MemberHttpManager turns into a working
 * client. Each method returns an RxJava Observable, so no request is sent until it is subscribed.
 * Replies arrive wrapped in BaseResponse or BaseListResponse, or as a raw JsonObject the caller
 * reads itself. Request bodies are either a caller-built JsonObject or a typed request class, both
 * serialized by the manager's Gson converter with nulls kept, and requests pick up the manager's
 * fixed headers plus a bearer token when one is stored.
 */
package com.elmevex.royalq.login.api

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.elmevex.royalq.login.api.module.BannerBean
import com.elmevex.royalq.login.api.module.InviteCodeBean
import com.elmevex.royalq.login.api.module.LocationBean
import com.elmevex.royalq.login.api.module.VersionBean
import com.elmevex.royalq.module.AreaBean
import com.elmevex.royalq.module.CaptchaBean
import com.elmevex.royalq.module.CurrencyBean
import com.elmevex.royalq.module.InfoRequest
import com.elmevex.royalq.module.MobileUpdateRequest
import com.elmevex.royalq.module.SecurityLogBean
import com.elmevex.royalq.module.SecurityReadRequest
import com.elmevex.royalq.module.SetQuestionRequest
import com.elmevex.royalq.module.TrustDeviceBean
import com.elmevex.royalq.module.UnbindGoogleRequest
import com.elmevex.royalq.module.UnbindMobileRequest
import com.elmevex.royalq.module.UpdateEmailRequest
import io.dcloud.baselib.net.request.bean.BaseListResponse
import io.dcloud.baselib.net.request.bean.BaseResponse
import io.dcloud.component.common.utils.UserBean
import io.reactivex.Observable
import okhttp3.MultipartBody
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

interface MemberApiService {

    /**
     * The body's field names come entirely from the caller's JsonObject, and the result is the
     * signed-in UserBean inside BaseResponse, as with signup and googleCodeLogin.
     */
    @POST("/sso/users/login")
    fun login(@Body request: JsonObject): Observable<BaseResponse<UserBean>>

    @POST("/sso/users/signup")
    fun signup(@Body request: JsonObject): Observable<BaseResponse<UserBean>>

    @POST("/sso/users/pwd/reset/to_email")
    fun sendResetEmail(@Body request: JsonObject): Observable<JsonObject>

    @POST("/sso/users/mobile/code/send")
    fun sendMobileCode(@Body request: JsonObject): Observable<JsonObject>

    @POST("/sso/users/mobile/cancel")
    fun mobileCancel(@Body request: UnbindMobileRequest): Observable<JsonObject>

    @POST("/sso/users/mobile/update")
    fun mobileUpdate(@Body request: MobileUpdateRequest): Observable<JsonObject>

    /**
     * This request Cache-Control accepts a stored response up to 3600 seconds (one hour) old, and
     * the other one-hour endpoints below send the same header.
     */
    @GET("/sso/users/moblie/suppore/area")
    @Headers("Cache-Control: public, max-age=" + 3600)
    fun getMobileAreaList(): Observable<BaseResponse<List<AreaBean>>>

    /**
     * The email travels as a URL query parameter and the POST carries no body.
     */
    @POST("/sso/users/email/exist")
    fun emailExit(@Query("email") email: String): Observable<BaseResponse<JsonObject>>

    /**
     * A null limit or offset is left out of the URL, so calling with no arguments lets the server
     * choose the page.
     */
    @GET("/sso/users/device/trust/group")
    fun getDeviceTrustGroups(
        @Query("limit") limit: Int? = null,
        @Query("offset") offset: Int? = null
    ): Observable<BaseListResponse<List<TrustDeviceBean>>>

    /**
     * deviceId has no default and follows defaulted parameters, so callers pass it by name or give
     * all three; null drops it from the query like limit and offset.
     */
    @GET("/sso/users/device/trust")
    fun getDeviceTrusts(
        @Query("limit") limit: Int? = null,
        @Query("offset") offset: Int? = null,
        @Query("deviceId")deviceId: String?
    ): Observable<BaseListResponse<List<TrustDeviceBean>>>

    @DELETE("/sso/users/device/trust")
    fun deleteAllDeviceTrusts(): Observable<JsonObject>

    /**
     * The same path is read with GET, edited with PUT and first submitted with POST.
     */
    @GET("/sso/users/certification")
    fun certification(): Observable<JsonObject>

    @POST("/sso/users/search")
    fun userSearch(@Body request: JsonObject): Observable<BaseResponse<JsonArray>>

    @PUT("/sso/users/certification")
    fun editCertification(@Body request: JsonObject): Observable<JsonObject>

    @POST("/sso/users/certification")
    fun submitCertification(@Body request: JsonObject): Observable<JsonObject>

    /**
     * Unlike imageUp and setUserImage, this upload returns its result wrapped in BaseResponse.
     */
    @Multipart
    @POST("/sso/file")
    fun fileUp(@Part file: MultipartBody.Part): Observable<BaseResponse<JsonObject>>

    @GET("/sso/versions/android")
    @Headers("Cache-Control: public, max-age=" + 3600)
    fun newVersion(): Observable<BaseResponse<VersionBean>>

    @GET("/sso/captcha")
    fun captcha(): Observable<CaptchaBean>

    @POST("/sso/users/google/bind2")
    fun bindGoogleSecret(@Body request: JsonObject): Observable<JsonObject>

    @POST("/sso/users/google/cancel")
    fun cancelGoogleSecret(@Body request: UnbindGoogleRequest): Observable<JsonObject>

    @POST("/sso/users/email/update")
    fun updateEmail(@Body request: UpdateEmailRequest): Observable<JsonObject>

    @POST("/sso/users/verify/code/send")
    fun sendVerifyCode(@Body request: JsonObject): Observable<JsonObject>

    @POST("/sso/users/fund_pwd/reset")
    fun setFundPwd(@Body request: JsonObject): Observable<JsonObject>

    @POST("/sso/users/pwd/update")
    fun updatePwd(@Body request: JsonObject): Observable<JsonObject>

    @Multipart
    @POST("/sso/image")
    fun imageUp(@Part file: MultipartBody.Part): Observable<JsonObject>

    /**
     * Same path as usersSetting, but this form sends the typed InfoRequest while the other sends a
     * caller-built JsonObject.
     */
    @POST("/sso/users/setting")
    fun infoSetting(@Body request: InfoRequest): Observable<JsonObject>

    @GET("/sso/user/me")
    fun userInfo(): Observable<BaseResponse<UserBean>>

    /**
     * Overload of the no-argument form that fetches /sso/user/me; Retrofit rejects a null id with
     * an IllegalArgumentException before anything is sent.
     */
    @GET("/sso/user/{id}")
    fun userInfo(@Path("id") id: String?): Observable<BaseResponse<UserBean>>

    @POST("/sso/users/setting")
    fun usersSetting(@Body request: JsonObject): Observable<JsonObject>

    @GET("/sso/ads")
    @Headers("Cache-Control: public, max-age=" + 3600)
    fun getBannerAd(@Query("type") type: String): Observable<BaseResponse<List<BannerBean>>>

    @Multipart
    @POST("/sso/users/image")
    fun setUserImage(@Part image: MultipartBody.Part): Observable<JsonObject>

    /**
     * The nickname is sent as a query parameter rather than in a body.
     */
    @POST("/sso/users/nickname/update")
    fun setUserNickname(@Query("nick_name") nick_name: String): Observable<JsonObject>

    @POST("/sso/users/pwd/reset")
    fun resetPwd(@Body request: JsonObject): Observable<JsonObject>

    @POST("/sso/users/login/codeCheck")
    fun googleCodeLogin(@Body request: JsonObject): Observable<BaseResponse<UserBean>>

    @GET("/sso/users/problem")
    @Headers("Cache-Control: public, max-age=" + 3600)
    fun getUserProblems(): Observable<JsonObject>

    @GET("/sso/users/problem/all")
    @Headers("Cache-Control: public, max-age=" + 3600)
    fun getAllProblems(@Query("lang") lang: String): Observable<JsonObject>

    /**
     * A non-null authorization is kept because the manager's token interceptor skips requests that
     * already carry Authorization; a null value leaves the header out, and the stored token, if
     * any, is added instead.
     */
    @POST("/sso/users/problem")
    fun setUserProblems(@Body request: SetQuestionRequest, @Header("Authorization") authorization: String? = null): Observable<JsonObject>

    @GET("/sso/country")
    @Headers("Cache-Control: public, max-age=" + 3600)
    fun locationList(@Query("limit") limit: Int): Observable<BaseListResponse<List<LocationBean>>>

    @GET("/sso/currencys")
    @Headers("Cache-Control: public, max-age=" + 3600)
    fun currencys(): Observable<BaseListResponse<List<CurrencyBean>>>

    /**
     * Because the outer type is BaseResponse, this goes through the Gson converter, which reads
     * the payload as a string.
     */
    @GET("/sso/host")
    @Headers("Cache-Control: public, max-age=" + 3600)
    fun inviteHost(): Observable<BaseResponse<String>>

    @GET("/sso/users/invite/code")
    fun inviteCode(): Observable<BaseResponse<InviteCodeBean>>

    @GET("/sso/users/google/secret")
    fun getGoogleSecret(): Observable<BaseResponse<String>>

    /**
     * Unlike the one-hour lists, a cached security log is accepted only up to 10 seconds old.
     */
    @GET("/sso/log/action")
    @Headers("Cache-Control: public, max-age=" + 10)
    fun getUserActions(
        @Query("limit") limit: Int? = null,
        @Query("offset") offset: Int? = null
    ): Observable<BaseResponse<List<SecurityLogBean>>>

    @POST("/sso/log/action/read")
    fun setSecurityLogRead(@Body request: SecurityReadRequest): Observable<JsonObject>

    @POST("/sso/users/scan/login")
    fun scanLogin(@Body request: JsonObject): Observable<JsonObject>

    @GET("/sso/users/focusInfo")
    fun focusInfo(@Query("col") col: String): Observable<JsonObject>

}
