/*
 * Converts list fields to and from JSON array text for Room. Each pair is an inverse: encoding a
 * list and then decoding the text gives an equal list, e.g. an empty list round-trips as the text
 * []. Decoding throws when the text is not an array of the expected element type.
 */
package com.solmevio.optionswheelhouse.db

import androidx.room.TypeConverter
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * Stores lists as JSON array text, e.g. days as [1,2,3,4,5] (the form migration 6->7 writes) and
 * symbols as ["SPY","QQQ"].
 */
class Converters {
    @TypeConverter
    fun fromStringList(value: List<String>): String =
        Json.encodeToString(ListSerializer(String.serializer()), value)

    @TypeConverter
    fun toStringList(value: String): List<String> =
        Json.decodeFromString(ListSerializer(String.serializer()), value)

    @TypeConverter
    fun fromIntList(value: List<Int>): String =
        Json.encodeToString(ListSerializer(Int.serializer()), value)

    @TypeConverter
    fun toIntList(value: String): List<Int> =
        Json.decodeFromString(ListSerializer(Int.serializer()), value)
}
