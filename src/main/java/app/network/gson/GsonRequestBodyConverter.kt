/*
 * Serializes a value to UTF-8 JSON with the given Gson adapter and wraps the bytes in a request
 * body whose media type is JSON.
 */
package app.network.gson

import buffers.BufferOutputStream
import buffers.BufferSink
import com.google.gson.Gson
import com.google.gson.TypeAdapter
import http.FileRequestBody
import http.MediaType
import http.MediaTypeFactory
import retrofit2.Converter
import java.io.IOException
import java.io.OutputStreamWriter
import java.nio.charset.StandardCharsets

class GsonRequestBodyConverter<T : Any> (
    @JvmField val gson: Gson, @JvmField val adapter: TypeAdapter<T>
) : Converter<T, FileRequestBody> {
    @Throws(IOException::class)
    override fun convert(value: T): FileRequestBody {
        // Writer chain: JSON writer, then a UTF-8 character writer, then a byte stream that feeds
        // this in-memory buffer.
        val buffer = BufferSink()
        val writer = OutputStreamWriter(BufferOutputStream(buffer), StandardCharsets.UTF_8)
        val jsonWriter = gson.newJsonWriter(writer)
        adapter.write(jsonWriter, value)
        // Closing flushes the buffered characters into the buffer, so size is final only after
        // this call.
        jsonWriter.close()
        return FileRequestBody(JSON_MEDIA_TYPE, buffer.readBytes(buffer.size), 1)
    }

    companion object {
        @JvmField
        val JSON_MEDIA_TYPE: MediaType = MediaTypeFactory.parse("application/json; charset=UTF-8")
    }
}
