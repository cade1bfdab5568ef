/*
 * Serializable record; absent keys decode to defaults, and url may be null.
 */
package br.com.brinedor.hackertube.data

import kotlinx.serialization.Serializable

@Serializable
data class Autor(
    val tipo: String = "",
    val nome: String = "",
    val url: String? = null
)
