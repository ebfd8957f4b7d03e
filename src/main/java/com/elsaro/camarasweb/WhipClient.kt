/*
 * Publishes a WebRTC SDP offer over WHIP and later deletes the session, using blocking OkHttp
 * calls. publish() returns the answer SDP and the session's resource URL, which is what delete()
 * later needs.
 */
package com.elsaro.camarasweb

import java.io.IOException
import okhttp3.Credentials
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** Cliente WHIP: publica la oferta SDP y borra la sesión. Ambas llamadas bloquean. */
class WhipClient {

    /**
     * resourceUrl is null when the server sent no Location header.
     */
    class Session(val resourceUrl: String?, val answerSdp: String)

    private val http = OkHttpClient()

    fun publish(endpoint: String, offerSdp: String, user: String?, pass: String?): Session {
        val req = Request.Builder().url(endpoint).post(offerSdp.toRequestBody("application/sdp".toMediaType()))
        /**
         * Any non-2xx status becomes an IOException that carries the code, for example "WHIP HTTP
         * 401".
         */
        http.newCall(auth(req, user, pass).build()).execute().use { r ->
            if (!r.isSuccessful) throw IOException("WHIP HTTP ${r.code}")
            // Location es relativa al endpoint.
            val resource = r.header("Location")?.let { endpoint.toHttpUrl().resolve(it)?.toString() }
            return Session(resource, r.body!!.string())
        }
    }

    fun delete(resourceUrl: String, user: String?, pass: String?) {
        // The status of the DELETE is not checked; the response is only closed.
        http.newCall(auth(Request.Builder().url(resourceUrl).delete(), user, pass).build()).execute().close()
    }

    private fun auth(b: Request.Builder, user: String?, pass: String?) = b.apply {
        // Basic auth is added only when a user is given; a null password is sent as an empty one.
        if (!user.isNullOrEmpty()) header("Authorization", Credentials.basic(user, pass ?: ""))
    }
}
