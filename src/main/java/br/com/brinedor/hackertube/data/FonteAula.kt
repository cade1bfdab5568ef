package br.com.brinedor.hackertube.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Fonte de vídeo de uma aula. */
@Serializable
data class FonteAula(
    val modo: String = "",
    val url: String = "",
    @SerialName("video_id") val videoId: String = "",
)
