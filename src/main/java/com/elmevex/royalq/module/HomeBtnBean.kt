/*
 * Plain, non-data holder, so instances compare by identity, not by fields.
 */
package com.elmevex.royalq.module

class HomeBtnBean(val type: String, val resId: Int, val name: String) {

}
