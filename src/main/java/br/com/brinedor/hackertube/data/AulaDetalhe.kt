/*
 * Serializable detail record whose absent fields decode to defaults: empty strings, zero duracao,
 * null curso and false concluida.
 */
package br.com.brinedor.hackertube.data

import kotlinx.serialization.Serializable

@Serializable
data class AulaDetalhe(
    val id: String = "",
    val titulo: String = "",
    val descricao: String = "",
    val duracao: Int = 0,
    val curso: CursoResumo? = null,
    val concluida: Boolean = false
)
