/*
 * Captures ArrayList<String> as a Gson TypeToken, for reading JSON arrays as string lists.
 */
package com.elmevex.royalq.home

import com.google.gson.reflect.TypeToken

import java.util.ArrayList

class WsTickerTypeToken: TypeToken<ArrayList<String>>() {
}
