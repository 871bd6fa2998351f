/*
 * Declares the app's HTTP endpoints for Retrofit, with one request per method, grouped by banner
 * comments into areas such as user, funds, trading, group circle, ranking, price alerts and
 * instructors. Each method returns a cold RxJava 2 Observable, so no request is sent until a
 * caller subscribes, and each new subscription sends it again. A query parameter passed as null is
 * dropped from the URL, which is why nullable filters with null defaults act as optional. Most
 * reads come back wrapped in BaseResponse or BaseListResponse, while many writes return the raw
 * Gson JsonObject for the caller to inspect. Some GETs carry a request Cache-Control max-age,
 * which lets a configured HTTP cache answer with a stored response no older than that many
 * seconds.
 */
package com.elmevex.royalq.api

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.elmevex.royalq.coin.module.AssetBean
import com.elmevex.royalq.module.AccountBean
import com.elmevex.royalq.module.ActivateBean
import com.elmevex.royalq.module.AddAddressRequest
import com.elmevex.royalq.module.AddressBean
import com.elmevex.royalq.module.ArticlePublishRequest
import com.elmevex.royalq.module.CircleArticleBean
import com.elmevex.royalq.module.CircleMemberBean
import com.elmevex.royalq.module.CircleRankBean
import com.elmevex.royalq.module.CircleRankWeek
import com.elmevex.royalq.module.CoinAddressBean
import com.elmevex.royalq.module.CollSymbolsRequest
import com.elmevex.royalq.module.CommentBean
import com.elmevex.royalq.module.CommentMeBean
import com.elmevex.royalq.module.ComplaintRequest
import com.elmevex.royalq.module.ConvertRequest
import com.elmevex.royalq.module.CreateGroupRequest
import com.elmevex.royalq.module.DayIncomeCountBean
import com.elmevex.royalq.module.DayIncomeExchangeBean
import com.elmevex.royalq.module.DelAddressRequest
import com.elmevex.royalq.module.DelCollSymbolsRequest
import com.elmevex.royalq.module.EditAddressRequest
import com.elmevex.royalq.module.ExchangeBalanceBean
import com.elmevex.royalq.module.ExchangeBean
import com.elmevex.royalq.module.ExchangeIPBean
import com.elmevex.royalq.module.FanCountBean
import com.elmevex.royalq.module.GroupBean
import com.elmevex.royalq.module.GroupChatBean
import com.elmevex.royalq.module.GroupCountBean
import com.elmevex.royalq.module.GroupQuaBean
import com.elmevex.royalq.module.HistoryFollowBean
import com.elmevex.royalq.module.InstructorBean
import com.elmevex.royalq.module.InstructorComment
import com.elmevex.royalq.module.InstructorDetail
import com.elmevex.royalq.module.InstructorReward
import com.elmevex.royalq.module.InstructorStudent
import com.elmevex.royalq.module.LikeMeBean
import com.elmevex.royalq.module.NoticeConfigBean
import com.elmevex.royalq.module.OrderBean
import com.elmevex.royalq.module.OrderProfitBean
import com.elmevex.royalq.module.PriceSubscribeBean
import com.elmevex.royalq.module.QuoteBean
import com.elmevex.royalq.module.RankBean
import com.elmevex.royalq.module.RankHotBean
import com.elmevex.royalq.module.RankVolBean
import com.elmevex.royalq.module.RewardRankBean
import com.elmevex.royalq.module.SellRequest
import com.elmevex.royalq.module.SortCollSymbolsRequest
import com.elmevex.royalq.module.StrategyBean
import com.elmevex.royalq.module.SubscribeMsgBean
import com.elmevex.royalq.module.SupportSymbolBean
import com.elmevex.royalq.module.SymbolsBean
import com.elmevex.royalq.module.SyncMemberBean
import com.elmevex.royalq.module.SyncRequest
import com.elmevex.royalq.module.SyncSetBean
import com.elmevex.royalq.module.SyncSetRequest
import com.elmevex.royalq.module.TeamIncomeCountBean
import com.elmevex.royalq.module.TradeSetBatchRequest
import com.elmevex.royalq.module.TradeSetBean
import com.elmevex.royalq.module.TradeSetRequest
import com.elmevex.royalq.module.TransferBean

import io.dcloud.baselib.net.request.bean.BaseListResponse
import io.dcloud.baselib.net.request.bean.BaseResponse
import io.dcloud.component.common.utils.APIBean
import io.dcloud.mvp.module.AnnounceDetailBean
import io.dcloud.mvp.module.AnnounceTitleBean
import io.reactivex.Observable

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.HTTP
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Query

/**
 * Retrofit builds the implementation at run time from these annotations. A path with a leading
 * slash resolves against the root of the base URL's host, while a full URL replaces the base URL
 * for that one call.
 */
interface ApiService {
    /***********************************用户相关****************************************/
    @POST("/fapi/v2/user")
    fun bindApi(@Body request: JsonObject): Observable<JsonObject>

