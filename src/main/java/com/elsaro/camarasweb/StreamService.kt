/*
 * Runs the broadcast as a foreground camera service. Each start reads the PublishConfig from the
 * Intent, shows a low-importance ongoing notification, makes sure WebRTC is initialized, and hands
 * the config to StreamController; destroying the service stops StreamController.
 */
package com.elsaro.camarasweb

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import org.webrtc.PeerConnectionFactory

/** Servicio en primer plano (cámara) que mantiene la emisión mientras la app no está a la vista. */
class StreamService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // With no Intent or no readable config, the service stops itself at once.
        val cfg = intent?.let { PublishConfig.fromIntent(it) } ?: return START_NOT_STICKY.also { stopSelf() }
        getSystemService(NotificationManager::class.java)!!
            .createNotificationChannel(NotificationChannel(CHANNEL, "Emisión", NotificationManager.IMPORTANCE_LOW))
        val n = Notification.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.ic_menu_camera)
            .setContentTitle(getString(R.string.app_name))
            .setContentText("Emitiendo ${cfg.path}")
            .setOngoing(true)
            .build()
        // From API 29, the camera type is declared for the foreground service.
        if (Build.VERSION.SDK_INT >= 29) startForeground(1, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA)
        else startForeground(1, n)
        // The flag lives in the companion object, so PeerConnectionFactory is initialized once per
        // process, not once per start.
        if (!webRtcReady) {
            PeerConnectionFactory.initialize(
                PeerConnectionFactory.InitializationOptions.builder(applicationContext).createInitializationOptions())
            webRtcReady = true
        }
        StreamController.start(this, cfg)
        // NOT_STICKY means that if the process is killed, the service is not restarted with a null
        // Intent.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        StreamController.stop()
        super.onDestroy()
    }

    companion object {
        private const val CHANNEL = "emision"
        private var webRtcReady = false
    }
}
