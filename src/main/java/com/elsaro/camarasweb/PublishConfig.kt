/*
 * Holds the settings for publishing one camera stream and derives from them the WHIP endpoint and
 * the control WebSocket URL. putInto and fromIntent carry these settings through Intent extras.
 */
package com.elsaro.camarasweb

import android.content.Intent
import java.net.URLEncoder

data class PublishConfig(
    val serverBase: String,
    val path: String,
    val user: String?,
    val pass: String?,
    val useFrontCamera: Boolean = false,
    val controlToken: String? = null,  // token para /ctrl
    val width: Int = 1280,
    val height: Int = 720,
    val fps: Int = 30,
    // Orientación; "" por defecto.
    val orient: String = "",
) {
    /**
     * Slashes are trimmed on both sides of the join, so a serverBase with a trailing slash and the
     * path "/cam1/" give serverBase + "/cam1/whip".
     */
    fun endpoint(): String = "${serverBase.trimEnd('/')}/${path.trim('/')}/whip"

    fun controlWsUrl(): String {
        // The http and https schemes become ws and wss. The path and token are URL-encoded, and a
        // null token is sent as an empty parameter.
        val base = serverBase.trim().replaceFirst("https://", "wss://").replaceFirst("http://", "ws://").trimEnd('/')
        val enc = { v: String -> URLEncoder.encode(v, "UTF-8") }
        return "$base/ctrl?role=camera&path=${enc(path.trim('/'))}&token=${enc(controlToken ?: "")}"
    }

    fun putInto(i: Intent) {
        // width, height and fps are not written, so fromIntent restores them as 1280, 720 and 30.
        i.putExtra("server", serverBase)
        i.putExtra("path", path)
        i.putExtra("user", user)
        i.putExtra("pass", pass)
        i.putExtra("front", useFrontCamera)
        i.putExtra("ctrl", controlToken)
        i.putExtra("orient", orient)
    }

    companion object {
        fun fromIntent(i: Intent): PublishConfig? {
            // A missing server or path yields null, while the other extras fall back to null,
            // false or "".
            val server = i.getStringExtra("server") ?: return null
            val path = i.getStringExtra("path") ?: return null
            return PublishConfig(
                serverBase = server,
                path = path,
                user = i.getStringExtra("user"),
                pass = i.getStringExtra("pass"),
                useFrontCamera = i.getBooleanExtra("front", false),
                controlToken = i.getStringExtra("ctrl"),
                orient = i.getStringExtra("orient") ?: "",
            )
        }
    }
}
