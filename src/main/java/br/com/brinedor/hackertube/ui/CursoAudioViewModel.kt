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
import br.com.brinedor.hackertube.data.AulaAudio
import br.com.brinedor.hackertube.data.Envelope
import com.google.common.util.concurrent.MoreExecutors
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Viewmodel do PLAYER DE ÁUDIO A FUNDO: toca no serviço em segundo plano.
 * Carrega as aulas COM áudio, conecta no serviço e enfileira a playlist.
 */
class CursoAudioViewModel(app: Application) : AndroidViewModel(app) {
    private val _estado = MutableStateFlow(EstadoCursoAudio())
    val estado = _estado.asStateFlow()
    private var controller: MediaController? = null
    private var limpo = false

    private val ouvinte = object : Player.Listener {
        override fun onMediaItemTransition(item: MediaItem?, reason: Int) = refletir()
        override fun onIsPlayingChanged(isPlaying: Boolean) = refletir()
        override fun onPlaybackStateChanged(state: Int) = refletir()
    }

    init {
        val token = SessionToken(app, ComponentName(app, PodcastService::class.java))
        val future = MediaController.Builder(app, token).buildAsync()
        // The controller connects asynchronously. If the connection fails, controller stays null
        // and every command becomes a no-op.
        future.addListener({
            try {
                val c = future.get()
                // Cleared before the connection was made: onCleared had nothing to release.
                if (limpo) { c.release(); return@addListener }
                c.addListener(ouvinte)
                controller = c
                refletir()
            } catch (_: Exception) {
            }
        }, MoreExecutors.directExecutor())
    }

    /**
     * This does nothing until the controller exists; afterwards every player event copies play
     * state and current id.
     */
    private fun refletir() {
        val c = controller ?: return
        _estado.update {
            it.copy(
                tocando = c.isPlaying,
                idAtual = c.currentMediaItem?.mediaId,
            )
        }
    }

    fun abrir(cursoId: String, cursoNome: String) {
        // If the same course is already loaded, it is not fetched again.
        if (_estado.value.cursoId == cursoId && _estado.value.itens.isNotEmpty()) return
        // Estado novo para o curso; só o que está tocando é mantido.
        _estado.update {
            EstadoCursoAudio(
                carregando = true,
                cursoId = cursoId,
                cursoNome = cursoNome,
                idAtual = it.idAtual,
                tocando = it.tocando,
            )
        }
        viewModelScope.launch {
            try {
                val r = withContext(Dispatchers.IO) {
                    Api.feed.cursoAudio(
                        Envelope("curso_audio", Api.params("curso_id" to cursoId))
                    )
                }
                // Another course was opened meanwhile: this answer is not for the screen now.
                if (_estado.value.cursoId != cursoId) return@launch
                if (!r.status) {
                    _estado.update {
                        it.copy(carregando = false, erro = r.message.ifBlank { "Curso indisponível." })
                    }
                    return@launch
                }
                _estado.update {
                    it.copy(
                        carregando = false,
                        itens = r.itens,
                        semAudio = r.semAudio,
                        bloqueadas = r.bloqueadas,
                        baixados = baixadosNoDisco(cursoId),  // sobrevive a reabrir a tela
                    )
                }
            } catch (_: Exception) {
                if (_estado.value.cursoId != cursoId) return@launch
                _estado.update { it.copy(carregando = false, erro = "Não foi possível carregar os áudios.") }
            }
        }
    }

    /**
     * Aplica a playlist no player. Áudio baixado toca do arquivo local;
     * sem download, cai no streaming. Por isso pode ser
     * chamado de novo após um download — reaponta sem perder o cursoId.
     */
    private fun montarPlaylist() {
        val c = controller ?: return
        val st = _estado.value
        if (st.itens.isEmpty()) return
        val itens = st.itens.map { a ->
            val local = arquivo(st.cursoId, a.id)
            MediaItem.Builder()
                .setUri(if (local.exists()) Uri.fromFile(local) else Uri.parse(a.url))
                .setMediaId(a.id)
                .setMediaMetadata(
                    MediaMetadata.Builder()
                        .setTitle(a.titulo)
                        .setArtist(st.cursoNome)
                        .build()
                )
                .build()
        }
        // This replaces the whole queue, so indexes match st.itens order; a lesson of this course
        // that is playing keeps its place.
        val atual = st.itens.indexOfFirst { it.id == c.currentMediaItem?.mediaId }
        if (atual >= 0) c.setMediaItems(itens, atual, c.currentPosition) else c.setMediaItems(itens)
        c.prepare()
    }

    fun tocar(index: Int) {
        val c = controller ?: return
        // The playlist is rebuilt on each call, so index always refers to the current course's
        // item list.
        montarPlaylist()
        c.seekTo(index, 0)
        c.playWhenReady = true
        c.play()
    }

    fun playPause() {
        val c = controller ?: return
        // This resumes only when the current track belongs to this course.
        if (c.isPlaying) c.pause()
        // Se a faixa atual não é deste curso, tocar(0) monta a playlist; senão só retoma.
        else if (c.currentMediaItem != null && _estado.value.itens.any { it.id == c.currentMediaItem?.mediaId })
            c.play()
        else tocar(0)
    }

