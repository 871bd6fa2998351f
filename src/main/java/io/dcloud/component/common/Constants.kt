/*
 * Holds app-wide compile-time constants: timeouts and resend intervals, server and exchange hosts,
 * web page links, path prefixes, local storage keys, message account ids and two validation
 * patterns. Every entry is a const val. API_HOST and WS_HOST are copied from BuildConfig, so the
 * build variant picks the backend. Other code reads these by name, so changing a value string
 * changes what is sent, stored or matched wherever it is used.
 */
package io.dcloud.component.common

import io.dcloud.component.BuildConfig

object Constants {
    const val DEBUG_MARK = true

    const val IM_USER_LOCAL = "quantapptest"
    const val IM_USER = "quantapp"

    //http请求超时时间
    const val REQUEST_TIME_OUT = 60L//秒
    const val SOCKET_RECONNECT = 5L//秒

    //检验码过期时间
    const val SMS_RESEND_TIME = 60 * 3 //3分钟
    const val EMAIL_RESEND_TIME = 60 * 3 //3分钟

    //第三方api key
    const val BUGLY_APP_ID = "YOUR_BUGLY_APP_ID"

    //线路地址
    const val URL_HOST_LINE = "https://www.quantapp.example"//前端域名(线上环境）
    const val URL_HOST_LINE1 = "https://quantapp.example"//前端域名(线上环境）
    const val API_HOST_LINE = "https://api.quantapp.example"//域名(线上环境）
    const val VIDEO_HOST = "https://www.quantapp.example"//视频域名(线上环境）
    const val WS_HOST_LINE = "wss://api.quantapp.example"//SOCKET域名(线上环境）
    const val URL_LINE_TEST = "https://test.devhost.example"
    const val API_HOST_MEMBER = "https://api.quantapp.example"
    const val URL_MEMBER_LINE_TEST = "https://test.devhost.example"
    const val WS_HOST_LINE_TEST = "ws://test.devhost.example"

    //币安地址
    const val URL_HOST_BINANCE_TEST = "https://testnet.binance.vision"
    const val WS_HOST_BINANCE_TEST = "wss://testnet.binance.vision"
    const val URL_HOST_BINANCE = "https://api.binance.com"
    const val WS_HOST_BINANCE = "wss://stream.binance.com:9443"
    const val URL_HOST_BINANCE_DL = "https://api.yshyqxx.com"
    const val WS_HOST_BINANCE_DL = "wss://stream.yshyqxx.com"

    //火币地址
    const val URL_HOST_HUOBI = "https://api.huobi.pro"
    const val WS_HOST_HUOBI = "wss://api.huobi.pro"

    //Coinbase地址
    const val URL_HOST_COINBASE_TEST = "https://api-public.sandbox.exchange.coinbase.com"
    const val WS_HOST_COINBASE_TEST = "wss://ws-feed-public.sandbox.exchange.coinbase.com"
    const val URL_HOST_COINBASE = "https://api.exchange.coinbase.com"
    const val WS_HOST_COINBASE = "wss://ws-feed.exchange.coinbase.com"

    //Indodax地址
    const val URL_HOST_INDODAX = "https://indodax.com"
    /**
     * Unlike the other socket bases here, this value already carries a path ending in a slash.
     */
    const val WS_HOST_INDODAX = "wss://ws3.indodax.com/ws/"
    //Kraken地址
    const val URL_HOST_KRAKEN = "https://api.kraken.com"
    const val WS_HOST_KRAKEN = "wss://ws.kraken.com"

    //前端运营域名(线上环境）
    const val URL_HOST_IPTEST = "https://tests.quantapp.example"
    const val WEB_HOST_SSR = "https://ssr.quantapp.example"
    const val WEB_HOST_EXPLAIN = "https://news.quantapp.example/#"
    /**
     * The LAN entries use plain http and ws with an explicit port. PRODUCTION_TEST and LOCAL_TEST
     * differ only in host, and the member variants below use a different port.
     */
    const val URL_PRODUCTION_TEST = "http://192.168.31.209:9801"
    const val WS_HOST_PRODUCTION_TEST = "ws://192.168.31.209:9801"

    const val URL_LOCAL_TEST = "http://192.168.31.23:9801"
    const val WS_HOST_LOCAL_TEST = "ws://192.168.31.23:9801"

    const val URL_MEMBER_LOCAL_TEST = "http://192.168.31.23:8001"
    const val URL_MEMBER_PRODUCTION_TEST = "http://192.168.31.209:8001"

    /**
     * Full page links on the SSR host. Each one repeats the host literally rather than building on
     * WEB_HOST_SSR, so a host change must be made on every line.
     */
    const val WEB_INVITE = "https://ssr.quantapp.example/personalcenterPage/invitecode"
    const val WEB_COMMUNITY = "https://ssr.quantapp.example/personalcenterPage/invite"
    const val WEB_VIP = "https://ssr.quantapp.example/personalcenterPage/vipCenter"
    const val WEB_VIDEO = "https://www.quantapp.example/video.html"
    const val WEB_FEEDBACK = "https://ssr.quantapp.example/feedback"
    const val WEB_DELETE_ACCOUNT = "https://ssr.quantapp.example/safety/deleteAccount"
    const val WEB_RESET_GOOGLE = "https://ssr.quantapp.example/safety/resetGoogle"
    const val WEB_RESET_SAFETY = "https://ssr.quantapp.example/safety/resetOption"

