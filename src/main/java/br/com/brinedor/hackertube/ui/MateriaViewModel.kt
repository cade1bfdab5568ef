/*
 * Loads one article through the remote API on the IO dispatcher and publishes it as an
 * EstadoMateria state flow. If the call fails or answers with a false status, it falls back to a
 * JSON copy saved earlier under filesDir/materias. baixar saves whatever article the state
 * currently holds, so it does nothing until carregar has loaded one.
 */
package br.com.brinedor.hackertube.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import br.com.brinedor.hackertube.data.Api
import br.com.brinedor.hackertube.data.Envelope
import br.com.brinedor.hackertube.data.RespostaMateria
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Matéria + download offline cacheado em um arquivo JSON.
 */
class MateriaViewModel(app: Application) : AndroidViewModel(app) {

    private val _estado = MutableStateFlow(EstadoMateria())
    val estado = _estado.asStateFlow()

    private val json = Json { ignoreUnknownKeys = true }

    private fun dir(): File = File(getApplication<Application>().filesDir, "materias")
    private fun arquivo(id: String): File = File(dir(), "$id.json")

    fun carregar(id: String) {
        // Replacing the whole state clears any earlier article, error or download flags before the
        // new load starts.
        _estado.update { EstadoMateria(carregando = true) }
        viewModelScope.launch {
            val arq = arquivo(id)
            // The file check happens before the request, so the same flag picks the fallback and
            // marks the article as already downloaded.
            val local = arq.exists()
            try {
                val r = withContext(Dispatchers.IO) {
                    Api.feed.materiaAbrir(Envelope("materia_abrir", Api.params("id" to id)))
                }
                if (r.status) _estado.update { it.copy(carregando = false, materia = r, offline = false, baixada = local) }
                else abrirLocalOuErro(id, local, "Matéria indisponível.")
            } catch (e: Exception) {
                abrirLocalOuErro(id, local, "Sem conexão.")
            }
        }
    }

    private fun abrirLocalOuErro(id: String, temLocal: Boolean, msgRede: String) {
        if (temLocal) {
            try {
                // Any read or decode failure falls through, so a corrupt file yields the network
                // error message.
                val r = json.decodeFromString<RespostaMateria>(arquivo(id).readText())
                _estado.update { it.copy(carregando = false, materia = r, offline = true, baixada = true) }
                return
            } catch (_: Exception) { /* cai no erro abaixo */ }
        }
        // Only carregando and erro change here, so the earlier fields stay as copied.
        _estado.update { it.copy(carregando = false, erro = msgRede) }
    }

    /** Persiste a mesma resposta em um arquivo local. */
    fun baixar() {
        val m = _estado.value.materia ?: return
        // Blocks a second write while one is running or after the file already exists.
        if (_estado.value.baixando || _estado.value.baixada) return
        _estado.update { it.copy(baixando = true) }
        viewModelScope.launch(Dispatchers.IO) {
            val ok = try {
                dir().mkdirs()
                arquivo(m.id).writeText(json.encodeToString(m))
                true
            } catch (_: Exception) { false }
            // A failed write never clears an existing downloaded flag.
            _estado.update { it.copy(baixando = false, baixada = ok || it.baixada) }
        }
    }
}
