/*
 * Captures ArrayList<String> as a Gson TypeToken, for reading JSON arrays as string lists.
 */
package com.elmevex.royalq.home

import com.google.gson.reflect.TypeToken

import java.util.ArrayList

class Price24hTypeToken: TypeToken<ArrayList<String>>() {
}
