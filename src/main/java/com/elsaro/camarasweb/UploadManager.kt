/*
 * Uploads recorded clips as HTTP POSTs to the server's /upload endpoint, together with their
 * metadata. init() sets the server, path and token used by every later upload. enqueue() runs the
 * uploads one at a time on a single worker thread, in submission order.
 */
package com.elsaro.camarasweb

import android.content.Context
import java.io.File
import java.util.concurrent.Executors
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody

/** Sube los clips grabados al servidor, de uno en uno y en segundo plano. */
object UploadManager {
    private val http = OkHttpClient()
    private val exec = Executors.newSingleThreadExecutor()
    @Volatile private var server = ""
    @Volatile private var path = ""
    @Volatile private var token: String? = null

    fun init(ctx: Context, serverBase: String, path: String, token: String?) {
        server = serverBase.trim().trimEnd('/')
        this.path = path
        this.token = token
    }

    /**
     * createTempFile gives each clip a unique name in the app's private files directory.
     */
    fun newRecordingFile(ctx: Context): File = File.createTempFile("clip_", ".mp4", ctx.filesDir)

    /** El archivo se borra cuando el servidor lo acepta; si la subida falla, queda en su sitio. */
    fun enqueue(ctx: Context, file: File, startMs: Long, endMs: Long, dur: Int, w: Int, h: Int, trigger: String) {
        exec.execute {
            // A network error or a malformed URL is swallowed, and the file is kept.
            runCatching {
                // The values are read when the task runs, so an init() between enqueue() and the
                // run changes the target. The builder URL-encodes every parameter, and a null
                // token is sent as an empty string.
                val url = "$server/upload".toHttpUrl().newBuilder()
                    .addQueryParameter("path", path)
                    .addQueryParameter("token", token ?: "")
                    .addQueryParameter("start", "$startMs")
                    .addQueryParameter("end", "$endMs")
                    .addQueryParameter("dur", "$dur")
                    .addQueryParameter("w", "$w")
                    .addQueryParameter("h", "$h")
                    .addQueryParameter("trigger", trigger)
                    .build()
                val req = Request.Builder().url(url).post(file.asRequestBody("video/mp4".toMediaType())).build()
                // The file is deleted only on a 2xx response. use() closes the response on every
                // path.
                http.newCall(req).execute().use { if (it.isSuccessful) file.delete() }
            }
        }
    }
}
