/*
 * Holds one immutable snapshot of an audio course screen: loading and error, the lesson list, and
 * download and playback fields. A default instance starts as loading, and since every field is
 * val, a new state comes from copy().
 */
package br.com.brinedor.hackertube.ui

import br.com.brinedor.hackertube.data.AulaAudio

data class EstadoCursoAudio(
    val carregando: Boolean = true,
    val erro: String? = null,
    val cursoId: String = "",
    val cursoNome: String = "",
    val itens: List<AulaAudio> = emptyList(),
    val semAudio: Int = 0,
    val bloqueadas: Int = 0,
    /** IDs de aula já baixadas. */
    val baixados: Set<String> = emptySet(),
    val baixandoId: String? = null,
    val progresso: Int? = null,
    val baixandoTudo: Boolean = false,
    val baixadosDe: Pair<Int, Int>? = null,
    val idAtual: String? = null,
    val tocando: Boolean = false,
)
