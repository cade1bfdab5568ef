/*
 * Serializable reply carrying status, nonce, url and message, each falling back to its default
 * when absent.
 */
package br.com.brinedor.hackertube.data

import kotlinx.serialization.Serializable

@Serializable
data class RespostaNonce(
    val status : Boolean = false,
    val nonce: String = "",
    val url: String = "",
    val message: String = ""
)
