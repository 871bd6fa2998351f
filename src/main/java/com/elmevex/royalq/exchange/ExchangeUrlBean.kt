/*
 * Holds an exchange's REST URL and WebSocket URL together as one immutable value.
 */
package com.elmevex.royalq.exchange

data class ExchangeUrlBean(val restUrl:String,val wsUrl:String)
