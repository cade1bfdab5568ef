/*
 * Drives the podcast screen: it loads the episode list from the API, keeps a cached copy of
 * episode files on disk, and controls playback in PodcastService through a MediaController. Screen
 * state lives in one StateFlow that every step changes through update with copy, including
 * progress updates from IO coroutines. The controller connection and the feed load run at the same
 * time. Both the connection callback and carregar call autoIniciar and may build the playlist, so
 * whichever finishes last sees both the controller and the episodes. The flags autoIniciado and
 * limpo make sure auto-start happens once and that a late connection after onCleared is released.
 */
package br.com.brinedor.hackertube.ui

import android.app.Application
import android.content.ComponentName
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import br.com.brinedor.hackertube.PodcastService
import br.com.brinedor.hackertube.data.Api
import br.com.brinedor.hackertube.data.Envelope
import br.com.brinedor.hackertube.data.PodcastEpisodio
import com.google.common.util.concurrent.MoreExecutors
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Podcast: a reprodução fica na PodcastService, e a tela a controla
 * por um MediaController (anterior, reproduzir/pausar, próximo).
 */
class PodcastViewModel(app: Application) : AndroidViewModel(app) {

    private val _estado = MutableStateFlow(EstadoPodcast())
    val estado: StateFlow<EstadoPodcast> = _estado.asStateFlow()

    /**
     * Stays null until the session connects and again after onCleared. Every player method returns
     * early on null, so calls made before the connection do nothing.
     */
    private var controller: MediaController? = null
    /**
     * Set to true by the first autoIniciar that finds episodes. Later calls from the connection
     * callback or from any reload do nothing.
     */
    private var autoIniciado = false
    /**
     * Set in onCleared so that a connection finishing later releases its controller instead of
     * keeping it.
     */
    private var limpo = false

    /**
     * Each player event that can change the current item or the playing flag is sent to refletir,
     * so the screen follows changes made from the notification too.
     */
    private val ouvinte = object : Player.Listener {
        override fun onMediaItemTransition(item: MediaItem?, reason: Int) = refletir()
        override fun onIsPlayingChanged(isPlaying: Boolean) = refletir()
        override fun onPlaybackStateChanged(state: Int) = refletir()
    }

    init {
        // Scans the disk before the feed arrives, so the downloaded markers appear at once.
        _estado.update { it.copy(baixados = baixadosNoDisco()) }
        // Conecta ao serviço de mídia. Se já estiver tocando (usuário voltou ao app),
        // reassume sem reiniciar a reprodução.
        val token = SessionToken(app, ComponentName(app, PodcastService::class.java))
        val future = MediaController.Builder(app, token).buildAsync()
        // With directExecutor, the listener runs on the thread that completes the future.
        future.addListener({
            try {
                val mc = future.get()
                // Cleared before the connection was made: onCleared had nothing to release.
                if (limpo) { mc.release(); return@addListener }
                // The listener is attached before refletir, so no event between these steps is
                // missed.
                mc.addListener(ouvinte)
                controller = mc
                refletir()
                // If the feed loaded first, auto-start happens here. If the player already holds
                // items, such as a session still playing, the playlist is left as it is.
                autoIniciar()
                if (_estado.value.episodios.isNotEmpty() && mc.mediaItemCount == 0) montarPlaylist()
            } catch (_: Exception) {
                // Sem serviço de mídia disponível: segue sem player embutido.
            }
        }, MoreExecutors.directExecutor())
        // Starts in parallel with the connection and does not wait for it.
        carregar()
    }

    /** Atualiza a tela com o estado real do player. */
    private fun refletir() {
        val mc = controller ?: return
        // idAtual holds the mediaId, which montarPlaylist sets to the episode id, so it can be
        // matched against episodios.
        _estado.update { it.copy(idAtual = mc.currentMediaItem?.mediaId, tocando = mc.isPlaying) }
    }

