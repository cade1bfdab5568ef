/*
 * Holds one decoded article response, with a status flag, message, text fields, cover credit and a
 * list of references.
 */
package br.com.brinedor.hackertube.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization treats each JSON key as optional, and the
 * cover credit is read from the "capa_credito" key.
 */
@Serializable
data class RespostaMateria(
    val status: Boolean = false,
    val message: String = "",
    val id: String = "",
    val titulo: String = "",
    val corpo: String = "",
    val capa: String = "",
    @SerialName("capa_credito") val capaCredito: String = "",
    val fonte: String = "",
    val quando: String = "",
    val referencias: List<Referencia> = emptyList()
)
