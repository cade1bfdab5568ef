package br.com.brinedor.hackertube.ui

/** Resumo de um grupo offline: número de arquivos e total em bytes. */
data class GrupoOffline(val arquivos: Int, val bytes: Long)
