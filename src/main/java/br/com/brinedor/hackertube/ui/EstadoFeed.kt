/*
 * Immutable feed state: a loading flag, the items and an optional error message.
 */
package br.com.brinedor.hackertube.ui

import br.com.brinedor.hackertube.data.ItemFeed

data class EstadoFeed(
    val carregando: Boolean = false,
    val itens: List<ItemFeed> = emptyList(),
    val erro: String? = null,
)
