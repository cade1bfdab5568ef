/*
 * Holds id, titulo, duracao and url; decoding uses these defaults for absent keys.
 */
package br.com.brinedor.hackertube.data

import kotlinx.serialization.Serializable

@Serializable
data class PodcastEpisodio(
    val id: String = "",
    val titulo: String = "",
    val duracao: Int = 0,
    val url: String = ""
)
