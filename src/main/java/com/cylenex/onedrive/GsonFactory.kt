package com.cylenex.onedrive

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonParseException
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter
import java.time.Instant
import java.time.OffsetDateTime
import java.time.format.DateTimeParseException
import java.util.Date

/**
 * Gson for the Graph models: dates travel as ISO-8601 text, e.g. "2024-05-01T10:15:30.123Z".
 */
object GsonFactory {
    private val dateAdapter = object : TypeAdapter<Date>() {
        override fun write(out: JsonWriter, value: Date?) {
            if (value == null) out.nullValue() else out.value(Instant.ofEpochMilli(value.time).toString())
        }

        override fun read(reader: JsonReader): Date? {
            if (reader.peek() == JsonToken.NULL) {
                reader.nextNull()
                return null
            }
            val text = reader.nextString()
            return try {
                Date.from(OffsetDateTime.parse(text).toInstant())
            } catch (e: DateTimeParseException) {
                throw JsonParseException("Bad ISO-8601 date: $text", e)
            }
        }
    }

    fun createGson(): Gson {
        return GsonBuilder().registerTypeAdapter(Date::class.java, dateAdapter.nullSafe()).create()
    }
}