    fun carregar() {
        _estado.update { it.copy(carregando = true, erro = null) }
        viewModelScope.launch {
            try {
                val r = withContext(Dispatchers.IO) { Api.feed.podcast(Envelope("podcast", Api.params())) }
                // Scans the disk again, since downloads may have finished after init.
                _estado.update { it.copy(carregando = false, episodios = r.itens, baixados = baixadosNoDisco()) }
                // autoIniciar looks at the player before this playlist fills it. An existing
                // playlist is not replaced on reload.
                autoIniciar()
                controller?.let { if (it.mediaItemCount == 0) montarPlaylist() }
            } catch (_: Exception) {
                // Episodes from an earlier successful load are kept, because only carregando and
                // erro change.
                _estado.update { it.copy(carregando = false, erro = "Não foi possível carregar o podcast.") }
            }
        }
    }

    /** Monta a playlist no player com os episódios (tocando do disco quando baixado). */
    private fun montarPlaylist() {
        val mc = controller ?: return
        val eps = _estado.value.episodios
        if (eps.isEmpty()) return
        // Items keep the order of episodios, so a list index equals the playlist index used by
        // tocar.
        val itens = eps.map { ep ->
            val arq = arquivo(ep.id)
            // Only the final .mp3 counts as downloaded. A partial .part file still streams from
            // the URL.
            val uri = if (arq.exists()) Uri.fromFile(arq) else Uri.parse(ep.url)
            MediaItem.Builder()
                .setUri(uri)
                .setMediaId(ep.id)
                .setMediaMetadata(
                    MediaMetadata.Builder()
                        .setTitle(ep.titulo)
                        .setArtist("Curso Hacker · Podcast")
                        .build(),
                )
                .build()
        }
        // Replaces the whole playlist. Callers that want a position seek afterwards.
        mc.setMediaItems(itens)
        mc.prepare()
    }

    /** Na primeira vez com episódios e o player livre, começa pelo primeiro episódio da lista. */
    private fun autoIniciar() {
        val mc = controller ?: return
        val eps = _estado.value.episodios
        // The flag is set before the player check. If the player is busy on the first attempt,
        // auto-start never happens later.
        if (autoIniciado || eps.isEmpty()) return
        autoIniciado = true
        if (mc.isPlaying || mc.currentMediaItem != null) return
        val primeiro = eps.first()
        // If the first episode's file exists, it plays from index 0. Otherwise it is downloaded
        // first and plays when the download ends.
        if (arquivo(primeiro.id).exists()) tocar(0) else baixarEntaoTocar(primeiro)
    }

    /** Baixa o episódio e, ao terminar, começa a tocá-lo. */
    private fun baixarEntaoTocar(ep: PodcastEpisodio) {
        // Only one download runs at a time, shared with baixar through baixando. A second request
        // made meanwhile is dropped.
        if (_estado.value.baixando != null) return
        _estado.update { it.copy(baixando = ep.id, progresso = 0) }
        viewModelScope.launch(Dispatchers.IO) {
            val ok = baixarArquivo(ep.url, arquivo(ep.id)) { p ->
                _estado.update { it.copy(progresso = p) }
            }
            // On failure, baixados stays unchanged and the progress indicator is cleared.
            _estado.update { s ->
                s.copy(baixando = null, progresso = null,
                    baixados = if (ok) s.baixados + ep.id else s.baixados)
            }
            // Controller calls are made on the main thread.
            withContext(Dispatchers.Main) {
                // Playback starts even if the download failed, because montarPlaylist falls back
                // to the stream URL. The index is looked up again since the list may have been
                // reloaded, and -1 becomes 0.
                montarPlaylist()
                val idx = _estado.value.episodios.indexOfFirst { it.id == ep.id }
                tocar(if (idx >= 0) idx else 0)
            }
        }
    }

    /**
     * index is a position in episodios.
     */
    fun tocar(index: Int) {
        val mc = controller ?: return
        if (_estado.value.episodios.isEmpty()) return
        // The playlist is rebuilt on every call, so newly downloaded files replace stream URIs
        // before the seek.
        montarPlaylist()
        mc.seekTo(index, 0L)
        mc.playWhenReady = true
        mc.play()
    }

