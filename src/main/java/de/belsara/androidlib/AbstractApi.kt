package de.belsara.androidlib

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.fasterxml.jackson.databind.JavaType
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.ResponseBody
import java.io.IOException

/**
 * Base of the REST clients: one Jackson mapper and one OkHttpClient, which subclasses configure in
 * configureHttpClient. Every failure, from the server or the connection, becomes a BackendException.
 */
abstract class AbstractApi {

    val mapper: ObjectMapper = jacksonObjectMapper()

    private val httpClient: OkHttpClient by lazy {
        OkHttpClient.Builder().also { configureHttpClient(it) }.build()
    }

    open fun configureHttpClient(builder: OkHttpClient.Builder) {
    }

    /**
     * Returns the body parsed as type, or null when no type is given.
     */
    @Throws(BackendException::class)
    fun executeAndParseResponse(request: Request, type: JavaType?): Any? =
        execute(request) { body -> type?.let { mapper.readValue<Any>(body.byteStream(), it) } }

    @Throws(BackendException::class)
    fun executeAndGetBitmap(request: Request): Bitmap =
        execute(request) { body -> BitmapFactory.decodeStream(body.byteStream()) }

    private fun <T> execute(request: Request, read: (ResponseBody) -> T): T {
        try {
            httpClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    throw BackendException(response.code, response.body?.string().orEmpty(), null)
                }
                return read(response.body!!)
            }
        } catch (e: IOException) {
            throw BackendException(0, e.message.orEmpty(), e)
        }
    }
}
