package br.com.brinedor.hackertube.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Item heterogêneo do feed. Um único modelo plano: os campos
 *  não usados pelo `tipo` chegam vazios/nulos/0. */
@Serializable
data class ItemFeed(
    val tipo: String = "",
    val id: String = "",
    val titulo: String = "",
    val resumo: String = "",
    val quando: String? = null,
    val autor: Autor = Autor(),
    val url: String? = null,
    val curso: CursoResumo? = null,
    val duracao: Int = 0,
    val capa: String? = null,
    val gate: String = "livre",
    val severidade: Int = 0,
    @SerialName("severidade_rotulo") val severidadeRotulo: String = "",
    val propria: Int = 0,
)