    /**
     * Uses the same path as getApi and differs only by HTTP method, while bindApi posts to the v2
     * path, so the version segment is all that separates the two POST calls.
     */
    @POST("/fapi/v1/user")
    fun deleteApi(@Body request: JsonObject): Observable<JsonObject>

    /**
     * Both filters default to null and are then omitted, so getApi() with no arguments sends
     * neither an exchange nor a userId. The result is a mutable list that the caller may edit in
     * place.
     */
    @GET("/fapi/v1/user")
    fun getApi(@Query("exchange")exchange: String?=null,
               @Query("userId")userId: String?=null): Observable<BaseResponse<MutableList<APIBean>>>

    /**
     * This GET and the activate POST share one path, and the method alone chooses between reading
     * and changing.
     */
    @GET("/fapi/v1/user/activate")
    fun getActivate(): Observable<BaseResponse<ActivateBean>>

    /**
     * Both type and leader are non-null, so they are always sent, and the answer is raw JSON with
     * no typed wrapper.
     */
    @GET("/fapi/v1/activity")
    fun activity(@Query("type") type: String, @Query("leader")leader: String): Observable<JsonObject>

    /**
     * Without a leading slash, this path is resolved against the base URL's own path rather than
     * the host root, so it lands beside the other /fapi calls only when the base URL has no path
     * part.
     */
    @POST("fapi/v1/user/autoRenew")
    fun autoRenew(@Body request: JsonObject): Observable<JsonObject>

    @POST("/fapi/v1/user/activate")
    fun activate(@Body request: JsonObject): Observable<JsonObject>

    /**
     * Deleting the account is a POST to the user/logout path, carrying whatever fields the caller
     * puts into the JSON body.
     */
    @POST("/fapi/v1/user/logout")
    fun delAccount(@Body request: JsonObject): Observable<JsonObject>

    /**
     * Both asset and chain are non-null and always sent, so one call asks for the address of one
     * asset on one chain.
     */
    @GET("/fapi/v1/address")
    fun coinAddress(@Query("asset") asset: String,
                    @Query("chain") chain: String): Observable<BaseResponse<CoinAddressBean>>

    /**
     * The address book spreads over one path family: POST adds, PUT edits, and removal is a POST
     * to the /delete sub-path rather than an HTTP DELETE.
     */
    @POST("/fapi/v1/address_book")
    fun addAddress(@Body request: AddAddressRequest): Observable<JsonObject>

    @PUT("/fapi/v1/address_book")
    fun editAddress(@Body request: EditAddressRequest): Observable<JsonObject>

    @POST("/fapi/v1/address_book/delete")
    fun delAddress(@Body request: DelAddressRequest): Observable<JsonObject>

    /**
     * Sends no filters, so the whole address book comes back in one BaseListResponse.
     */
    @GET("/fapi/v1/address_book")
    fun getAddressList(): Observable<BaseListResponse<List<AddressBean>>>

    /**
     * The max-age of 60 lets a cached answer up to a minute old be used where a client cache is
     * configured, so a limit just changed through warnLimit may not show until that entry expires.
     */
    @GET("/fapi/v1/user/warnLimit")
    @Headers("Cache-Control: public, max-age=60")
    fun getWarnLimit(): Observable<BaseResponse<String>>

    /**
     * Writes the value that getWarnLimit reads, using the same path with POST instead of GET.
     */
    @POST("/fapi/v1/user/warnLimit")
    fun warnLimit(@Body request:JsonObject): Observable<JsonObject>

    /***********************************用户相关****************************************/


    /***********************************资金相关****************************************/


    @GET("/fapi/v1/transfer_dw")
    fun transfer_dw(@Query("offset") offset: Int? = null,
                    @Query("limit") limit: Int? = null,
                    @Query("userId") userId: String?,
                    @Query("type") type: String? = null,
                    @Query("status") status: String? = null,
                    @Query("kind") kind: String? = null,
                    @Query("exchange") exchange: String? = null,
                    @Query("min") min: String? = null,
                    @Query("max") max: String? = null,
                    @Query("asset") asset: String? = null,
            ): Observable<BaseListResponse<List<TransferBean>>>

    /**
     * The parameters are the same as transfer_dw, but the path is /fapi/v1/transfer. Every query,
     * userId too, is left out when null.
     */
    @GET("/fapi/v1/transfer")
    fun transfer(@Query("offset") offset: Int? = null,
                    @Query("limit") limit: Int? = null,
                    @Query("userId") userId: String?,
                    @Query("type") type: String? = null,
                    @Query("status") status: String? = null,
                    @Query("kind") kind: String? = null,
                    @Query("exchange") exchange: String? = null,
                    @Query("min") min: String? = null,
                    @Query("max") max: String? = null,
                    @Query("asset") asset: String? = null,
    ): Observable<BaseListResponse<List<TransferBean>>>



    /**
     * The screens pass the signed-in user's id. When asset is null, the asset filter is not sent.
     */
    @GET("/fapi/v1/account")
    fun account(@Query("userId") userId: String?,
                @Query("asset") asset: String? = null): Observable<BaseResponse<MutableList<AccountBean>>>

