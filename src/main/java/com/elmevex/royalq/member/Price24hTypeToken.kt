/*
 * Gson type token for reading an ArrayList of strings.
 */
package com.elmevex.royalq.member

import com.google.gson.reflect.TypeToken

class Price24hTypeToken : TypeToken<ArrayList<String>>()
