/*
 * Serializable response holding a status flag and a VideoDestaque list, with any missing field
 * decoded to its default.
 */
package br.com.brinedor.hackertube.data

import kotlinx.serialization.Serializable

@Serializable
data class RespostaDestaques(
    val status: Boolean = false,
    val itens: List<VideoDestaque> = emptyList()
)