    /**
     * Sends no parameters, and the asset list may be served from cache for up to 60 seconds.
     */
    @GET("/fapi/v1/assets")
    @Headers("Cache-Control: public, max-age=60")
    fun assets(): Observable<BaseListResponse<List<AssetBean>>>

    @POST("/fapi/v1/withdraw3")
    fun withdraw(@Body request: JsonObject): Observable<JsonObject>

    /**
     * Takes a typed ConvertRequest, so the body's field names come from that class's serialization
     * rather than from the caller.
     */
    @POST("/fapi/v1/asset/dust")
    fun convertAssets(@Body request: ConvertRequest): Observable<JsonObject>

    /***********************************资金相关****************************************/


    /***********************************交易相关****************************************/

    @GET("/fapi/v1/order")
    @Headers("Cache-Control: public, max-age=5")
    fun orders(@Query("exchange")exchange: String?,
               @Query("symbol")symbol: String?,
               @Query("side")side: String?,
               @Query("status")status: String,
               @Query("profitStatus")profitStatus: String?,
               @Query("limit")limit: Int? = null,
               @Query("offset")offset: Int? = null,
               @Query("date")date: String? = null,
               @Query("profit")profit: String? = null,
               @Query("executed")executed: String?=null): Observable<BaseListResponse<List<OrderBean>>>

    /**
     * All three filters are optional. For example, orderProfit(limit = 20, offset = 40) sends only
     * limit=20&offset=40 and no date.
     */
    @GET("/fapi/v1/order/profit")
    @Headers("Cache-Control: public, max-age=60")
    fun orderProfit(@Query("limit")limit: Int? = null,
                    @Query("offset")offset: Int? = null,
                    @Query("date")date: String? = null): Observable<BaseListResponse<List<OrderProfitBean>>>

    /**
     * exchange is always sent and symbol only when non-null. The data stays a JsonObject inside
     * BaseResponse, for the caller to read field by field.
     */
    @GET("/fapi/v1/trade/status")
    fun tradeStatus(@Query("exchange") exchange: String,
                    @Query("symbol") symbol: String?): Observable<BaseResponse<JsonObject>>

    /**
     * The single-item trade calls take a JsonObject, while their /batch counterparts below take a
     * JsonArray, so a batch request goes out as a JSON list rather than an object.
     */
    @POST("/fapi/v1/trade/start")
    fun tradeStart(@Body request: JsonObject): Observable<JsonObject>

    @POST("/fapi/v1/trade/start/batch")
    fun tradeStartBatch(@Body request: JsonArray): Observable<JsonObject>

    /**
     * Mirrors tradeStart: this call sends one object, and tradeStopBatch sends an array.
     */
    @POST("/fapi/v1/trade/stop")
    fun tradeStop(@Body request: JsonObject): Observable<JsonObject>

    @POST("/fapi/v1/trade/stop/batch")
    fun tradeStopBatch(@Body request: JsonArray): Observable<JsonObject>

    /**
     * exchange is required. symbol is sent only when given, and userId defaults to null, so it is
     * left out unless the caller supplies one.
     */
    @GET("/fapi/v1/trade/set")
    fun getTradeSet(@Query("exchange")exchange: String,
                    @Query("symbol")symbol: String?,
                    @Query("userId")userId: String?=null): Observable<BaseResponse<List<TradeSetBean>>>

    /**
     * Uses the same path as getTradeSet, but as a POST with a typed TradeSetRequest body.
     */
    @POST("/fapi/v1/trade/set")
    fun tradeSet(@Body request: TradeSetRequest): Observable<JsonObject>

    /**
     * Unlike the array-bodied batch calls, this one takes a JsonObject body, so the caller shapes
     * the whole batch inside a single object.
     */
    @POST("/fapi/v1/trade/changeLoop/batch")
    fun setLoopBatch(@Body request: JsonObject): Observable<JsonObject>

    @POST("/fapi/v1/trade/changeFirstPrice/batch")
    fun changeFirstPriceBatch(@Body request: JsonArray): Observable<JsonObject>

    /**
     * The batch settings body is a typed TradeSetBatchRequest instead of raw JSON.
     */
    @POST("/fapi/v1/trade/set/batch")
    fun tradeSetBatch(@Body request: TradeSetBatchRequest): Observable<JsonObject>

    /**
     * Both filters default to null and are then omitted, and the answer is a single StrategyBean,
     * not a list.
     */
    @GET("/fapi/v1/trade/stgyStatus")
    fun stgyStatus(@Query("exchange") exchange: String? = null,
                   @Query("symbol") symbol: String? = null): Observable<BaseResponse<StrategyBean>>

    /**
     * Named cover, but posts to /fapi/v1/order/buy, while coverStatus and mCover below use trade
     * paths.
     */
    @POST("/fapi/v1/order/buy")
    fun cover(@Body request: JsonObject): Observable<JsonObject>

    @POST("/fapi/v1/trade/coverStatus")
    fun coverStatus(@Body request: JsonObject): Observable<JsonObject>

