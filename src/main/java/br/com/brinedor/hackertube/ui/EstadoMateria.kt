package br.com.brinedor.hackertube.ui

import br.com.brinedor.hackertube.data.RespostaMateria

/**
 * Starts loading with no material; offline, baixada and baixando all begin false.
 */
data class EstadoMateria(
    val carregando: Boolean = true,
    val erro: String? = null,
    val materia: RespostaMateria? = null,
    /** true quando o material exibido é uma cópia local. */
    val offline: Boolean = false,
    /** Conteúdo salvo neste aparelho. */
    val baixada: Boolean = false,
    val baixando: Boolean = false,
)
