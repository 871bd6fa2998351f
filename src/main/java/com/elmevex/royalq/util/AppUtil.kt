/*
 * Holds app-wide helpers for building login-aware navigation, loading avatars and rounded images
 * with Glide, picking a cache directory, styling picker dialogs, and mapping server keys to UI
 * resources. The object holds no mutable state; each helper reads from the Context passed in, the
 * app singleton or the user session. Service keys flow from getDefaultServiceList or
 * getAllServiceList into getServiceBean to build home buttons. Language codes such as "zh-CN" are
 * translated three ways: into a display name, into a Locale, or into the code sent for
 * announcements.
 */
package com.elmevex.royalq.util

import android.content.Context
import android.content.Intent
import android.os.Environment
import android.widget.ImageView
import com.bigkoo.pickerview.builder.OptionsPickerBuilder
import com.bigkoo.pickerview.builder.TimePickerBuilder
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.signature.ObjectKey
import com.elmevex.royalq.MyApp
import com.elmevex.royalq.R
import com.elmevex.royalq.login.activity.LoginActivity
import com.elmevex.royalq.module.HomeBtnBean
import io.dcloud.baselib.util.FileUtils
import io.dcloud.baselib.util.OtherUtils
import io.dcloud.baselib.util.Utils
import io.dcloud.component.common.utils.UUIDS
import io.dcloud.component.common.utils.UserInfo
import java.io.File
import java.util.Locale
import kotlin.math.min

object AppUtil {

    private const val BASE_URL = "https://api.app.example"
    private const val BASE_URL_PRO = "https://api.app.example"

    val appDeviceId @JvmName("appDeviceId") get() = getAppDeviceId()

    fun getAppDeviceId(): String {
        // The literal "debug" is returned only when the two base URLs differ. With the constants
        // shown they are equal, so the id always comes from UUIDS for the application context.
        return if (BASE_URL != BASE_URL_PRO) {
            "debug"
        } else {
            UUIDS.buildeID(Utils.getApp().applicationContext).deviceId
        }
    }

    fun unreadCountShowRule(unreadCount: Int): String {
        // Caps the badge text at 99: 5 gives "5" and 150 gives "99". Values at or below 99,
        // including negatives, pass through unchanged.
        return min(unreadCount, 99).toString()
    }

    fun startActivityWithLogin(context: Context, clazz: Class<*>) {
        // With an empty session token the requested class is ignored and the login screen opens
        // instead.
        if (UserInfo.getInstance().isEmptyToken()) {
            context.startActivity(Intent(context, LoginActivity::class.java))
        } else {
            context.startActivity(Intent(context, clazz))
        }
    }


    fun loadHeadImage(context: Context, userId: String?, imageView: ImageView?, placeHolder: Int? = null, errorImg: Int? = null, brush: Boolean = false) {
        imageView ?: return
        // Avatars are fetched by user id from the base URL. A null userId is concatenated as the
        // text "null".
        val path = BASE_URL + "/sso/users/image?user_id=" + userId
        val options = Glide.with(context)
            .load(path)
            .placeholder(placeHolder ?: R.drawable.ic_default_head)
            .error(errorImg ?: R.drawable.ic_default_head)
        if (brush) {
            // A signature of the current time gives each request a new cache key, so Glide fetches
            // the avatar again instead of reusing its cached copy.
            options.signature(ObjectKey(System.currentTimeMillis()))
                .into(imageView)
        } else {
            options.into(imageView)
        }
    }

    fun loadCornerImage(context: Context, path: String, radius: Int, imageView: ImageView?) {
        imageView ?: return
        // CenterCrop runs before RoundedCorners, so the corners are cut from the image already
        // cropped to the view rather than from the full source.
        Glide.with(context)
            .load(path)
            .transform(CenterCrop(), RoundedCorners(radius))
            .into(imageView)
    }

    fun loadCornerImage(context: Context, res: Int, radius: Int, imageView: ImageView?) {
        imageView ?: return
        Glide.with(context)
            .load(res)
            .transform(CenterCrop(), RoundedCorners(radius))
            .into(imageView)
    }

