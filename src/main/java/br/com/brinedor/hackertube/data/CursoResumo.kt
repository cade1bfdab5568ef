package br.com.brinedor.hackertube.data

import kotlinx.serialization.Serializable

/**
 * Curso citado por uma aula, um item do feed ou a trilha de áudio; missing keys decode as "".
 */
@Serializable
data class CursoResumo(
    val id: String = "",
    val nome: String = ""
)
