package br.com.brinedor.hackertube

import androidx.media3.ui.PlayerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class CursoTest : TesteApp() {
    @Test
    fun cursoAgrupaPorModuloEAulaBloqueadaExplica() {
        abrir()
        aba("Cursos")
        esperar("Entre na sua conta", exato = false)
        tocar("Linux do zero")
        esperar("MÓDULO 1 · PRIMEIROS PASSOS")
        esperar("MÓDULO 2 · SISTEMA")
        esperar("3 aulas · 1 liberadas para você")
        tocar("Permissões de arquivos")
        esperar("Aula bloqueada")
        esperar("Conclua as aulas anteriores deste curso para liberar esta.")
        tocar("OK")
        tocar("O que é o terminal")
        esperar("Sobre esta aula")
        // Modo hls: o player nativo.
        assertEquals(1, views(PlayerView::class.java).size)
    }

    @Test
    fun cursoPagoSemLoginEPreviaEAbreYoutubeOuIndisponivel() {
        abrir()
        aba("Cursos")
        tocar("Pentest profissional")
        esperar("3 aulas · 2 liberadas para você (prévia)")
        tocar("Montando o laboratório")
        tocar("▶  Assistir no YouTube")
        abriuLink("https://www.youtube.com/watch?v=labo0001")
        voltarPeloSistema()
        tocar("Escrevendo o relatório")
        esperar("Vídeo indisponível.")
        assertTrue(views(PlayerView::class.java).isEmpty())
    }
}
