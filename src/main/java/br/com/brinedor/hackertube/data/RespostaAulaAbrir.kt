package br.com.brinedor.hackertube.data

import kotlinx.serialization.Serializable

/**
 * Todos os campos têm default: campos ausentes na resposta
 * ficam com o valor padrão.
 */
@Serializable
data class RespostaAulaAbrir(
    val status: Boolean = false,
    val aula: AulaDetalhe = AulaDetalhe(),
    val fonte: FonteAula = FonteAula(),
    val motivo: String = "",
    val message: String = ""
)
