/*
 * Wraps the backend REST calls for the time clock. Each public method builds its URL on top of the
 * base that getApiUrl assembles from the shared preferences, sends a GET request, and passes it to
 * the inherited executeAndParseResponse or executeAndGetBitmap together with the Jackson type to
 * read back. userName and password stay on the instance and become a Basic authorization header in
 * the interceptor that configureHttpClient registers, so they must be set before any request that
 * needs them. The base URL is rebuilt from preferences on every call, so a changed setting takes
 * effect on the next request.
 */
package de.belsara.timeclock

import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import androidx.preference.PreferenceManager
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule
import de.belsara.androidlib.AbstractApi
import de.belsara.androidlib.BackendException
import de.belsara.timeclock.model.DriverBreak
import de.belsara.timeclock.model.LocalUser
import de.belsara.timeclock.model.WorkCalculationForMonth
import okhttp3.Credentials
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Keeps the Android context only to read connection settings and resources whenever a URL is
 * built.
 */
class Api(private val context: Context) : AbstractApi() {

    init {
        // Registers Java time support on the inherited mapper, so java.time values can be mapped.
        // This runs once per instance, before any request can be made.
        mapper.registerModule(JavaTimeModule())
    }

    companion object {

        const val HEADER_AUTHORIZATION = "Authorization"

        fun getApiUrl(context: Context): String {
            val urlBuilder = HttpUrl.Builder()

            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            val res: Resources = context.resources

            urlBuilder.scheme(
                    if (prefs.getBoolean(
                                    res.getString(R.string.config_server_local_secure),
                                    res.getBoolean(R.bool.config_server_local_secure_default)
                            )
                    ) "https"
                    else "http"
            )
            // The trim predicate it <= ' ' strips spaces and control characters at both ends. The
            // !! throws if the stored value is null.
            urlBuilder.host(
                    prefs.getString(
                            res.getString(R.string.config_server_local_host),
                            res.getString(R.string.config_server_local_host_default)
                    )!!.trim { it <= ' ' }
            )
            urlBuilder.port(getLocalApiPort(context))
            // Outer slashes are removed because addPathSegment adds exactly one segment and would
            // percent-encode any slash left inside it.
            urlBuilder.addPathSegment(
                    prefs.getString(
                            res.getString(R.string.config_server_local_base_path),
                            res.getString(R.string.config_server_local_base_path_default)
                    )!!.trim { it <= ' ' }.removePrefix("/").removeSuffix("/")
            )

            // Every endpoint sits below this fixed rest segment, and callers append their own
            // segments to the returned string.
            urlBuilder.addPathSegment("rest")

            return urlBuilder.toString()
        }

        /**
         * Reads the port as text, and a missing key yields "8080". A value that is not a number,
         * such as "80a", makes toInt throw; the exception is swallowed and the method returns 443,
         * as it also does when getString gives null.
         */
        private fun getLocalApiPort(context: Context): Int {
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            val res: Resources = context.resources

            try {
                prefs.getString(
                        res.getString(R.string.config_server_local_port),
                        "8080"
                )?.run {
                    return toInt()
                }
            } catch (ignore: Exception) {
            }

            return 443
        }

        /**
         * Writes a date as eight digits (year, month, day) with no separators, in the device's
         * default time zone. A new formatter per call avoids sharing SimpleDateFormat, which is
         * not thread-safe.
         */
        private fun toISODate(date: Date): String {
            val sdf = SimpleDateFormat("yyyyMMdd")
            return sdf.format(date)
        }

    }

    /**
     * Credentials for Basic authentication. Unless both are non-null, requests go out without an
     * Authorization header.
     */
    var userName: String? = null
    var password: String? = null

    /**
     * Recomputed on every read, so changing userName or password affects the next request without
     * rebuilding the client.
     */
    private val authorization: String?
        get() =
            if (userName != null && password != null)
                Credentials.basic(userName!!, password!!)
            else null

