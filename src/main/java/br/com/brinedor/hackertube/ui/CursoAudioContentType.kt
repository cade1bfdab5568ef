package br.com.brinedor.hackertube.ui

import br.com.brinedor.hackertube.data.AulaAudio

// tipo de conteúdo de cada item da lista de aulas: sempre nulo
class CursoAudioContentType(private val items: List<AulaAudio>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The read throws for an index outside the list; otherwise the type is always null.
        items[index]
        return null
    }
}
