/*
 * Serializable login response; any missing JSON key decodes to false, an empty string or a default
 * PessoaApp.
 */
package br.com.brinedor.hackertube.data

import kotlinx.serialization.Serializable

@Serializable
data class RespostaLogin(
    val status: Boolean = false,
    val token: String = "",
    val pessoa: PessoaApp = PessoaApp(),
    val message: String = "",
    val erro: String = ""
)
