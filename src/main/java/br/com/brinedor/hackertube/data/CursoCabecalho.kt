/*
 * Holds a serializable course header; every property has a default value.
 */
package br.com.brinedor.hackertube.data

import kotlinx.serialization.Serializable

/**
 * Defaults let kotlinx decoding accept input missing any of these keys.
 */
@Serializable
data class CursoCabecalho(
    val id: String = "",
    val nome: String = "",
    val descricao: String = "",
    val capa: String? = null,
    val gate: String = "livre",
)