    //前端邀请接口
    const val URL_INVITE_HOST = "https://www.quantapp.example/s"
    //图片前缀
    const val URL_HEAD = "/sso/users/image?user_id="
    const val URL_IMAGE = "/sso/image/"
    const val URL_BANNER = "/sso/images/"
    const val URL_QR = "/qr/"
    const val URL_COMMUNITY = "/community/"
    const val URL_ARTICLE = "/article/"

    //帮助中心地址
    const val WEB_LICENSE_AGREEMENT = "https://news.quantapp.example/#/articles/372"//用户注册协议
    const val WEB_MEMBER_AGREEMENT = "https://news.quantapp.example/#/articles/368"//会员协议
    const val WEB_ACTIVATION_AGREEMENT = "https://news.quantapp.example/#/articles/2721"//会员激活协议
    const val WEB_PRIVACY_CLAUSE = "https://news.quantapp.example/#/articles/370"//隐私条款
    const val WEB_BIND_API_KRAKEN = "https://news.quantapp.example/#/articles/4928"//绑定Kraken API教程
    const val WEB_BIND_API_INDODAX = "https://news.quantapp.example/#/articles/4902"//绑定印尼币交API教程
    const val WEB_BIND_API_COINBASE = "https://news.quantapp.example/#/articles/3818"//绑定Coinbase API教程
    const val WEB_BIND_API_BINANCE = "https://news.quantapp.example/#/articles/363"//绑定币安API教程
    const val WEB_BIND_API_HUOBI = "https://news.quantapp.example/#/articles/361"//绑定火币API教程
    const val WEB_ANNOUNCEMENT_API = "https://news.quantapp.example/#/articles/363"//API公告
    const val WEB_ANNOUNCEMENT_TRADE = "https://news.quantapp.example/#/articles/4870"//量化交易公告
    const val WEB_ANNOUNCEMENT_DEPOSIT = "https://news.quantapp.example/#/articles/4864"//充/提币公告
    const val WEB_ANNOUNCEMENT_ACTIVATE = "https://news.quantapp.example/#/articles/4866"//会员激活公告
    const val WEB_EXPIRED_NOTICE = "https://news.quantapp.example/#/articles/4904"//超期会员限制公告
    const val WEB_CIRCLE_AGREEMENT = "https://news.quantapp.example/#/articles/494"//圈子协议

    /**
     * Copies of generated BuildConfig fields, allowed as const because those fields are
     * compile-time constants; the values therefore change per build variant, not here.
     */
    const val API_HOST = BuildConfig.API_HOST
    const val WS_HOST = BuildConfig.SOCKET_HOST

    //share ---------------------------------------------------------------------------------------

    const val SP_USER = "sp_user"                   // 用户信息
    const val SP_EXPIRE_CLOSE_TIME = "sp_expire_close_time"
    const val SP_REFRESH_USER = "sp_refresh_user"   // 刷新用户信息
    const val SP_REFRESH_USER_TIME = "sp_refresh_user_time"
    const val SP_APP_LANGUAGE = "sp_app_language"   // 语言参数
    const val SP_THEME_MODE = "sp_theme_mode"       // 主题模式
    const val SP_FCM_TOKEN = "sp_fcm_token"         // FCM_TOKEN
    const val SP_FIRST_LOGIN = "sp_first_login"     // 是否首次登录
    const val SP_ACCOUNT = "sp_account"             // 账户列表
    const val SP_CHECK_VERSION = "sp_check_version" // 检查版本
    const val SP_SYMBOL_SET = "sp_symbol_set"       // 交易对设置列表
    const val SP_SYMBOL_LIST = "sp_symbol_list"     // 交易对列表
    const val SP_TRADE_SET_LIST = "sp_trade_set_list"// 交易设置列表
    const val SP_EXCHANGE_LIST = "sp_exchange_list" // 交易所列表
    const val SP_CHAIN_LIST = "sp_chain_list"       // 链列表
    const val SP_PIN_PASSCODE = "sp_pin_passcode"   // pin码

    const val SP_ANNOUNCE = "sp_announce"           //公告开关
    const val SP_ANNOUNCE_TIME = "sp_announce_time" //上一次公告时间
    const val SP_LAST_VERSION = "sp_last_version"   //记录最新版本
    const val SP_LAST_VERSION_BEAN = "sp_last_version_bean"   //记录最新版本信息
    const val SP_INVITE_CODE = "sp_invite_code"
    const val SP_INSTRUCTOR_COMMENT_BLACKLIST = "sp_instructor_comment_blacklist"
    const val SP_LOCATION_LIST = "sp_location_list" //国家编码
    const val SP_ARTICLE_DRAFT = "sp_article_draft" //文章草稿
    const val SP_CIRCLE_SEARCH = "sp_circle_search" //圈子搜索
    const val SP_FLOAT_SHOW = "sp_float_show"
    const val SP_FLOAT_SHOW_COUNT = "sp_float_show_count"
    const val SP_FLOAT_MARKET_LIST = "sp_float_market_list"
    const val SP_FLOAT_LOCATION = "sp_float_location"
    const val SP_FLOAT_BG_ALPHA = "sp_float_bg_alpha"
    const val SP_FLOAT_LOCK = "sp_float_lock"
    const val SP_FLOAT_FONT_SIZE = "sp_float_font_size"

