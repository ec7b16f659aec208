package com.elmemex.ad.net

import com.google.gson.Gson
import com.google.gson.JsonParseException

object GsonUtils {
    private val gson = Gson()

    /**
     * Null for null, empty or malformed JSON, so a bad cached config just means no ad.
     */
    fun <T> parseObject(json: String?, cls: Class<T>): T? {
        if (json.isNullOrEmpty()) return null
        return try {
            // JsonSyntaxException is a JsonParseException, so bad syntax is caught here too.
            gson.fromJson(json, cls)
        } catch (e: JsonParseException) {
            null
        }
    }

    fun toJson(obj: Any?): String = gson.toJson(obj)
}
