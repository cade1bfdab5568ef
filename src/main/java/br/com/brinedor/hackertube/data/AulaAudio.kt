/*
 * Serializable record whose fields all have defaults, so absent keys decode to empty strings or
 * zero duracao.
 */
package br.com.brinedor.hackertube.data

import kotlinx.serialization.Serializable

@Serializable
data class AulaAudio(
    val id: String = "",
    val titulo: String = "",
    val modulo: String = "",
    val duracao: Int = 0,
    val url: String = ""
)
