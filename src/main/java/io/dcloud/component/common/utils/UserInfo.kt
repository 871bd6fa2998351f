/*
 * Keeps the signed-in user's profile, login token, invite code and per-exchange API keys in one
 * process-wide object backed by SPUtils key-value storage. getInstance creates it lazily, and the
 * init block rebuilds the user from the "sp_user" JSON. Only if a user is found does it then load
 * the token, the invite code and each exchange's key from the store opened with that user's id.
 * Most setters write both the field and the store, so a later rebuild reads the same values back.
 * It also picks the UI language from a saved setting or the device locale, and sorts IM account
 * names by a shared prefix.
 */
package io.dcloud.component.common.utils

import com.google.gson.Gson
import io.dcloud.baselib.util.SPUtils
import java.util.Calendar
import java.util.Date
import java.util.Locale

class UserInfo private constructor() {
    var account = SPUtils.getInstance().getString("sp_account")

    var userBean: UserBean? = null

    /**
     * The userBean property already produces a JVM getter named getUserBean, so this function
     * needs its own JVM name to avoid a signature clash.
     */
    @JvmName("userBeanOf")
    fun getUserBean() = userBean

    var token: String? = null
    var inviteCode: String? = null

    //api key 相关配置
    var bianApi: APIBean? = null
    var huobiApi: APIBean? = null
    var coinbaseApi: APIBean? = null
    var indodaxApi: APIBean? = null
    var krakenApi: APIBean? = null

    var sendSmsCount: Int? = null

    // Java-style accessors, as some screens call them
    @JvmName("accountOf") fun getAccount() = account
    @JvmName("tokenOf") fun getToken() = token
    @JvmName("userBeanTo") fun setUserBean(bean: UserBean?) { userBean = bean }
    @JvmName("huobiApiOf") fun getHuobiApi() = huobiApi
    @JvmName("huobiApiTo") fun setHuobiApi(api: APIBean?) { huobiApi = api }
    @JvmName("coinbaseApiOf") fun getCoinbaseApi() = coinbaseApi
    @JvmName("coinbaseApiTo") fun setCoinbaseApi(api: APIBean?) { coinbaseApi = api }

    init {
        val sp = SPUtils.getInstance()
        val userJson = sp.getString("sp_user")
        // An empty or missing "sp_user" entry leaves userBean null, which skips every per-user
        // load below.
        if (userJson.isNullOrEmpty().not()) {
            userBean = Gson().fromJson(userJson, UserBean::class.java) as UserBean
        }
        // Copied into a local val so the null check smart-casts and the id can be read without
        // repeated `?.`.
        val userBean = userBean
        if (userBean != null) {
            token = sp.getString("sp_token")
            inviteCode = SPUtils.getInstance(userBean.id).getString("sp_invite_code")

            initExchangeApi(BINANCE, userBean.id)
            initExchangeApi(HUOBI, userBean.id)
            initExchangeApi(COINBASE, userBean.id)
            initExchangeApi(INDODAX, userBean.id)
            initExchangeApi(KRAKEN, userBean.id)
        }
    }

    /**
     * Maps an exchange constant to its storage key and loads that exchange's saved APIBean into
     * the matching field. An unknown exchange gives a null key and nothing is read. An empty
     * stored value, which setExchangeApi writes when apiKey is null, leaves the field unchanged.
     */
    private fun initExchangeApi(exchange: String, userId: String?) {
        val key = when (exchange) {
            BINANCE -> "sp_api_binance"
            HUOBI -> "sp_api_huobi"
            COINBASE -> "sp_api_coinbase"
            INDODAX -> "sp_api_indodax"
            KRAKEN -> "sp_api_kraken"
            else -> null
        }
        key?.also {
            val apiJson = SPUtils.getInstance(userId).getString(key)
            if (apiJson.isNullOrEmpty().not()) {
                val apiBean = Gson().fromJson(apiJson, APIBean::class.java) as APIBean
                when (exchange) {
                    BINANCE -> bianApi = apiBean
                    HUOBI -> huobiApi = apiBean
                    COINBASE -> coinbaseApi = apiBean
                    INDODAX -> indodaxApi = apiBean
                    KRAKEN -> krakenApi = apiBean
                }
            }
        }
    }

