/*
 * Loads one course's details and exposes the result as an EstadoCurso that holds just one of three
 * things: a loading flag, the data, or an error. Each call to abrir replaces the whole state
 * before the request and again when it finishes.
 */
package br.com.brinedor.hackertube.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import br.com.brinedor.hackertube.data.Api
import br.com.brinedor.hackertube.data.Envelope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class CursoViewModel : ViewModel() {
    internal val _estado = MutableStateFlow(EstadoCurso())
    val estado: StateFlow<EstadoCurso> = _estado.asStateFlow()

    fun abrir(cursoId: String) {
        // Replacing the state first drops any earlier course's data or error while the new one
        // loads.
        _estado.value = EstadoCurso(carregando = true)
        viewModelScope.launch {
            try {
                val r = Api.feed.cursoDetalhe(
                    Envelope("curso_detalhe", Api.params("curso_id" to cursoId))
                )
                // A blank message falls back to the default text.
                _estado.value = if (r.status) EstadoCurso(dados = r)
                else EstadoCurso(erro = r.message.ifBlank { "Curso não encontrado." })
            } catch (e: Exception) {
                _estado.value = EstadoCurso(erro = "Não foi possível abrir o curso.")
            }
        }
    }
}
