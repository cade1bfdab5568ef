package br.com.brinedor.hackertube.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Envelope JSON com o nome do método chamado e seus parâmetros.
 * Sem parâmetros, usa um objeto JSON vazio.
 */
@Serializable
data class Envelope(
    val method: String,
    val parameters: JsonObject = JsonObject(emptyMap()),
)
