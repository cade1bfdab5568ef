/*
 * Serializable salt lookup reply; absent fields decode as empty strings.
 */
package br.com.brinedor.hackertube.data

import kotlinx.serialization.Serializable

@Serializable
data class RespostaSalt(
    val salt: String = "",
    val erro: String = ""
)
