/*
 * Holds question text with its code, and both are non-null strings.
 */
package com.elmevex.royalq.module

data class QuestionBean(
    val code: String,
    val question: String
)