    /**
     * Batch form of coverStatus, with a JsonObject body rather than an array.
     */
    @POST("/fapi/v1/trade/coverStatus/batch")
    fun coverStatusBatch(@Body request: JsonObject): Observable<JsonObject>

    @POST("/fapi/v1/trade/mProfit")
    fun mProfit(@Body request: JsonObject): Observable<JsonObject>

    /**
     * Batch form of mProfit under a different name, with a JsonArray body.
     */
    @POST("/fapi/v1/trade/mProfit/batch")
    fun profitBatch(@Body request: JsonArray): Observable<JsonObject>

    @POST("/fapi/v1/trade/mCover")
    fun mCover(@Body request: JsonObject): Observable<JsonObject>

    /**
     * exchange, asset and mode are all non-null and always sent, so every call names all three.
     */
    @GET("/fapi/v1/trade/balance/free")
    fun exchangeBalance(@Query("exchange")exchange: String,
                        @Query("asset")asset: String,
                        @Query("mode") mode: String): Observable<BaseResponse<ExchangeBalanceBean>>

    /**
     * Both parameters are required, and the answer is a mutable list of HistoryFollowBean.
     */
    @GET("/fapi/v1/fee")
    fun fee(@Query("exchange") exchange: String,
            @Query("fan") fan: String): Observable<BaseResponse<MutableList<HistoryFollowBean>>>

    /**
     * Templates may be served from cache for up to an hour where a client cache is configured. A
     * template saved through tradeTempSet or removed through delTradeTempSet can therefore take
     * that long to show up in, or drop out of, this list.
     */
    @GET("/fapi/v1/trade/temp/set")
    @Headers("Cache-Control: public, max-age=3600")
    fun getTradeTempSet(): Observable<BaseResponse<List<TradeSetBean>>>

    /**
     * The system templates come from a sub-path, and this request carries no cache header.
     */
    @GET("/fapi/v1/trade/temp/set/system")
    fun getSystemTradeTempSet(): Observable<BaseResponse<List<TradeSetBean>>>

    /**
     * Saves a template with the same TradeSetRequest type that tradeSet uses.
     */
    @POST("/fapi/v1/trade/temp/set")
    fun tradeTempSet(@Body request: TradeSetRequest): Observable<JsonObject>

    @HTTP(method = "DELETE", path = "/fapi/v1/trade/temp/set", hasBody = true)
    fun delTradeTempSet(@Body request: JsonObject): Observable<JsonObject>

    @POST("/fapi/v1/order/sellAll")
    fun sellAll(@Body request: JsonObject): Observable<JsonObject>

    @POST("/fapi/v1/order/sellAll/batch")
    fun sellAllBatch(@Body request: JsonArray): Observable<JsonObject>

    /**
     * Posts a typed SellRequest to the dust-sell path, alongside convertAssets, which posts a
     * ConvertRequest to the asset dust path.
     */
    @POST("/fapi/v1/order/sell/dust")
    fun sellAssets(@Body request: SellRequest): Observable<JsonObject>

    @POST("/fapi/v1/trade/departLimit")
    fun departLimit(@Body request: JsonObject): Observable<JsonObject>

    /**
     * Every filter is optional, and the v2 log comes back as a raw JsonObject, so the paging and
     * entry fields must be read by hand.
     */
    @GET("/fapi/v1/log/v2")
    fun tradeLogV2(@Query("exchange") exchange: String? = null,
                   @Query("limit") limit: Int? = null,
                   @Query("offset") offset: Int? = null,
                   @Query("symbol") symbol: String? = null): Observable<JsonObject>

    /***********************************交易相关****************************************/


    /***********************************带单相关****************************************/
    @GET("/fapi/v1/symbols")
    fun symbols(@Query("exchange") exchange: String? = null,
                @Query("symbol") symbol: String? = null,
                @Query("type") type: String? = null,
                @Query("noTactics") noTactics: Boolean? = null,
                @Query("quote") quote: String? = null,
                @Query("setStatus") setStatus: String? = null): Observable<BaseListResponse<List<SymbolsBean>>>

    /**
     * exchange is optional. When it is null, the request has no query at all and may be answered
     * from cache for up to 60 seconds.
     */
    @GET("/fapi/v1/symbols/quotes")
    @Headers("Cache-Control: public, max-age=60")
    fun quotes(@Query("exchange") exchange: String? = null,
               ): Observable<BaseListResponse<List<QuoteBean>>>

    /**
     * userId has no default, so callers must pass it even when it is null, while exchange is left
     * out unless given.
     */
    @GET("/fapi/v1/sync/set")
    fun getSyncSet(@Query("userId") userId: String?,
                   @Query("exchange") exchange: String? = null): Observable<BaseListResponse<List<SyncSetBean>>>

    /**
     * Two overloads post to the same path. Kotlin picks this one for a SyncRequest and the next
     * one for a SyncSetRequest, and the body is serialized from whichever type was passed.
     */
    @POST("/fapi/v1/sync/set")
    fun syncSet(@Body request: SyncRequest): Observable<JsonObject>

