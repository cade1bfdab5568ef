/*
 * Serializable feed response; absent JSON keys decode to false or an empty item list.
 */
package br.com.brinedor.hackertube.data

import kotlinx.serialization.Serializable

@Serializable
data class RespostaFeed(
    val status: Boolean = false,
    val autenticado: Boolean = false,
    val itens: List<ItemFeed> = emptyList()
)
