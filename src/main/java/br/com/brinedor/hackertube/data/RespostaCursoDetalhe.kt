/*
 * Models a course detail reply with header and lessons; any field missing from the input decodes
 * to its default.
 */
package br.com.brinedor.hackertube.data

import kotlinx.serialization.Serializable

@Serializable
data class RespostaCursoDetalhe(
    val status: Boolean = false,
    val autenticado: Boolean = false,
    val curso: CursoCabecalho = CursoCabecalho(),
    val aulas: List<AulaItem> = emptyList(),
    val continuar: String = "",
    val message: String = "",
)
