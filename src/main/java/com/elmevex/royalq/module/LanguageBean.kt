/*
 * Immutable pair of a lang value and its langStr text; data class equality compares both.
 */
package com.elmevex.royalq.module

data class LanguageBean(
	val lang: String,
	val langStr: String
)
