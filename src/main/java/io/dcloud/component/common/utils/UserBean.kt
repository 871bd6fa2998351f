/*
 * Holds a user's account record as a serializable data class, with a nested Props for country,
 * language, currency and a free-form info map. Membership status is recomputed from expireAt, read
 * as epoch milliseconds through Date, and from userLevel against the current clock on every call.
 */
package io.dcloud.component.common.utils

import java.io.Serializable
import java.util.Date
import java.util.HashMap

data class UserBean(
    val allow_marketing: Int,
    var certification_verified: Int,
    val create_at: Long,
    val custom_code: String,
    val delete_at: Long,
    var email: String,
    val email_name: String,
    val email_verified: Int,
    val id: String,
    val inviter: String, //邀请人id
    val inviter_is_def: Boolean,
    var mobile: String?, //手机号
    var nickname: String, //昵称
    val notify_props: Any?,
    val open_id: String,
    val placer: String,
    val position: String,
    val props: Props,
    val roles: String,
    var token: String?,
    val update_at: Long,
    val username: String,
    val im_token: String,
    val im_username: String,
    var fund_pwd_set: Boolean,
    var is_verify_question: Boolean,//是否设置了密保
    var invite_code: String?, //推荐码
    var code: String?,
    var invite_username: String?, //上线用户名
    var invite_nickname: String?, //上线昵称
    var invite_imusername: String?, //    上线imusername
    var google_bind: Boolean,
    var login_code: String?,
    var isGoogleCode: Boolean?,
    var isEmailCode: Boolean?,
    var invite_code_forbidden: Int,//注册开关
    var userLevel: Int? = null, //会员等级
    var expireAt: Long? = null, //会员有效期
    var missReward: Double,
    var autoRenew: Boolean,
    var signupSecret: String?,//注册码
    var loginSecret: String?,//登錄码
    var instructor: String?,
    var studentTime: Long?,
    var canJoinCount:Int?,
) : Serializable {

    /**
     * Implements Serializable so a UserBean holding it can be serialized; values placed in info
     * must be serializable too.
     */
    data class Props(
        var country: Int, //国家
        var lang: String? = null, //多语言
        var currency: String? = null, //币种
        var info: HashMap<String, Any?>? = null
    ) : Serializable

    /**
     * The JvmName renames avoid a JVM signature clash with the getters Kotlin already generates
     * for these properties.
     */
    @JvmName("idOf") fun getId() = id
    @JvmName("verifyQuestionOf") fun is_verify_question() = is_verify_question
    @JvmName("propsOf") fun getProps() = props

    val isMembershipValid @JvmName("membershipValid") get() = isMembershipValid()
    val isMembershipExpired @JvmName("membershipExpired") get() = isMembershipExpired()

    fun isMembershipValid(): Boolean {
        // A null expireAt becomes Date(0), which is always past, so the result is false; userLevel
        // 2 with a future expiry gives true.
        return Date().before(Date(expireAt ?: 0)) && (userLevel ?: 0) > 0
    }

    fun isMembershipExpired(): Boolean {
        // Null or zero expiry counts as not expired, so such a user is neither valid nor expired.
        if (expireAt == null || expireAt == 0L) {
            return false;
        } else if (Date().after(Date(expireAt!!))) {
            return true;
        }
        return false;
    }
}
