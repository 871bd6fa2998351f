/*
 * Holds a question, its numbered options and the id of the correct answer.
 */
package com.elmevex.royalq.module

data class ExaminationBean(
    val question: String,
    val answerOption: List<Answer>,
    val answer: Int
){
    /**
     * Declared in the body, so equals, hashCode, copy and toString ignore it; null until set.
     */
    var userAnswer : Int ?= null

    data class Answer(
        val id: Int,
        val option: String
    )
}
