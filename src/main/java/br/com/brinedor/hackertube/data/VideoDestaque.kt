package br.com.brinedor.hackertube.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// Video em destaque; capa e quando sao opcionais.
@Serializable
data class VideoDestaque(
    val id: String = "",
    val titulo: String = "",
    @SerialName("video_id") val videoId: String = "",
    val url: String = "",
    val capa: String? = null,
    val quando: String? = null
)
