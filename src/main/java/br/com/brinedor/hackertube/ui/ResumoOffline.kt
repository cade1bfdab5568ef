package br.com.brinedor.hackertube.ui

// Resumo do conteudo baixado para uso offline, separado em podcasts e cursos.
data class ResumoOffline(
    val podcast: GrupoOffline = GrupoOffline(0, 0),
    val curso: GrupoOffline = GrupoOffline(0, 0)
) {
    val total: Long get() = podcast.bytes + curso.bytes
    /**
     * This counts files, not bytes, so files of zero bytes still count as content.
     */
    val vazio: Boolean get() = podcast.arquivos == 0 && curso.arquivos == 0
}
