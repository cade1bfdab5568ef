package br.com.brinedor.hackertube.data

import kotlinx.serialization.Serializable

// Dados da versao publicada do app.
@Serializable
data class VersaoPublicada(
    val versionCode: Int = 0,
    val versionName: String = "",
    val url: String = "",
    val notas: String = ""
)
