/*
 * Holds an article draft's text and uploaded pictures, and either one may be null.
 */
package com.elmevex.royalq.module

data class ArticleDraftBean(
    val content: String?,
    val pictures: List<ImageUploadBean>?,
)
