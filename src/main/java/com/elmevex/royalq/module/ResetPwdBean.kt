/*
 * Holds the current and new password as a serializable pair of strings.
 */
package com.elmevex.royalq.module

import java.io.Serializable

data class ResetPwdBean(val oldPassword: String, val newPassword: String) : Serializable