    fun playPause() {
        val mc = controller ?: return
        if (mc.isPlaying) {
            mc.pause()
        } else {
            val eps = _estado.value.episodios
            val atual = mc.currentMediaItem?.mediaId
            // If nothing is loaded, or the current item is not in the list, playback restarts at
            // the first episode instead of resuming.
            if (eps.isNotEmpty() && (atual == null || eps.none { it.id == atual })) {
                tocar(0); return
            }
            if (mc.mediaItemCount == 0) montarPlaylist()
            mc.play()
        }
    }

    /**
     * Both depend on the playlist already in the player and do nothing without a controller.
     */
    fun proximo() { controller?.seekToNextMediaItem() }
    fun anterior() { controller?.seekToPreviousMediaItem() }

    /** Baixa o episódio para tocar off-line. */
    fun baixar(ep: PodcastEpisodio) {
        // Episodes already on disk are skipped, and so are requests made while a download is
        // running.
        if (_estado.value.baixando != null || ep.id in _estado.value.baixados) return
        _estado.update { it.copy(baixando = ep.id, progresso = 0) }
        viewModelScope.launch(Dispatchers.IO) {
            val ok = baixarArquivo(ep.url, arquivo(ep.id)) { p ->
                _estado.update { it.copy(progresso = p) }
            }
            _estado.update { s ->
                s.copy(baixando = null, progresso = null,
                    baixados = if (ok) s.baixados + ep.id else s.baixados)
            }
        }
    }

    // --- armazenamento local ---

    private fun dir(): File = File(getApplication<Application>().filesDir, "podcast").apply { mkdirs() }
    private fun arquivo(id: String) = File(dir(), "$id.mp3")
    /**
     * File names map to ids, so "ep7.mp3" gives "ep7". The file "ep7.mp3.part" does not end in
     * .mp3 and is left out.
     */
    private fun baixadosNoDisco(): Set<String> =
        dir().listFiles().orEmpty().filter { it.name.endsWith(".mp3") }
            .map { it.name.removeSuffix(".mp3") }.toSet()

    /** Baixa a URL para o destino (via .part + rename). Reporta progresso 0..100. */
    private fun baixarArquivo(url: String, destino: File, aoProgresso: (Int) -> Unit = {}): Boolean {
        // The temporary file sits next to the destination. The final name only appears after the
        // rename.
        val tmp = File(destino.parentFile, destino.name + ".part")
        return try {
            val con = URL(url).openConnection() as HttpURLConnection
            con.connectTimeout = 15000
            con.readTimeout = 120000
            // This is -1 when the server sends no length, and then no progress is reported.
            val total = con.contentLengthLong
            var copiado = 0L; var ultimo = -1
            con.inputStream.use { inp ->
                FileOutputStream(tmp).use { out ->
                    val buf = ByteArray(65536); var n: Int
                    // read returns -1 at the end of the stream, which ends the loop.
                    while (inp.read(buf).also { n = it } >= 0) {
                        out.write(buf, 0, n); copiado += n
                        if (total > 0) {
                            // For example, 3,000,000 of 12,000,000 bytes gives 25. The callback
                            // fires only when the whole percent changes.
                            val p = (copiado * 100 / total).toInt()
                            if (p != ultimo) { ultimo = p; aoProgresso(p) }
                        }
                    }
                }
            }
            // The value returned is the result of the rename.
            tmp.renameTo(destino)
        } catch (_: Exception) {
            // Any error, including an HTTP error status raised by inputStream, deletes the partial
            // file and returns false.
            tmp.delete(); false
        }
    }

    override fun onCleared() {
        // Set first, so a connection callback still pending releases its own controller.
        limpo = true
        controller?.removeListener(ouvinte)
        // Fecha só a conexão da UI; a reprodução continua no PodcastService (background).
        controller?.release()
        controller = null
        super.onCleared()
    }
}
