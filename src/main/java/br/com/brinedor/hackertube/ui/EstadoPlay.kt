/*
 * Immutable video-list state whose default instance starts loading, with no error.
 */
package br.com.brinedor.hackertube.ui

import br.com.brinedor.hackertube.data.VideoDestaque

data class EstadoPlay(
    val carregando: Boolean = true,
    val erro: String? = null,
    val videos: List<VideoDestaque> = emptyList(),
)
