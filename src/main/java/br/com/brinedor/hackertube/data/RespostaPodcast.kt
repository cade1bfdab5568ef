/*
 * Serializable reply pairing a status flag with a list of podcast episodes, which defaults to
 * empty.
 */
package br.com.brinedor.hackertube.data

import kotlinx.serialization.Serializable

@Serializable
data class RespostaPodcast(
    val status: Boolean = false,
    val itens: List<PodcastEpisodio> = emptyList()
)