    /**
     * Clears every in-memory field and drops the singleton, so the next getInstance builds a fresh
     * object from storage. Because "sp_token" is emptied here, that rebuild reads an empty token
     * and isEmptyToken reports true. The saved account name is kept; delAccount also clears it.
     */
    fun logout() {
        userBean = null
        token = null
        inviteCode = null
        bianApi = null
        huobiApi = null
        coinbaseApi = null
        indodaxApi = null
        krakenApi = null
        mInstance = null
        SPUtils.getInstance().put("sp_pin_passcode", "")
        SPUtils.getInstance().put("sp_token", "")
        sendSmsCount = 0
    }

    fun delAccount() {
        logout()
        account = null
        SPUtils.getInstance().put("sp_account", "")
    }

    /**
     * A property named isEmptyToken would get a JVM getter isEmptyToken(), clashing with the
     * function below, hence the renamed getter.
     */
    val isEmptyToken @JvmName("emptyToken") get() = isEmptyToken()

    fun isEmptyToken(): Boolean {
        return token.isNullOrEmpty()
    }

    /**
     * A null or 0 level becomes 1, so a user at level 0 ends at 1 while a user at level 3 stays at
     * 3. The expiry is set one calendar year from now in epoch millis, then the whole bean is
     * saved through updateUserInfo.
     */
    fun updateLocalActivateLevel() {
        userBean?.let { user ->
            var level = user.userLevel
            if (level == null || level == 0) {
                level = 1
            }
            user.userLevel = level
            user.autoRenew = true
            //取1年以后的时间为有效期
            var calendar = Calendar.getInstance()
            calendar.time = Date()
            calendar.add(Calendar.YEAR, +1)
            user.expireAt = calendar.timeInMillis
            updateUserInfo()
        }
    }

    var userInfo: UserBean?
        @JvmName("userInfo") get() = userBean
        @JvmName("userInfo") set(value) = setUserInfo(value)

    /**
     * Saves the bean as JSON (an empty string for null) and takes the login token from the bean
     * itself, so a null bean also clears the stored token. A non-null bean reloads the invite code
     * from that user's store. A null bean clears the invite code and all five exchange fields in
     * memory only, without touching their stored entries.
     */
    fun setUserInfo(userBean: UserBean?) {
        this.userBean = userBean
        val userJson = if (userBean == null) "" else Gson().toJson(userBean)
        SPUtils.getInstance().put("sp_user", userJson)
        setLoginToken(userBean?.token)

        if (userBean != null) {
            inviteCode = SPUtils.getInstance(userBean.id).getString("sp_invite_code")
        } else {
            inviteCode = null
            bianApi = null
            huobiApi = null
            coinbaseApi = null
            indodaxApi = null
            krakenApi = null
        }
    }

    var invite: String?
        @JvmName("invite") get() = inviteCode
        @JvmName("invite") set(value) = setInvite(value)

    /**
     * Null or empty codes are ignored, so this can never blank an existing invite code.
     */
    fun setInvite(code: String?) {
        if (code.isNullOrEmpty()) {
            return
        }
        inviteCode = code
        SPUtils.getInstance(userBean?.id ?: "").put("sp_invite_code", code)
    }


    /**
     * Writes the current in-memory bean back to "sp_user" after in-place edits to its fields.
     */
    fun updateUserInfo() {
        val userJson = if (userBean == null) "" else Gson().toJson(userBean)
        SPUtils.getInstance().put("sp_user", userJson)
    }

    fun setLoginToken(token: String?) {
        this.token = token
        SPUtils.getInstance().put("sp_token", token ?: "")
    }

    var loginAccount: String?
        @JvmName("loginAccount") get() = account
        @JvmName("loginAccount") set(value) = setLoginAccount(value ?: "")

    fun setLoginAccount(account: String) {
        this.account = account
        SPUtils.getInstance().put("sp_account", account)
    }

