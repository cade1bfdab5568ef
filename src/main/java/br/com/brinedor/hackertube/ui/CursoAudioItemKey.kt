package br.com.brinedor.hackertube.ui

import br.com.brinedor.hackertube.data.AulaAudio

// chave de cada item da lista de aulas: repassa índice e aula à função de chave
class CursoAudioItemKey(
    private val itemKey: (Int, AulaAudio) -> Any,
    private val items: List<AulaAudio>,
) : (Int) -> Any {
    /**
     * items[index] throws for an index outside the list; itemKey supplies the key.
     */
    override fun invoke(index: Int): Any = itemKey(index, items[index])
}
