/*
 * Serializable reply to lesson progress calls; absent fields take these defaults.
 */
package br.com.brinedor.hackertube.data

import kotlinx.serialization.Serializable

@Serializable
data class RespostaProgresso(
    val status: Boolean = false,
    val restante: Int = 0,
    val message: String = ""
)
