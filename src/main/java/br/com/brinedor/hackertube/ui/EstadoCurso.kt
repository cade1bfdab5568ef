/*
 * Holds the course screen's state: loading flag, fetched details, or error message.
 */
package br.com.brinedor.hackertube.ui

import br.com.brinedor.hackertube.data.RespostaCursoDetalhe

data class EstadoCurso(
    val carregando: Boolean = false,
    val dados: RespostaCursoDetalhe? = null,
    val erro: String? = null
)
