/*
 * Holds a decoded server response for a course's audio lessons, with lesson counts and a status
 * message.
 */
package br.com.brinedor.hackertube.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding still succeeds when the response leaves a key out.
 */
@Serializable
data class RespostaCursoAudio(
    val status: Boolean = false,
    val autenticado: Boolean = false,
    val curso: CursoResumo? = null,
    val itens: List<AulaAudio> = emptyList(),
    @SerialName("total_aulas") val totalAulas: Int = 0,
    @SerialName("sem_audio") val semAudio: Int = 0,
    val bloqueadas: Int = 0,
    val message: String = "",
)
