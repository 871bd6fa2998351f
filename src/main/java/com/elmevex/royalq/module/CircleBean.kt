/*
 * Holds a group's id, name, icon and profile, plus nullable status, icons, peoples, articles and
 * articleUpdateNum.
 */
package com.elmevex.royalq.module

data class CircleBean(
    val id: String,
    val name: String,
    val icon: String,
    val profile: String,
    val status: String?,
    val icons: List<String>?,
    val peoples: String?,
    val articles: String?,
    val articleUpdateNum: String?
)
