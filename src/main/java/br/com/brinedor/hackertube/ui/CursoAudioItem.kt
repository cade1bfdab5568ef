/*
 * Renders one row of the audio lesson list from the lesson at the given index and the current
 * state snapshot. Taps go to the view model, which plays by index or downloads that lesson.
 */
package br.com.brinedor.hackertube.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import br.com.brinedor.hackertube.data.AulaAudio

// conteúdo de cada item da lista de aulas em áudio
class CursoAudioItem(
    private val items: List<AulaAudio>,
    private val vm: CursoAudioViewModel,
    private val estado: State<EstadoCursoAudio>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        val aula = items[i]
        // Reading estado.value during composition makes this row recompose whenever the state
        // changes.
        val state = estado.value
        LinhaAulaAudio(
            audio = aula,
            numero = i + 1,
            ativo = state.idAtual == aula.id,
            tocando = state.tocando && state.idAtual == aula.id,
            baixado = aula.id in state.baixados,
            baixando = state.baixandoId == aula.id,
            onClick = { vm.tocar(i) },
            onBaixar = { vm.baixar(aula) },
        )
    }
}