    @Throws(BackendException::class)
    fun getLocalUser(): LocalUser {
        val url = getApiUrl(context).toHttpUrl().newBuilder().let {
            it.addPathSegment("Self")
            it.build().toString()
        }

        executeAndParseResponse(
                Request.Builder()
                        .url(url)
                        .get()
                        .build(),
                mapper.typeFactory.constructType(LocalUser::class.java)
        ).let {
            return it!! as LocalUser
        }
    }

    @Throws(BackendException::class)
    fun setWorkStatus(status: String) {
        val url = getApiUrl(context).toHttpUrl().newBuilder().let {
            it.addPathSegment("Self")
            it.addPathSegment("workStatus")
            it.addQueryParameter("status", status)
            it.build().toString()
        }

        executeAndParseResponse(
                Request.Builder()
                        .url(url)
                        .get()
                        .build(),
                null
        )
    }

    @Throws(BackendException::class)
    fun getWorkHistory(driverId: String, from: Date, to: Date): List<DriverBreak> {
        val url = getApiUrl(context).toHttpUrl().newBuilder().let {
            it.addPathSegment("driverBreak")
            it.addPathSegment("Query")
            it.addQueryParameter("driver", driverId)
            it.addQueryParameter("from", toISODate(from))
            it.addQueryParameter("to", toISODate(to))
            it.addQueryParameter("types", "B,A")
            it.addQueryParameter("limit", "1000")
            it.build().toString()
        }

        // The list type is built from the element class so the mapper can create DriverBreak
        // elements. Because of type erasure, the later cast to List<DriverBreak> cannot be checked
        // at runtime and relies on this type.
        executeAndParseResponse(
                Request.Builder()
                        .url(url)
                        .get()
                        .build(),
                mapper.typeFactory.constructCollectionLikeType(
                        List::class.java,
                        DriverBreak::class.java
                )
        ).let {
            @Suppress("UNCHECKED_CAST")
            return it!! as List<DriverBreak>
        }
    }

    @Throws(BackendException::class)
    fun getWorkCalculationsForMonth(driverId: String, year: Int, month: Int):
            List<WorkCalculationForMonth> {
        val url = getApiUrl(context).toHttpUrl().newBuilder().let {
            it.addPathSegment("driverBreak")
            it.addPathSegment("workCalculationsForMonth")
            it.addQueryParameter("driverId", driverId)
            it.addQueryParameter("year", year.toString())
            it.addQueryParameter("month", month.toString())
            it.build().toString()
        }

        executeAndParseResponse(
                Request.Builder()
                        .url(url)
                        .get()
                        .build(),
                mapper.typeFactory.constructCollectionLikeType(
                        List::class.java,
                        WorkCalculationForMonth::class.java
                )
        ).let {
            @Suppress("UNCHECKED_CAST")
            return it!! as List<WorkCalculationForMonth>
        }
    }

    @Throws(BackendException::class)
    fun getPersonImage(personId: String): Bitmap {
        val url = getApiUrl(context).toHttpUrl().newBuilder().let {
            it.addPathSegment("persons")
            it.addPathSegment(personId)
            it.addPathSegment("picture")
            it.build().toString()
        }

        return executeAndGetBitmap(
                Request.Builder()
                        .url(url)
                        .get()
                        .build()
        )
    }

    /**
     * Adds an interceptor to the client built by the base class, so every request through that
     * client passes here before it is sent.
     */
    override fun configureHttpClient(builder: OkHttpClient.Builder) {
        builder.addInterceptor(object : Interceptor {
            override fun intercept(chain: Interceptor.Chain): Response {
                val request: Request = chain.request()
                val requestBuilder = request.newBuilder()

                // add basic auth credentials unless the request already carries its own
                if (request.header(HEADER_AUTHORIZATION) == null) {
                    // With incomplete credentials, authorization is null and the request is
                    // forwarded without the header.
                    authorization?.let {
                        requestBuilder.addHeader(HEADER_AUTHORIZATION, it)
                    }
                }

                return chain.proceed(requestBuilder.build())
            }
        })
    }

}