    /**
     * Entries whose exchange is not one of the five constants are skipped. A later entry for the
     * same exchange overwrites an earlier one. Exchanges missing from the list keep their current
     * keys, and a null list does nothing.
     */
    fun refreshExchangeApi(list: List<APIBean>?) {
        list?.run {
            for (apiBean in this) {
                when (apiBean.exchange) {
                    BINANCE -> setExchangeApi(BINANCE, apiBean)
                    HUOBI -> setExchangeApi(HUOBI, apiBean)
                    COINBASE -> setExchangeApi(COINBASE, apiBean)
                    INDODAX -> setExchangeApi(INDODAX, apiBean)
                    KRAKEN -> setExchangeApi(KRAKEN, apiBean)
                }
            }
        }
    }

    /**
     * The field is set first, then persisted. When apiKey is null the stored value is an empty
     * string, which initExchangeApi treats as nothing saved. For an unknown exchange the key is
     * null, so nothing changes or gets written.
     */
    fun setExchangeApi(exchange: String, apiBean: APIBean?) {
        when (exchange) {
            BINANCE -> bianApi = apiBean
            HUOBI -> huobiApi = apiBean
            COINBASE -> coinbaseApi = apiBean
            INDODAX -> indodaxApi = apiBean
            KRAKEN -> krakenApi = apiBean
        }

        val key = when (exchange) {
            BINANCE -> "sp_api_binance"
            HUOBI -> "sp_api_huobi"
            COINBASE -> "sp_api_coinbase"
            INDODAX -> "sp_api_indodax"
            KRAKEN -> "sp_api_kraken"
            else -> null
        }
        val value = if (apiBean?.apiKey == null) "" else Gson().toJson(apiBean)
        key?.run {
            SPUtils.getInstance(userBean?.id ?: "").put(this, value)
        }
    }

    val isExchangeConnect @JvmName("exchangeConnect") get() = isExchangeConnect()

    /**
     * True as soon as any one of the five exchanges has a non-empty apiKey. It is false only when
     * all five are null or have empty keys.
     */
    fun isExchangeConnect(): Boolean {
        return (bianApi?.apiKey.isNullOrEmpty() &&
                huobiApi?.apiKey.isNullOrEmpty() &&
                coinbaseApi?.apiKey.isNullOrEmpty() &&
                indodaxApi?.apiKey.isNullOrEmpty() &&
                krakenApi?.apiKey.isNullOrEmpty())
                .not()
    }

    val isProOpen @JvmName("proOpen") get() = isProOpen()

    //专业模式是否开启
    fun isProOpen(): Boolean {
        // Both the "hasEvaluation" and "usePro" entries must equal "1". A missing user, props or
        // info map gives false.
        if (userBean?.props?.info?.get("hasEvaluation") == "1") {
            if (userBean?.props?.info?.get("usePro") == "1") {
                return true
            }
        }
        return false
    }

    val userLanguage @JvmName("userLanguage") get() = getUserLanguage()

    fun getUserLanguage(): String {
        val lang = SPUtils.getInstance().getString("sp_app_language")
        // A saved value other than "defaults" wins over the device locale. A saved "zh-TW" is
        // rewritten to "zh-HK" in storage the first time it is read.
        if (lang.isNullOrEmpty().not() && lang != "defaults") { //如果修改设置的语言
            if (lang == "zh-TW") { //修正 zh-TW --> zh-HK
                SPUtils.getInstance().put("sp_app_language", "zh-HK")
                return "zh-HK"
            }
            return lang!! //其他语言直接使用
        }
        //跟随系统
        val userLanLocale = Locale.getDefault()
        // Builds a lowercased "language-country" string. A zh_TW device gives "zh-tw", which is
        // not "zh-cn" but starts with "zh", so the result is "zh-HK". An en_US device gives
        // "en-us", which matches no prefix and falls to "en-US".
        val userLan = "${userLanLocale.language}-${userLanLocale.country}".lowercase()
        return when {
            userLan == "zh-cn" || userLan == "zh_cn" -> "zh-CN"
            userLan.startsWith("zh") -> "zh-HK"
            userLan.startsWith("vi") -> "vi-VN"
            userLan.startsWith("th") -> "th-TH"
            userLan.startsWith("ja") -> "ja-JP"
            userLan.startsWith("ko") -> "ko-KR"
            userLan.startsWith("ru") -> "ru-RU"
            userLan.startsWith("ms") -> "ms-MY"
            // Both "id" and "in-" map to Indonesian, since Java locales can report Indonesian as
            // "in".
            userLan.startsWith("id") || userLan.startsWith("in-") -> "id-ID"
            userLan.startsWith("pt") -> "pt-BR"
            userLan.startsWith("es") -> "es-ES"
            userLan.startsWith("it") -> "it-IT"
            userLan.startsWith("fr") -> "fr-FR"
            userLan.startsWith("ar") -> "ar-AR"
            else -> "en-US" //all the other language, defaults is 'EN'
        }
    }

