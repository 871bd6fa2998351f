/*
 * Gson type token for a map with nullable string keys and nullable values.
 */
package com.elmevex.royalq

import com.google.gson.reflect.TypeToken

class PriceMapTypeToken : TypeToken<Map<String?, Any?>?>()