    fun loadCornerImage(context: Context, path: String, leftTop: Int, leftBottom: Int, rightTop: Int, rightBottom: Int, imageView: ImageView?) {
        imageView ?: return
        // Takes a separate radius for each corner and passes them, after false, to
        // CornerTransform; CenterCrop still runs first.
        Glide.with(context)
            .load(path)
            .transform(CenterCrop(), CornerTransform(false, leftTop, leftBottom, rightTop, rightBottom))
            .into(imageView)
    }

    fun loadCornerImage(context: Context, res: Int, leftTop: Int, leftBottom: Int, rightTop: Int, rightBottom: Int, imageView: ImageView?) {
        imageView ?: return
        Glide.with(context)
            .load(res)
            .transform(CenterCrop(), CornerTransform(false, leftTop, leftBottom, rightTop, rightBottom))
            .into(imageView)
    }

    /**
     * 应用获取私有缓存路径 优先获取sdCard中的路径
     */
    fun getAppCacheDir(context: Context): File {
        // Picks one of three places. If external storage is mounted and the probe succeeds, it
        // uses a "royalq" subfolder of the external cache and creates it when missing. If the
        // probe fails, it uses the external cache root. If storage is not mounted, it falls back
        // to the internal cache.
        val cacheFile: File?
        if (isExternalStorageWritable()) {
            if (checkSDCardPermission()) {
                cacheFile = File(context.externalCacheDir, "royalq")
                if (!(cacheFile.exists() && cacheFile.isDirectory)) {
                    cacheFile.mkdirs()
                }
            } else {
                cacheFile = context.externalCacheDir
            }
        } else {
            cacheFile = context.cacheDir
        }
        return cacheFile!!
    }

    /**
     * 是否有sd卡
     */
    fun isExternalStorageWritable(): Boolean {
        // Writable is judged only by the state being MEDIA_MOUNTED; read-only or removed states
        // return false.
        if (Environment.MEDIA_MOUNTED == Environment.getExternalStorageState()) {
            return true
        }
        return false
    }

    /**
     * 检测是否获取了sd卡权限
     */
    private fun checkSDCardPermission(): Boolean {
        var bl = false
        // Creates and removes a throwaway entry at the external storage root; the method reports
        // true unless either call throws, and any exception is swallowed as a false result.
        try {
            val file = File(Environment.getExternalStorageDirectory(), "aa.txt")
            file.mkdir()
            file.delete()
            bl = true
        } catch (e: Exception) {
        }
        return bl
    }

    fun setPicketStyle(context: Context, options: TimePickerBuilder): TimePickerBuilder {
        // Applies the same texts, colours and sizes as the OptionsPickerBuilder overload, so both
        // picker kinds look alike. The same builder is returned so calls can be chained.
        options.apply {
            setCancelText(context.getString(R.string.cancel))
            setSubmitText(context.getString(R.string.confirm))
            setSubmitColor(context.resources.getColor(R.color.color_21599A))
            setCancelColor(context.resources.getColor(R.color.color_21599A))
            setTitleColor(context.resources.getColor(R.color.text_2))
            setDividerColor(context.resources.getColor(R.color.line_2))
            setTextColorCenter(context.resources.getColor(R.color.text_1))
            setTextColorOut(context.resources.getColor(R.color.color_9395A1))
            setTitleBgColor(context.resources.getColor(R.color.bg_1))
            setBgColor(context.resources.getColor(R.color.bg_1))
            setSubCalSize(14)
            setTitleSize(16)
        }
        return options
    }

    fun setPicketStyle(context: Context, options: OptionsPickerBuilder): OptionsPickerBuilder {
        // Keep these settings in step with the TimePickerBuilder overload above.
        options.apply {
            setCancelText(context.getString(R.string.cancel))
            setSubmitText(context.getString(R.string.confirm))
            setSubmitColor(context.resources.getColor(R.color.color_21599A))
            setCancelColor(context.resources.getColor(R.color.color_21599A))
            setTitleColor(context.resources.getColor(R.color.text_2))
            setDividerColor(context.resources.getColor(R.color.line_2))
            setTextColorCenter(context.resources.getColor(R.color.text_1))
            setTextColorOut(context.resources.getColor(R.color.color_9395A1))
            setTitleBgColor(context.resources.getColor(R.color.bg_1))
            setBgColor(context.resources.getColor(R.color.bg_1))
            setSubCalSize(14)
            setTitleSize(16)
        }
        return options
    }

