package br.com.brinedor.hackertube.data

import kotlinx.serialization.Serializable

/**
 * Um curso da lista de cursos. Every field has a default, so input missing keys still decodes.
 */
@Serializable
data class CursoItem(
    val id: String = "",
    val nome: String = "",
    val descricao: String = "",
    val gate: String = "livre",
)
