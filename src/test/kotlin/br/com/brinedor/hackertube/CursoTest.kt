/*
 * Checks the course detail screen: lessons grouped by module, locked lessons that explain why, the
 * native player for hls lessons, the module title in a short window, and the paid-course preview
 * without login.
 */
package br.com.brinedor.hackertube

import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToIndex
import androidx.media3.ui.PlayerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config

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

    /** A short window (split screen): lessons scroll away and back; a module's title stays over its first lesson. */
    @Test
    @Config(qualifiers = "w411dp-h200dp")
    fun tituloDoModuloFicaSobreSuaPrimeiraAulaAoRolar() {
        abrir()
        aba("Cursos")
        rolarAte("Linux do zero")
        tocar("Linux do zero")
        esperar("3 aulas · 1 liberadas para você")
        // One lesson at a time, down to the last and back up to the first.
        for (i in listOf(1, 2, 3, 2, 1)) tela.onNode(hasScrollAction()).performScrollToIndex(i)
        esperar("O que é o terminal")
        // Exactly one title node must exist after scrolling back up, and it must end at or above
        // the first lesson's top, so the header is neither duplicated nor drawn over the lesson.
        val titulos = tela.onAllNodes(hasText("MÓDULO 1 · PRIMEIROS PASSOS")).fetchSemanticsNodes()
        assertEquals(1, titulos.size)
        val aula = tela.onNode(hasText("O que é o terminal")).fetchSemanticsNode()
        assertTrue(titulos[0].boundsInRoot.bottom <= aula.boundsInRoot.top)
    }

    @Test
    fun cursoPagoSemLoginEPreviaEAbreYoutubeOuIndisponivel() {
        abrir()
        aba("Cursos")
        tocar("Pentest profissional")
        // Without login the paid course shows a preview, with two of its three lessons open.
        esperar("3 aulas · 2 liberadas para você (prévia)")
        tocar("Montando o laboratório")
        tocar("▶  Assistir no YouTube")
        abriuLink("https://www.youtube.com/watch?v=labo0001")
        voltarPeloSistema()
        tocar("Escrevendo o relatório")
        esperar("Vídeo indisponível.")
        // A lesson with no playable video shows the notice and creates no PlayerView.
        assertTrue(views(PlayerView::class.java).isEmpty())
    }
}