    fun getDefaultServiceList(): List<String> {
        // The default home buttons are seven keys, all of which also appear in getAllServiceList.
        return ArrayList<String>().apply {
            add("api_bind")
            add("order_profit")
            add("team_income")
            add("assets")
            add("invite")
            add("help")
            add("instructor")
        }
    }

    fun getAllServiceList(): List<String> {
        // The thirteen keys that can be shown. Each has its own branch in getServiceBean.
        return ArrayList<String>().apply {
            add("api_bind")
            add("order_profit")
            add("team_income")
            add("assets")
            add("invite")
            add("course")
            add("help")
            add("vip")
            add("sync_profit")
            add("sync")
            add("counselor")
            add("instructor")
            add("price_notice")
        }
    }

    fun getServiceBean(context: Context, service: String): HomeBtnBean {
        // Each known key yields a bean carrying that key, an icon and a localized label. Any other
        // key, including a misspelled one, yields the "more" bean, whose key is "more" rather than
        // the input.
        when (service) {
            "api_bind" -> {
                return HomeBtnBean(service, R.drawable.ic_home_api, context.getString(R.string.api_bind))
            }
            "order_profit" -> {
                return HomeBtnBean(service, R.drawable.ic_home_profit, context.getString(R.string.profit_record))
            }
            "team_income" -> {
                return HomeBtnBean(service, R.drawable.ic_home_income, context.getString(R.string.reward_detail))
            }
            "invite" -> {
                return HomeBtnBean(service, R.drawable.ic_home_invite, context.getString(R.string.invite_friends))
            }
            "assets" -> {
                return HomeBtnBean(service, R.drawable.ic_home_assets, context.getString(R.string.assets))
            }
            "course" -> {
                return HomeBtnBean(service, R.drawable.ic_home_course, context.getString(R.string.quantitative_course))
            }
            "vip" -> {
                return HomeBtnBean(service, R.drawable.ic_home_vip, context.getString(R.string.member_center))
            }
            "help" -> {
                return HomeBtnBean(service, R.drawable.ic_home_help, context.getString(R.string.using_help))
            }
            "sync" -> {
                return HomeBtnBean(service, R.drawable.ic_home_sync, context.getString(R.string.sync_strategy))
            }
            "sync_profit" -> {
                return HomeBtnBean(service, R.drawable.ic_home_sync_profit, context.getString(R.string.sync_profit))
            }
            "counselor" -> {
                return HomeBtnBean(service, R.drawable.ic_home_counselor, context.getString(R.string.my_inviter))
            }
            "instructor" -> {
                return HomeBtnBean(service, R.drawable.ic_home_instructor, context.getString(R.string.instructor))
            }
            "price_notice" -> {
                return HomeBtnBean(service, R.drawable.ic_home_price_notice, context.getString(R.string.price_notice))
            }
            else -> return HomeBtnBean("more", R.drawable.ic_home_more, context.getString(R.string.more))
        }
    }

