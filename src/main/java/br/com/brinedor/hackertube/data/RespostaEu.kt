/*
 * Serializable response carrying a status flag, a PessoaApp and a pago flag, with absent fields
 * taking their defaults.
 */
package br.com.brinedor.hackertube.data

import kotlinx.serialization.Serializable

@Serializable
data class RespostaEu(
    val status: Boolean = false,
    val pessoa: PessoaApp = PessoaApp(),
    val pago: Boolean = false
)