    @POST("/fapi/v1/sync/set")
    fun syncSet(@Body request: SyncSetRequest): Observable<JsonObject>

    /**
     * offset, limit and exchange are always sent, and star is dropped when null. For example,
     * fanList(0, 20, null, ex) sends offset=0&limit=20 and the exchange, with no star.
     */
    @GET("/fapi/v1/sync/fan")
    fun fanList(@Query("offset") offset: Int,
                @Query("limit") limit: Int,
                @Query("star") star: String?,
                @Query("exchange") exchange: String): Observable<BaseListResponse<List<SyncMemberBean>>>

    /**
     * star is sent only when it is non-null, and the counts come back in one FanCountBean.
     */
    @GET("/fapi/v1/sync/fan_count")
    fun fanCount(@Query("star") star: String?): Observable<BaseResponse<FanCountBean>>

    /**
     * Uses the /oapi prefix rather than /fapi, takes no parameters, and may be cached for 60
     * seconds, with the rate data arriving as raw JSON.
     */
    @GET("/oapi/v1/currency/rate")
    @Headers("Cache-Control: public, max-age=60")
    fun getCurrencyRate(): Observable<JsonObject>
    /***********************************带单相关****************************************/

    /***********************************交易所接口****************************************/
    @GET("/fapi/v1/exchange")
    @Headers("Cache-Control: public, max-age=3600")
    fun getExchangeList(): Observable<BaseListResponse<List<ExchangeBean>>>


    /**
     * ipGroup goes out as the royalq-group request header, not as a query, and exchange as a
     * query. Both are non-null, so every call carries both.
     */
    @GET("/fapi/v1/user/proxyip")
    fun proxyIp(@Header("royalq-group") ipGroup: String,@Query("exchange")exchange: String): Observable<BaseResponse<List<ExchangeIPBean>>>
    /***********************************交易所接口****************************************/


    /***********************************圈子接口****************************************/
    @GET("/fapi/v1/group")
    @Headers("Cache-Control: public, max-age=5")
    fun groupList(
        @Query("offset") offset: Int,
        @Query("limit") limit: Int,
        @Query("joined") joined: String? = null,
        @Query("memShow") memShow: Boolean? = null,
        @Query("newArticleCount") newArticleCount: Boolean? = null,
        @Query("search") search: String? = null,
        @Query("uid") uid: String? = null,
        @Query("lang") lang: String? = null,
        @Query("sort") sort: Int? = null,
        @Query("gid") gid: String? = null
    ): Observable<BaseListResponse<List<GroupBean>>>

    /**
     * This overload shares its name with the group list above. A call with only offset and limit,
     * or with search added, resolves here because Kotlin prefers the candidate that leaves fewer
     * default parameters unused: groupList(0, 20) leaves one unused here and eight there. Reaching
     * the other overload takes a named argument such as joined.
     */
    @GET("/fapi/v1/chat/group")
    @Headers("Cache-Control: public, max-age=60")
    fun groupList(
        @Query("offset") offset: Int,
        @Query("limit") limit: Int,
        @Query("search") search: String? = null,
    ): Observable<BaseListResponse<List<GroupChatBean>>>

    /**
     * Shares the /fapi/v1/group path and its 5-second cache age with the first groupList. gid
     * narrows the result, which is still a list even when only one group is wanted.
     */
    @GET("/fapi/v1/group")
    @Headers("Cache-Control: public, max-age=5")
    fun groupDetail(
        @Query("offset") offset: Int,
        @Query("limit") limit: Int,
        @Query("gid") gid: String? = null,
        @Query("memShow") memShow: Boolean? = null,
    ): Observable<BaseListResponse<List<GroupBean>>>

    /**
     * Joining and quitting are separate POST paths, and each takes its details as a raw JSON body.
     */
    @POST("/fapi/v1/group/join")
    fun joinGroup(
        @Body request: JsonObject
    ): Observable<JsonObject>

    @POST("/fapi/v1/group/quit")
    fun quitGroup(
        @Body request: JsonObject
    ): Observable<JsonObject>

    /**
     * The result of creating a group comes back as a BaseResponse that holds a String.
     */
    @POST("/fapi/v1/group")
    fun createGroup(
        @Body request: CreateGroupRequest
    ): Observable<BaseResponse<String>>

    /**
     * gid is nullable and is left out when null.
     */
    @GET("/fapi/v1/group/count")
    fun groupCount(@Query("gid") gid: String?): Observable<BaseResponse<GroupCountBean>>

    @GET("/fapi/v1/group/qualification")
    @Headers("Cache-Control: public, max-age=60")
    fun groupQua(): Observable<BaseResponse<GroupQuaBean>>

    /**
     * gid is required, while role (the member status, sent as status) and userId are optional
     * filters.
     */
    @GET("/fapi/v1/group/mem")
    fun groupMember(
        @Query("offset") offset: Int,
        @Query("limit") limit: Int,
        @Query("gid") gid: String?,
        @Query("status") role: String? = null,
        @Query("userId") userId: String? = null,
    ): Observable<BaseListResponse<List<CircleMemberBean>>>

