/*
 * Loads feed items, optionally filtered by type, and publishes them as a read-only state flow.
 * Each carregar call records its filter and marks loading before fetching in a coroutine. Replies
 * for a filter that a later call replaced are discarded.
 */
package br.com.brinedor.hackertube.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import br.com.brinedor.hackertube.data.Api
import br.com.brinedor.hackertube.data.Envelope
import br.com.brinedor.hackertube.data.RespostaFeed
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class FeedViewModel : ViewModel() {
    private val _estado = MutableStateFlow(EstadoFeed())
    val estado: StateFlow<EstadoFeed> = _estado.asStateFlow()

    private var ultimoFiltro: String? = null

    fun carregar(tipo: String? = null, forcar: Boolean = false) {
        // Skips the fetch when the filter is unchanged and items are already loaded, unless forcar
        // is set; an empty list always refetches.
        if (!forcar && tipo == ultimoFiltro && _estado.value.itens.isNotEmpty()) return
        // Set before launching so the coroutine can tell whether a newer call replaced this
        // filter.
        ultimoFiltro = tipo
        _estado.value = _estado.value.copy(carregando = true, erro = null)
        viewModelScope.launch {
            try {
                val parametros = if (tipo == null) {
                    Api.params("limite" to 30)
                } else {
                    Api.params("limite" to 30, "tipo" to tipo)
                }
                val r: RespostaFeed = Api.feed.feed(Envelope("feed", parametros))
                // An answer for a filter that is no longer the current one is dropped.
                if (tipo != ultimoFiltro) return@launch
                // Builds a fresh state, so no field from earlier loads remains.
                _estado.value = EstadoFeed(carregando = false, itens = r.itens)
            } catch (e: Exception) {
                if (tipo != ultimoFiltro) return@launch
                // Keeps the previous items on failure, so the last list stays visible alongside
                // the error.
                _estado.value = _estado.value.copy(
                    carregando = false,
                    erro = "N\u00e3o foi poss\u00edvel carregar. Verifique sua conex\u00e3o.",
                )
            }
        }
    }
}
