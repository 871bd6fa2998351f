/*
 * Retrofit converter that reads the body as text and parses it with Gson into the requested type.
 */
package io.dcloud.baselib.net.request.convert

import com.google.gson.Gson
import io.dcloud.baselib.net.request.exception.ApiException
import okhttp3.ResponseBody
import retrofit2.Converter
import java.lang.reflect.Type

class GsonResponseBodyConverter<T>(var gson: Gson, var type: Type):Converter<ResponseBody,T> {
    override fun convert(value: ResponseBody): T? {
        val response = value.string()
        // Empty text or null in any letter case throws ApiException with code 201 instead of
        // returning null.
        if (response.isEmpty() || response.equals("null", true)) {
            throw ApiException(201, null, "data is null", null)
        }
        value.use {
        return gson.fromJson(response, type)
        }
    }


}