    const val SP_DYNAMICS_BLACKLIST = "sp_dynamics_blacklist"

    /**
     * Per-exchange keys follow one pattern: the selected exchange config, the API config, a VIDEO
     * variant, and TIME keys for the exchange, balance and convert checks. A new exchange needs
     * its own full set.
     */
    const val SP_EXCHANGE_BIAN = "sp_exchange_bian" // 选中的配置
    const val SP_API_BINANCE = "sp_api_binance"     // 币安配置
    const val SP_API_BINANCE_VIDEO = "sp_api_binance_video"     // 币安配置
    const val SP_BINANCE_CONVERT_TIME = "sp_binance_convert_time"
    const val SP_BINANCE_BALANCE_TIME = "sp_binance_balance_time"
    const val SP_EXCHANGE_HUOBI = "sp_exchange_huobi"
    const val SP_API_HUOBI = "sp_api_huobi"
    const val SP_API_HUOBI_VIDEO = "sp_api_huobi_video"
    const val SP_HUOBI_CONVERT_TIME = "sp_huobi_convert_time"
    const val SP_HUOBI_BALANCE_TIME = "sp_huobi_balance_time"
    const val SP_EXCHANGE_COINBASE = "sp_exchange_coinbase"
    const val SP_API_COINBASE = "sp_api_coinbase"
    const val SP_API_COINBASE_VIDEO = "sp_api_coinbase_video"
    const val SP_COINBASE_CONVERT_TIME = "sp_coinbase_convert_time"
    const val SP_COINBASE_BALANCE_TIME = "sp_coinbase_balance_time"
    const val SP_EXCHANGE_BIAN_TIME = "sp_exchange_bian_time"
    const val SP_EXCHANGE_HUOBI_TIME = "sp_exchange_huobi_time"
    const val SP_EXCHANGE_COINBASE_TIME = "sp_exchange_coinbase_time"

    const val SP_EXCHANGE_INDODAX = "sp_exchange_indodax"
    const val SP_API_INDODAX = "sp_api_indodax"
    const val SP_API_INDODAX_VIDEO = "sp_api_indodax_video"
    const val SP_EXCHANGE_INDODAX_TIME = "sp_exchange_indodax_time"
    const val SP_INDODAX_BALANCE_TIME = "sp_indodax_balance_time"
    const val SP_INDODAX_CONVERT_TIME = "sp_indodax_convert_time"
    const val SP_SYMBOL_SUPPORT_LIST = "sp_symbol_support_list"
    const val SP_CURRENCY_RATE = "sp_currency_rate"
    const val SP_EXCHANGE_KRAKEN = "sp_exchange_kraken"
    const val SP_API_KRAKEN = "sp_api_kraken"
    const val SP_API_KRAKEN_VIDEO = "sp_api_kraken_video"
    const val SP_EXCHANGE_KRAKEN_TIME = "sp_exchange_kraken_time"
    const val SP_KRAKEN_BALANCE_TIME = "sp_kraken_balance_time"
    const val SP_KRAKEN_CONVERT_TIME = "sp_kraken_convert_time"

    const val SP_STRATEGY_SET_TIME = "sp_strategy_set_time"
    const val SP_STRATEGY_START_REMINDER = "sp_strategy_start_reminder"
    const val SP_STRATEGY_MODE_REMINDER = "sp_strategy_mode_reminder"

    const val SP_COMMONLY_BTN = "sp_commonly_btn"

    const val SP_CHECK_BALANCE = "sp_check_balance"
    const val SP_QUOTES = "sp_quotes"

    //ACCOUNT
    const val ACCOUNT_ADMIN = "admin"       // 系统通知
    const val ACCOUNT_TRADE = "trade"       // 交易订单通知
    const val ACCOUNT_ACTIVITY = "activity" // 活动通知
    const val ACCOUNT_SERVICE = "support"   // 客服
    const val ACCOUNT_COMMENT = "comment"  // 评论通知
    const val ACCOUNT_FOLLOW = "follow" // 关注通知
    const val ACCOUNT_LIKE = "like"     // 点赞通知
    //正则表达式
    const val REG_EMAIL = "^[a-zA-Z0-9]+([._\\-]*[a-zA-Z0-9])*@([a-zA-Z0-9]+[-a-zA-Z0-9]*[a-zA-Z0-9]+\\.){1,63}[a-zA-Z0-9]+$"
    /**
     * Matches only a 42-character string: a lowercase 0x prefix followed by exactly 40 hex digits
     * in either case.
     */
    const val REG_ETH = "^0x[0-9a-fA-F]{40}$"
}