    fun proximo() { controller?.seekToNextMediaItem() }
    fun anterior() { controller?.seekToPreviousMediaItem() }

    // ---- Download do ÁUDIO pro celular (escutar sem internet) ----
    // Destino: curso_audio/<cursoId>/<aulaId>.mp3 — nome estável = id da aula,
    // então a playlist acha o local sem manter mapa em memória.

    private fun dir(cursoId: String) =
        File(File(getApplication<Application>().filesDir, "curso_audio"), cursoId).apply { mkdirs() }

    private fun arquivo(cursoId: String, aulaId: String) = File(dir(cursoId), "$aulaId.mp3")

    /** Aulas com MP3 já salvo, lidas do disco (chave do player offline/com internet). */
    private fun baixadosNoDisco(cursoId: String): Set<String> =
        (dir(cursoId).listFiles() ?: emptyArray())
            .filter { it.name.endsWith(".mp3") }
            .map { it.name.removeSuffix(".mp3") }
            .toSet()

    fun baixar(a: AulaAudio) {
        val st = _estado.value
        // Only one download runs at a time, single or batch, and lessons already saved are
        // ignored.
        if (st.baixandoTudo || st.baixandoId != null || a.id in st.baixados) return
        _estado.update { it.copy(baixandoId = a.id, progresso = 0) }
        viewModelScope.launch(Dispatchers.IO) {
            // The course id comes from the state read before launching, so the file lands in that
            // course's folder.
            val ok = baixarArquivo(a.url, arquivo(st.cursoId, a.id)) { p ->
                _estado.update { s -> s.copy(progresso = p) }
            }
            _estado.update {
                it.copy(
                    baixandoId = null,
                    progresso = null,
                    baixados = if (ok && it.cursoId == st.cursoId) it.baixados + a.id else it.baixados,
                )
            }
        }
    }

    /** Baixa em sequência as aulas ainda não salvas. */
    fun baixarTudo() {
        val st = _estado.value
        if (st.baixandoTudo || st.itens.isEmpty()) return
        // This skips what is already on disk; baixados was loaded from the folder in abrir.
        val faltam = st.itens.filter { it.id !in st.baixados }
        if (faltam.isEmpty()) return
        _estado.update { it.copy(baixandoTudo = true, baixadosDe = 0 to faltam.size) }
        viewModelScope.launch(Dispatchers.IO) {
            var feitas = 0
            for (a in faltam) {
                _estado.update {
                    it.copy(
                        baixandoId = a.id,
                        progresso = 0,
                        baixadosDe = feitas to faltam.size,
                    )
                }
                val ok = baixarArquivo(a.url, arquivo(st.cursoId, a.id)) { p ->
                    _estado.update { s -> s.copy(progresso = p) }
                }
                if (ok) {
                    // Only successes count, so the pair can end below the total. A failed lesson
                    // is skipped and the loop goes on.
                    feitas++
                    _estado.update { if (it.cursoId == st.cursoId) it.copy(baixados = it.baixados + a.id) else it }
                }
            }
            _estado.update {
                it.copy(baixandoTudo = false, baixandoId = null, progresso = null, baixadosDe = null)
            }
            // Aqui o áudio baixado vira a fonte: remonta a playlist, se o player toca este curso.
            withContext(Dispatchers.Main) {
                if (_estado.value.itens.any { it.id == controller?.currentMediaItem?.mediaId }) montarPlaylist()
            }
        }
    }

    /** GET do mp3 → arquivo .part, commit por rename ao concluir. */
    private fun baixarArquivo(url: String, destino: File, aoProgresso: (Int) -> Unit = {}): Boolean {
        val tmp = File(destino.parentFile, "${destino.name}.part")
        return try {
            // An HTTP error status makes inputStream throw, which lands in the catch and returns
            // false.
            val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 15_000
                readTimeout = 120_000
            }
            val total = conn.contentLengthLong
            conn.inputStream.use { input ->
                tmp.outputStream().use { out ->
                    val buf = ByteArray(64 * 1024)
                    var lido = 0L
                    var ultimo = -1
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        out.write(buf, 0, n)
                        lido += n
                        // contentLengthLong is -1 when the server sends no length; then no
                        // progress is reported, but the file is still written.
                        if (total > 0) {
                            // Percent of bytes read, e.g. 32768 of 65536 gives 50. The callback
                            // fires only when the value changes, so at most 101 times.
                            val p = (lido * 100 / total).toInt()
                            if (p != ultimo) {
                                ultimo = p
                                aoProgresso(p)
                            }
                        }
                    }
                }
            }
            // Only a finished download gets the .mp3 name; partial files end in .part, so
            // baixadosNoDisco never counts them. The result of renameTo is returned, so a failed
            // rename reports false.
            tmp.renameTo(destino)
        } catch (_: Exception) {
            tmp.delete()
            false
        }
    }

    /**
     * The listener is removed before release, so refletir is never called on a released
     * controller.
     */
    override fun onCleared() {
        limpo = true
        controller?.removeListener(ouvinte)
        controller?.release()
        controller = null
        super.onCleared()
    }
}
