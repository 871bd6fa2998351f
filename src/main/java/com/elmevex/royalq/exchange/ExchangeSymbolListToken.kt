/*
 * Captures the List<ExchangeSymbol> type so Gson can deserialize a JSON array of symbols.
 */
package com.elmevex.royalq.exchange

import com.google.gson.reflect.TypeToken
import com.elmevex.royalq.exchange.module.ExchangeSymbol

class ExchangeSymbolListToken : TypeToken<List<ExchangeSymbol>>()
