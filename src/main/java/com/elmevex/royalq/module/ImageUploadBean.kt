/*
 * Mutable holder of a nullable file path and a nullable Long that defaults to null.
 */
package com.elmevex.royalq.module

data class ImageUploadBean(
    var filePath: String?,
    var pictrue: Long? = null
)
