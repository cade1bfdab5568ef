package br.com.brinedor.hackertube

import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService

/**
 * Serviço de mídia em segundo plano: um ExoPlayer e a sua MediaSession. As telas de podcast e de
 * áudio do curso o controlam por um MediaController, e a reprodução segue com as telas fechadas.
 */
class PodcastService : MediaSessionService() {
    private var sessao: MediaSession? = null

    override fun onCreate() {
        super.onCreate()
        val fala = AudioAttributes.Builder()
            .setUsage(C.USAGE_MEDIA)
            .setContentType(C.AUDIO_CONTENT_TYPE_SPEECH)
            .build()
        // true: o player pede e devolve o foco de áudio sozinho.
        val player = ExoPlayer.Builder(this)
            .setAudioAttributes(fala, true)
            .setHandleAudioBecomingNoisy(true)
            .build()
        sessao = MediaSession.Builder(this, player).build()
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? = sessao

    override fun onDestroy() {
        sessao?.run {
            player.release()
            release()
        }
        sessao = null
        super.onDestroy()
    }
}