    /**
     * Shares its path with groupMember: POST changes a member's status, while GET lists members.
     */
    @POST("/fapi/v1/group/mem")
    fun groupMemberStatus(
        @Body request: JsonObject
    ): Observable<JsonObject>

    @POST("/fapi/v1/group/complaint")
    fun complaint(@Body request: ComplaintRequest): Observable<JsonObject>

    @POST("/fapi/v1/group/content/like")
    fun contentLike(
        @Body request: JsonObject
    ): Observable<JsonObject>

    /**
     * gid and highlight are optional and dropped when null, and highlight is an Int sent as its
     * decimal text.
     */
    @GET("/fapi/v1/group/article")
    fun articleList(
        @Query("offset") offset: Int,
        @Query("limit") limit: Int,
        @Query("gid") gid: String? = null,
        @Query("highlight") highlight: Int? = null,
    ): Observable<BaseListResponse<List<CircleArticleBean>>>

    /**
     * Publishing posts a typed ArticlePublishRequest to the same path that articleList reads.
     */
    @POST("/fapi/v1/group/article")
    fun articlePublish(@Body request: ArticlePublishRequest): Observable<JsonObject>

    /**
     * The Kotlin parameter is named gid, but it goes out as the id query. For example,
     * articleDetail("42") requests article/detail?id=42.
     */
    @GET("/fapi/v1/group/article/detail")
    fun articleDetail(
        @Query("id") gid: String?,
    ): Observable<BaseResponse<CircleArticleBean>>

    /**
     * sort is optional. childrenComment uses the same path and adds cid, so the presence of cid is
     * the only thing that separates the two requests.
     */
    @GET("/fapi/v1/group/article/comment")
    fun articleComment(
        @Query("offset") offset: Int,
        @Query("limit") limit: Int,
        @Query("aid") aid: String?,
        @Query("sort") sort: String? = null,
    ): Observable<BaseListResponse<List<CommentBean>>>

    /**
     * Results are typed as CommentBean.Children. aid and cid are each dropped when null, so a null
     * cid makes this the same request as articleComment without sort.
     */
    @GET("/fapi/v1/group/article/comment")
    fun childrenComment(
        @Query("offset") offset: Int,
        @Query("limit") limit: Int,
        @Query("aid") aid: String?,
        @Query("cid") cid: String?,
    ): Observable<BaseListResponse<List<CommentBean.Children>>>

    @POST("/fapi/v1/group/article/comment")
    fun addComment(@Body request: JsonObject): Observable<JsonObject>

    @HTTP(method = "DELETE", path = "/fapi/v1/group/article/comment", hasBody = true)
    fun delComment(@Body request: JsonObject): Observable<JsonObject>

    @HTTP(method = "DELETE", path = "/fapi/v1/group/article", hasBody = true)
    fun articleDel(@Body request: JsonObject): Observable<JsonObject>

    @POST("/fapi/v1/group/article/highlight")
    fun highlight(@Body request: JsonObject): Observable<JsonObject>

    /**
     * The total rank is wrapped in BaseResponse, while the month and week ranks use
     * BaseListResponse, so callers unwrap them differently even though all three take only type.
     */
    @GET("/fapi/v1/group/star/rank")
    @Headers("Cache-Control: public, max-age=60")
    fun circleRankTotal(@Query("type") type: String): Observable<BaseResponse<List<CircleRankBean>>>


    /**
     * The monthly and weekly ranks both yield CircleRankWeek items, from parallel paths.
     */
    @GET("/fapi/v1/group/star/rank/month")
    @Headers("Cache-Control: public, max-age=60")
    fun circleRankMonth(@Query("type") type: String): Observable<BaseListResponse<List<CircleRankWeek>>>


    @GET("/fapi/v1/group/star/rank/week")
    @Headers("Cache-Control: public, max-age=60")
    fun circleRankWeek(@Query("type") type: String): Observable<BaseListResponse<List<CircleRankWeek>>>

    /**
     * Only paging is sent, and both offset and limit are required.
     */
    @GET("/fapi/v1/group/article/comment_me")
    fun commentMeList(
        @Query("offset") offset: Int,
        @Query("limit") limit: Int,
    ): Observable<BaseListResponse<List<CommentMeBean>>>

    @GET("/fapi/v1/group/content/like_me")
    fun likeMeList(
        @Query("offset") offset: Int,
        @Query("limit") limit: Int,
    ): Observable<BaseListResponse<List<LikeMeBean>>>
    /***********************************圈子接口****************************************/


    /***********************************排行接口****************************************/
    //日带单收益
    @GET("/fapi/v1/trade/count/day")
    @Headers("Cache-Control: public, max-age=60")
    fun countDay(
        @Query("limit") limit: Int? = null,
        @Query("offset") offset: Int? = null,
        @Query("exchange") exchange: String? = null,
    ): Observable<BaseResponse<DayIncomeCountBean>>

