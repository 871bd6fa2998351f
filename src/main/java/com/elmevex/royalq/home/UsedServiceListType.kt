/*
 * Keeps List<String> as a Gson TypeToken, so string lists deserialize with their element type.
 */
package com.elmevex.royalq.home

import com.google.gson.reflect.TypeToken

class UsedServiceListType: TypeToken<List<String>>()
