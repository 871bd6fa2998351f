package com.elmevex.royalq.transaction

import com.google.gson.reflect.TypeToken

/*** 特定交易对 */
class WsTickerListType : TypeToken<ArrayList<String?>?>()
