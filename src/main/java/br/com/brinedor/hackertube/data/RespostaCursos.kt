/*
 * Models a course list reply; absent fields decode as false or an empty list.
 */
package br.com.brinedor.hackertube.data

import kotlinx.serialization.Serializable

@Serializable
data class RespostaCursos(
    val status: Boolean = false,
    val autenticado: Boolean = false,
    val itens: List<CursoItem> = emptyList(),
)
