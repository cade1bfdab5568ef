/*
 * Serializable record whose fields all have defaults, so decoding accepts input lacking any key;
 * only capa may be null.
 */
package br.com.brinedor.hackertube.data

import kotlinx.serialization.Serializable

@Serializable
data class AulaItem(
    val id: String = "",
    val titulo: String = "",
    val capa: String? = null,
    val duracao: Int = 0,
    val modulo: String = "",
    val concluida: Boolean = false,
    val liberada: Boolean = false,
    val motivo: String = "",
    val explicacao: String = ""
)