    //响应式交易量排行
    @GET("/fapi/v1/trade/24hAmount")
    @Headers("Cache-Control: public, max-age=60")
    fun tradeAmount(
        @Query("exchange") exchange: String,
        @Query("quote") quote: String? = null,
    ): Observable<BaseListResponse<List<RankVolBean>>>

    //响应式交易次数排行
    @GET("/fapi/v1/trade/num/count")
    @Headers("Cache-Control: public, max-age=60")
    fun tradeCount(
        @Query("exchange") exchange: String,
        @Query("quote") quote: String? = null,
    ): Observable<BaseListResponse<List<RankHotBean>>>

    //带单收益押金
    @GET("/fapi/v1/trade/reward")
    fun getTradeRewardPool(
        @Query("year") year: String,
        @Query("month") month: String,
    ): Observable<BaseResponse<JsonObject>>

    //佣金收益押金
    @GET("/fapi/v1/transfer/rank_reward_pool")
    fun getRankRewardPool(
    ): Observable<BaseResponse<JsonObject>>

    //订单收益排行
    @GET("/fapi/v1/transfer/order_profit_rank")
    @Headers("Cache-Control: public, max-age=60")
    fun orderProfitRank(): Observable<BaseListResponse<List<RankBean>>>

    //跟随收益排行
    @GET("/fapi/v1/transfer/sync_profit_rank")
    @Headers("Cache-Control: public, max-age=60")
    fun syncProfitRank(): Observable<BaseListResponse<List<RankBean>>>

    //跟随奖励净额排行
    @GET("/fapi/v1/transfer/sync_reward_amount_last_month")
    @Headers("Cache-Control: public, max-age=60")
    fun syncRewardAmountRankLastMonth(): Observable<BaseListResponse<List<RewardRankBean>>>

    //订单奖励净额排行
    @GET("/fapi/v1/transfer/profit_reward_amount_last_month")
    @Headers("Cache-Control: public, max-age=60")
    fun profitRewardAmountLastMonth(): Observable<BaseListResponse<List<RewardRankBean>>>

    //日转化率
    @GET("/fapi/v1/trade/count/exchange_day")
    @Headers("Cache-Control: public, max-age=60")
    fun countExchangeDay(
        @Query("limit") limit: Int? = null,
    ): Observable<BaseResponse<DayIncomeExchangeBean>>

    //日团队收益
    @GET("/fapi/v1/transfer/count")
    @Headers("Cache-Control: public, max-age=60")
    fun teamDay(
        @Query("type") type: String? = null,
        @Query("tag") tag: String? = null,
        @Query("limit") limit: Int? = null,
        @Query("offset") offset: Int? = null,
    ): Observable<BaseResponse<TeamIncomeCountBean>>
    /***********************************排行接口****************************************/

    /***********************************价格相关****************************************/
    @POST("/papi/v1/price/global_conf")
    fun priceNoticeConfig(@Body request: JsonObject): Observable<BaseResponse<NoticeConfigBean>>

    /**
     * This GET and the POST above share the global_conf path and the NoticeConfigBean type, so a
     * saved config and a read config have one shape.
     */
    @GET("/papi/v1/price/global_conf")
    fun getPriceNoticeConfig(): Observable<BaseResponse<NoticeConfigBean>>

    /**
     * Subscribing returns the created PriceSubscribeBean inside BaseResponse.
     */
    @POST("/papi/v1/price/subscribe")
    fun priceSubscribe(@Body request: JsonObject): Observable<BaseResponse<PriceSubscribeBean>>

    /**
     * All three filters are optional, and with none given the request carries no query.
     */
    @GET("/papi/v1/price/subscribe")
    fun getPriceSubscribe(
        @Query("exchange") exchange: String? = null,
        @Query("symbol") symbol: String? = null,
        @Query("type") type: String? = null,
    ): Observable<BaseListResponse<List<PriceSubscribeBean>>>

    @HTTP(method = "DELETE", path = "/papi/v1/price/subscribe", hasBody = true)
    fun delPriceSubscribe(@Body request: JsonObject): Observable<JsonObject>

    /**
     * Removal uses a typed DelCollSymbolsRequest, while adding uses CollSymbolsRequest and
     * reordering uses SortCollSymbolsRequest on the /sort sub-path.
     */
    @HTTP(method = "DELETE", path = "/papi/v1/price/symbols/coll", hasBody = true)
    fun delCollSymbols(@Body request: DelCollSymbolsRequest): Observable<JsonObject>

    /**
     * isColl is an Int and goes out as its decimal text when it is non-null.
     */
    @GET("/papi/v1/price/symbols/support")
    fun getSupportSymbols(
        @Query("exchange") exchange: String? = null,
        @Query("isColl") isColl: Int? = null,
    ): Observable<BaseListResponse<List<SupportSymbolBean>>>

    @POST("/papi/v1/price/symbols/coll")
    fun collSymbols(@Body request: CollSymbolsRequest): Observable<JsonObject>

    @POST("/papi/v1/price/symbols/coll/sort")
    fun sortCollSymbols(@Body request: SortCollSymbolsRequest): Observable<JsonObject>

