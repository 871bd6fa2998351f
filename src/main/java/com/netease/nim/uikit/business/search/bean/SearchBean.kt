package com.netease.nim.uikit.business.search.bean

/**
 * One entry of the grid of things to search chat history by.
 */
class SearchBean(val content: String?)