    /**
     * Turns the code from getUserLanguage into a Locale. Several languages get a language-only
     * Locale with no country, and Indonesian uses the "in" language code.
     */
    fun getUserLanguageLocale(): Locale {
        return when (getUserLanguage()) {
            "zh-CN" -> Locale.SIMPLIFIED_CHINESE
            "zh-HK" -> Locale.TRADITIONAL_CHINESE
            "vi-VN" -> Locale("vi", "VN")
            "th-TH" -> Locale("th", "TH")
            "ja-JP" -> Locale.JAPAN
            "ko-KR" -> Locale("ko", "KR")
            "ru-RU" -> Locale("ru", "RU")
            "ms-MY" -> Locale("ms", "MY")
            "id-ID" -> Locale("in")
            "pt-BR" -> Locale("pt")
            "es-ES" -> Locale("es")
            "it-IT" -> Locale("it")
            "fr-FR" -> Locale("fr")
            "ar-AR" -> Locale("ar")
            else -> Locale.US //all the other language, defaults is 'EN'
        }
    }

    val isChLanguage @JvmName("chLanguage") get() = isChLanguage()

    //是否是中文
    fun isChLanguage(): Boolean {
        val lang = getUserLanguage().lowercase()
        // Matches "zh-CN" and "zh-HK", the only Chinese codes getUserLanguage returns.
        return lang == "zh-cn" || lang.startsWith("zh-")
    }

    //是否是英文
    fun isEnLanguage(): Boolean {
        return getUserLanguage() == "en-US"
    }

    // Any host other than the production one uses the test IM prefix
    fun getImAccountPre(): String {
        return if ("https://api.app.example" != "https://api.app.example") {
            "royaltest"
        } else {
            "royal"
        }
    }

    /**
     * Null or empty input comes back as is, with no prefix added.
     */
    fun getImAccount(account: String?): String? {
        if (account.isNullOrEmpty()) {
            return account
        }
        return "${getImAccountPre()}$account"
    }

    fun isSystemImAccount(account: String?): Boolean {
        if (account.isNullOrEmpty()) {
            return false
        }
        // True when the account equals one of the seven prefixed system names, or when it starts
        // with the prefixed "support" name.
        if (account != getImAccount("support") &&
            account != getImAccount("admin") &&
            account != getImAccount("trade") &&
            account != getImAccount("activity") &&
            account != getImAccount("follow") &&
            account != getImAccount("like") &&
            account != getImAccount("comment") &&
            !isServiceImAccount(account)
        ) {
            return false
        }
        return true
    }

    fun isSystemNoticeImAccount(account: String?): Boolean {
        if (account.isNullOrEmpty()) {
            return false
        }
        if (account != getImAccount("admin") &&
            account != getImAccount("trade") &&
            account != getImAccount("activity") &&
            account != getImAccount("follow")
        ) {
            return false
        }
        return true
    }

    fun isServiceImAccount(account: String?): Boolean {
        if (account.isNullOrEmpty()) {
            return false
        }
        // getImAccount returns non-null here because "support" is not empty.
        return account.startsWith(getImAccount("support")!!)
    }

    companion object {
        /**
         * Holds the singleton. logout resets it to null so the next access builds a new object
         * from storage.
         */
        private var mInstance: UserInfo? = null

        //交易所名字
        const val BINANCE = "binance"
        const val HUOBI = "huobi"
        const val COINBASE = "coinbasepro"
        const val INDODAX = "indodax"
        const val KRAKEN = "kraken"

        val instance @JvmName("instance") get() = getInstance()

        /**
         * Synchronized so two threads calling this at the same time cannot each build their own
         * instance.
         */
        @Synchronized
        fun getInstance(): UserInfo {
            if (mInstance == null) {
                mInstance = UserInfo()
            }
            return mInstance!!
        }
    }
}
