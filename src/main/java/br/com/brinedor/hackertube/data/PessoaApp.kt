/*
 * Holds id, name and livre; decoding fills any absent field from its default.
 */
package br.com.brinedor.hackertube.data

import kotlinx.serialization.Serializable

@Serializable
data class PessoaApp(
    val id: String = "",
    val name: String = "",
    val livre: Int = 1
)
