package com.elmevex.royalq.transaction

import com.google.gson.reflect.TypeToken

/*** 24小时前的行情 */
class Price24hListType : TypeToken<ArrayList<String?>?>()