    /**
     * Unlike most list calls here, paging is optional, and the list arrives in BaseResponse rather
     * than BaseListResponse.
     */
    @GET("/papi/v1/price/subscribe/tigMsg")
    fun getSubscribeMsgList(
        @Query("offset") offset: Int? = null,
        @Query("limit") limit: Int? = null,
    ): Observable<BaseResponse<List<SubscribeMsgBean>>>

    /**
     * The token is posted in a JSON body, and deleteFCMToken removes it with a DELETE on the same
     * path.
     */
    @POST("/papi/v1/price/fcmToken")
    fun setFCMToken(@Body request: JsonObject): Observable<JsonObject>

    @HTTP(method = "DELETE", path = "/papi/v1/price/fcmToken", hasBody = true)
    fun deleteFCMToken(@Body request: JsonObject): Observable<JsonObject>

    /***********************************价格相关****************************************/

    /***********************************导师相关****************************************/
    @GET("/fapi/v1/instructor")
    @Headers("Cache-Control: public, max-age=5")
    fun instructorList(
        @Query("offset") offset: Int,
        @Query("limit") limit: Int,
        @Query("lang") lang: String? = null,
        @Query("search") search: String? = null,
        @Query("userId") userId: String? = null,
        @Query("orderBy") orderBy: String? = null,
    ): Observable<BaseListResponse<List<InstructorBean>>>

    /**
     * userId names the instructor. Details may be cached for up to 5 seconds.
     */
    @GET("/fapi/v1/instructor/detail")
    @Headers("Cache-Control: public, max-age=5")
    fun instructorDetail(
        @Query("userId") userId: String?,
    ): Observable<BaseResponse<InstructorDetail>>

    /**
     * No user id is sent, only offset and limit, and the list may be cached for 5 seconds.
     */
    @GET("/fapi/v1/instructor/student")
    @Headers("Cache-Control: public, max-age=5")
    fun studentList(
        @Query("offset") offset: Int,
        @Query("limit") limit: Int,
    ): Observable<BaseListResponse<List<InstructorStudent>>>

    /**
     * Takes no parameters, so Retrofit sends this POST with an empty body.
     */
    @POST("/fapi/v1/instructor/student_out")
    fun studentQuit(): Observable<JsonObject>

    /**
     * userId has no default and must be passed, though it may be null, while star and cmtUserId
     * are optional filters.
     */
    @GET("/fapi/v1/instructor/comment")
    @Headers("Cache-Control: public, max-age=5")
    fun instructorCommentList(
        @Query("offset") offset: Int,
        @Query("limit") limit: Int,
        @Query("userId") userId: String?,
        @Query("star") star: String? = null,
        @Query("cmtUserId") cmtUserId: String? = null,
    ): Observable<BaseListResponse<List<InstructorComment>>>

    /**
     * Posting a comment and reporting one use separate paths, comment and comment_review.
     */
    @POST("/fapi/v1/instructor/comment")
    fun commentInstructor(@Body request: JsonObject): Observable<JsonObject>

    @POST("/fapi/v1/instructor/comment_review")
    fun commentReport(@Body request: JsonObject): Observable<JsonObject>

    @POST("/fapi/v1/instructor/student_apply")
    fun studentJoinApply(@Body request: JsonObject): Observable<JsonObject>

    @POST("/fapi/v1/instructor")
    fun instructorApply(@Body request: JsonObject): Observable<JsonObject>

    /**
     * Reward data arrives as a single InstructorReward object rather than a list, even though
     * offset and limit are sent. isTotalAmount is an optional Int.
     */
    @GET("/fapi/v1/instructor/reward_list")
    @Headers("Cache-Control: public, max-age=5")
    fun instructorRewardList(
        @Query("offset") offset: Int,
        @Query("limit") limit: Int,
        @Query("isTotalAmount") isTotalAmount: Int? = null,
    ): Observable<BaseResponse<InstructorReward>>
    /***********************************导师相关****************************************/

    @GET("https://terms.docs-host.example/api/doc/getdocsmenu")
    @Headers("Cache-Control: public, max-age=3600")
    fun getdocsmenu(
        @Query("hosthead") hosthead: String,
        @Query("menuid") menuid: Int,
        @Query("lang") lang: String? = null,
        @Query("level") level: Int? = null,
    ): Observable<AnnounceTitleBean>

    /**
     * A full URL replaces the base URL for this call. hosthead and menuid are required, lang is
     * optional, and the body is parsed straight into AnnounceDetailBean with no BaseResponse
     * wrapper.
     */
    @GET("https://terms.docs-host.example/api/doc/getdocsdetails")
    @Headers("Cache-Control: public, max-age=3600")
    fun getdocsdetails(
        @Query("hosthead") hosthead: String,
        @Query("menuid") menuid: Int,
        @Query("lang") lang: String? = null,
    ): Observable<AnnounceDetailBean>

    /***********************************通用****************************************/
    @GET("/fapi/v1/config")
    @Headers("Cache-Control: public, max-age=60")
    fun sysConfig(@Query("name") name: String): Observable<JsonObject>
    /***********************************通用****************************************/
}
