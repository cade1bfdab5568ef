/*
 * Immutable podcast screen state: loading flag, error, episodes, downloaded ids, the current
 * download and its progress, and playback.
 */
package br.com.brinedor.hackertube.ui

import br.com.brinedor.hackertube.data.PodcastEpisodio

data class EstadoPodcast(
    val carregando: Boolean = true,
    val erro: String? = null,
    val episodios: List<PodcastEpisodio> = emptyList(),
    val baixados: Set<String> = emptySet(),
    val baixando: String? = null,
    val progresso: Int? = null,
    val idAtual: String? = null,
    val tocando: Boolean = false,
)
