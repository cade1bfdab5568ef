/*
 * Fetches the course list and keeps it in the state flow, so later calls skip the network unless
 * forced. On failure the existing items stay, the loading flag is cleared and an error is set.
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

class CursosViewModel : ViewModel() {
    private val _estado = MutableStateFlow(EstadoCursos())
    val estado: StateFlow<EstadoCursos> = _estado.asStateFlow()

    fun carregar(forcar: Boolean = false) {
        // With forcar false, a non-empty list returns early. An empty list, including one that
        // loaded with no courses, is fetched again.
        if (!forcar && _estado.value.itens.isNotEmpty()) return
        _estado.value = _estado.value.copy(carregando = true, erro = null)
        viewModelScope.launch {
            try {
                val r = Api.feed.cursos(Envelope("curso_listar", Api.params()))
                _estado.value = EstadoCursos(itens = r.itens, autenticado = r.autenticado)
            } catch (e: Exception) {
                _estado.value = _estado.value.copy(
                    carregando = false,
                    erro = "Não foi possível carregar os cursos."
                )
            }
        }
    }
}
