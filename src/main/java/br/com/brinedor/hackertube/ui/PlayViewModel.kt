/*
 * Loads up to 20 highlighted videos through the remote API into an EstadoPlay state flow and keeps
 * the list across repeated calls.
 */
package br.com.brinedor.hackertube.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import br.com.brinedor.hackertube.data.Api
import br.com.brinedor.hackertube.data.Envelope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Carrega a lista de destaques via API destaques. */
class PlayViewModel : ViewModel() {

    private val _estado = MutableStateFlow(EstadoPlay())
    val estado = _estado.asStateFlow()

    fun carregar(forcar: Boolean = false) {
        // A non-empty list is reused unless forcar is true; an empty result gets refetched.
        if (!forcar && _estado.value.videos.isNotEmpty()) return
        _estado.value = _estado.value.copy(carregando = true, erro = null)
        viewModelScope.launch {
            try {
                val r = Api.feed.destaques(Envelope("destaques", Api.params("limite" to 20)))
                // Success builds a fresh state, clearing any earlier error.
                _estado.value = EstadoPlay(carregando = false, videos = r.itens)
            } catch (e: Exception) {
                _estado.value = _estado.value.copy(
                    carregando = false,
                    erro = "Não foi possível carregar os vídeos."
                )
            }
        }
    }
}
