/*
 * Holds a serializable reference whose fields all have defaults, so missing ones still decode.
 */
package br.com.brinedor.hackertube.data

import kotlinx.serialization.Serializable

@Serializable
data class Referencia(
    val titulo: String = "",
    val url: String = "",
    val organizacao: String = ""
)
