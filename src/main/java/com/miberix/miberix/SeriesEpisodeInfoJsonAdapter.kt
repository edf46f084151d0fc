/*
 * Lets Gson accept a SeriesEpisodeInfo sent as either an object or an array. read parses the value
 * into a tree, picks the object, and hands it to a delegate adapter. write uses that same delegate
 * for non-null values.
 */
package com.miberix.miberix

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter

// ===========================================================================
// BLOC : SeriesEpisodeInfo parsing safety
// Accepte un objet ou un tableau (le premier objet du tableau est retenu) ;
// tout autre contenu donne null.
// ===========================================================================
class SeriesEpisodeInfoJsonAdapter : TypeAdapter<SeriesEpisodeInfo?>() {
    
    /**
     * Built from a fresh default Gson, so the settings of the Gson that registers this adapter do
     * not apply here.
     */
    private val objectDelegate: TypeAdapter<SeriesEpisodeInfo> =
        Gson().getAdapter(SeriesEpisodeInfo::class.java)

    override fun read(reader: JsonReader): SeriesEpisodeInfo? {
        val element = JsonParser.parseReader(reader)

        val jsonObject: JsonObject = when {
            element.isJsonObject -> element.asJsonObject
            element.isJsonArray -> {
                // Non-object entries are skipped: in [1, {...}] the object is used, and an empty
                // array gives null.
                val firstObject = element.asJsonArray.firstOrNull { it.isJsonObject }
                firstObject?.asJsonObject ?: return null
            }
            else -> return null
        }

        return objectDelegate.fromJsonTree(jsonObject)
    }

    override fun write(writer: JsonWriter, value: SeriesEpisodeInfo?) {
        if (value == null) {
            writer.nullValue()
            return
        }
        objectDelegate.write(writer, value)
    }
}
// endregion : SeriesEpisodeInfo parsing safety
