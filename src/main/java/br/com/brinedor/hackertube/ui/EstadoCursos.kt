/*
 * Immutable course-list state with a login flag; a default instance is not loading.
 */
package br.com.brinedor.hackertube.ui

import br.com.brinedor.hackertube.data.CursoItem

data class EstadoCursos(
    val carregando: Boolean = false,
    val itens: List<CursoItem> = emptyList(),
    val autenticado: Boolean = false,
    val erro: String? = null,
)
