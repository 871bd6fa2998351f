/*
 * Base bean whose toString prints its own Gson JSON, with fromJson parsing a JSON string back into
 * a subclass.
 */
package io.dcloud.baselib.net.request.bean

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.Serializable

open class BaseBean : Serializable {

    override fun toString(): String {
        return toJson();
    }

    private fun toJson(): String {
        val gson = Gson()
       return gson.toJson(this)
    }

    companion object{

        /**
         * Reified T keeps the concrete type for the TypeToken; parse errors are printed and return
         * null.
         */
        inline fun<reified T:BaseBean> fromJson(jsonStr:String):T?{
            return try {
                val gson = Gson()
                val type = object : TypeToken<T>(){}.type
                gson.fromJson<T>(jsonStr, type)
            }catch (e:Exception){
                e.printStackTrace()
                null
            }
        }
    }
}