    fun clearHttpCache() {
        // Targets the "HttpCache" folder under the app's external cache. A failed delete is only
        // logged, so callers cannot tell whether the cache was cleared.
        val file = File(MyApp.getContext().externalCacheDir, "HttpCache")
        if (file.exists()) {
            try {
                FileUtils.delete(file)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    fun getLanguageStr(context: Context, lang: String?): String {
        // Every Chinese variant except zh-CN is shown as traditional Chinese
        if (lang != "zh-CN" && lang?.lowercase(Locale.getDefault())?.startsWith("zh-") == true) {
            return context.getString(R.string.zh_hk)
        }
        // Null and unlisted codes, such as "en-GB", fall through to the US English label.
        return when (lang) {
            "zh-CN" -> context.getString(R.string.zh_cn)
            "vi-VN" -> context.getString(R.string.vi_vn)
            "th-TH" -> context.getString(R.string.th_th)
            "ja-JP" -> context.getString(R.string.ja_jp)
            "ko-KR" -> context.getString(R.string.ko_kr)
            "ru-RU" -> context.getString(R.string.ru_ru)
            "ms-MY" -> context.getString(R.string.ms_my)
            "id-ID" -> context.getString(R.string.id_id)
            "pt-BR" -> context.getString(R.string.pt_br)
            "es-ES" -> context.getString(R.string.es_es)
            "it-IT" -> context.getString(R.string.it_it)
            "fr-FR" -> context.getString(R.string.fr_fr)
            "ar-AR" -> context.getString(R.string.ar_ar)
            else -> context.getString(R.string.en_us)
        }
    }

    fun getLanguageLocal(lang: String?): Locale {
        // Only the exact "zh-HK" maps to traditional Chinese here, so "zh-TW", which
        // getLanguageStr shows as traditional, becomes Locale.US. Null and unknown codes also
        // become Locale.US.
        return when (lang) {
            "zh-CN" -> {
                Locale.SIMPLIFIED_CHINESE
            }
            "zh-HK" -> {
                Locale.TRADITIONAL_CHINESE
            }
            "ja-JP" -> {
                Locale.JAPAN
            }
            "ko-KR" -> {
                Locale("ko", "KR")
            }
            "ru-RU" -> {
                Locale("ru", "RU")
            }
            "ms-MY" -> {
                Locale("ms", "MY")
            }
            "vi-VN" -> {
                Locale("vi", "VN")
            }
            "th-TH" -> {
                Locale("th", "TH")
            }
            "pt-BR" -> {
                // From here on only the language is set, with no country, so region-specific
                // resources are not selected.
                Locale("pt")
            }
            "id-ID" -> {
                // "in" is the older ISO code for Indonesian that Java's Locale has long used in
                // place of "id".
                Locale("in")
            }
            "es-ES" -> {
                Locale("es")
            }
            "it-IT" -> {
                Locale("it")
            }
            "fr-FR" -> {
                Locale("fr")
            }
            "ar-AR" -> {
                Locale("ar")
            }
            else -> {
                Locale.US
            }
        }
    }

    fun getQuoteIconResId(quoteToken: String): Int? {
        // Symbols without an icon return null, so callers must supply their own fallback or hide
        // the icon.
        return when (quoteToken) {
            "USDT" -> R.drawable.ic_usdt
            "IDR" -> R.drawable.ic_idr
            "BTC" -> R.drawable.ic_btc
            "ETH" -> R.drawable.ic_eth
            else -> null
        }
    }

    fun getAnnounceLanguage(lang: String?): String {
        // Codes are passed through only for the languages listed here, and "zh-HK" is sent as
        // "zh-TW". Other app languages, such as "ms-MY", "id-ID", "es-ES" and "ar-AR", fall back
        // to "en-US".
        when (lang) {
            "zh-CN" -> return "zh-CN"
            "zh-HK" -> return "zh-TW"
            "vi-VN" -> return "vi-VN"
            "th-TH" -> return "th-TH"
            "ja-JP" -> return "ja-JP"
            "ko-KR" -> return "ko-KR"
            "ru-RU" -> return "ru-RU"
            "pt-BR" -> return "pt-BR"
        }
        return "en-US"
    }


    fun getExchangeStr(context: Context ,exchange: String?):String {
        // The key "coinbasepro" maps to the coinbase label. Null or unknown exchanges give an
        // empty string rather than a fallback name.
        return when(exchange){
            "binance" -> context.getString(R.string.binance)
            "huobi" -> context.getString(R.string.huobi)
            "kraken" -> context.getString(R.string.kraken)
            "coinbasepro" -> context.getString(R.string.coinbase)
            "indodax" -> context.getString(R.string.indodax)
            else -> ""
        }
    }

}
