package com.elmevex.royalq.module

/**
 * 验证场景
 */
enum class VerifyScene {
    /**
     * Ordinals follow declaration order, so inserting or reordering entries shifts any
     * ordinal-based value.
     */
    WITHDRAW,               //提现
    ADD_ADDRESS,            //添加地址
    EDIT_ADDRESS,           //编辑地址
    WHITE,                  //白名单
    DISMISS_CIRCLE,         //解除关系
    RESET_PASSWORD,         //登录密码
    RESET_EMAIL,            //更改邮箱
    UNBIND_GOOGLE,          //解除谷歌绑定
    RESET_FUND_PWD,         //修改资金密码
    SET_QUESTION,           //设置安全问题
    BIND_MOBILE,            //绑定手机
    UNBIND_MOBILE,          //解绑手机
    RESET_MOBILE,           //修改手机
}
