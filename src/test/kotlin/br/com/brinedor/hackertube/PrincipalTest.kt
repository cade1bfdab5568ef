/*
 * Checks MainActivity's main screen through the TesteApp helpers: the tab bar's order and its
 * default selection, that switching tabs replaces both title and content, that back navigation
 * works the same from the system dispatcher and from the on-screen arrow, and that three API
 * methods are requested again when the activity comes back to RESUMED. Each test first calls
 * abrir(), which binds PodcastService and launches the activity. Content arrives from the stub
 * server over HTTP, so each check waits through esperar or esperarQue instead of asserting at
 * once.
 */
package br.com.brinedor.hackertube

import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.lifecycle.Lifecycle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class PrincipalTest : TesteApp() {
    /**
     * A title counts only if its text is on a node that is not selectable, so a tab with the same
     * label, such as "Alertas", does not satisfy it.
     */
    private fun titulo(t: String) = tela.onAllNodes(hasText(t) and !isSelectable()).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun abreNaAbaPlayComABarraDeAbas() {
        abrir()
        // Takes the first Text of each selectable node in tree order, so the assertion below also
        // fixes the order of the tabs.
        val abas = tela.onAllNodes(isSelectable()).fetchSemanticsNodes().map { it.config[androidx.compose.ui.semantics.SemanticsProperties.Text].first().text }
        assertEquals(listOf("Play", "Timeline", "Notícias", "Alertas", "Cursos", "Podcast"), abas)
        tela.onNode(hasText("Play") and isSelectable()).assertIsSelected()
        esperar("Wireshark para iniciantes")
        tocarIcone("Configuracoes")
        esperar("Conta")
        assertTrue(titulo("Configuracoes"))
    }

    @Test
    fun trocarDeAbaMudaOTituloEOConteudo() {
        abrir()
        esperar("Wireshark para iniciantes")
        aba("Alertas")
        esperar("Falha crítica no servidor SSH")
        assertTrue(titulo("Alertas"))
        assertFalse(existe("Wireshark para iniciantes"))
        assertFalse(existe("Vazamento em loja online"))
    }

    @Test
    fun voltarSegueAsMesmasRegrasNoSistemaENaSeta() {
        abrir()
        // Runs the same path twice: first with the dispatcher's back press, then with the "Voltar"
        // icon. The second pass starts on the screen where the first one ended.
        for (peloSistema in listOf(true, false)) {
            val voltar = { if (peloSistema) voltarPeloSistema() else tocarIcone("Voltar") }
            // Aula aberta do curso volta ao curso; o modo áudio também; o curso volta às abas.
            aba("Cursos")
            tocar("Linux do zero")
            tocar("O que é o terminal")
            esperar("Sobre esta aula")
            voltar()
            tocar("Ouvir o curso (modo áudio)")
            esperar("ÁUDIO DO CURSO")
            voltar()
            esperar("Ouvir o curso (modo áudio)")
            voltar()
            esperar("Linux do zero")
            assertTrue(titulo("Cursos"))
            // Aula aberta da timeline volta às abas.
            aba("Timeline")
            rolarAte("Permissões de arquivos")
            tocar("Permissões de arquivos")
            // Matches a substring, so only the start of the blocking message has to appear.
            esperar("Conclua as aulas anteriores", exato = false)
            voltar()
            esperar("AULA · Linux do zero")
            assertTrue(titulo("Timeline"))
            // Configurações volta às abas.
            tocarIcone("Configuracoes")
            esperar("Conta")
            voltar()
            esperar("AULA · Linux do zero")
        }
    }

    @Test
    fun voltarParaOAppRecarregaCursosFeedEPodcast() {
        abrir()
        esperar("Wireshark para iniciantes")
        val metodos = listOf("curso_listar", "feed", "podcast")
        // Waits until each method has been counted at least once, so the snapshot below is not
        // taken before the first loads finish.
        esperarQue { metodos.all { (stub.chamadas[it] ?: 0) > 0 } }
        val antes = metodos.map { stub.chamadas[it] ?: 0 }
        // Going to CREATED and then back to RESUMED takes the activity through stop and restart.
        moverPara(Lifecycle.State.CREATED)
        moverPara(Lifecycle.State.RESUMED)
        // Each count must rise above its own snapshot, so all three methods have to be requested
        // again, not just one of them.
        esperarQue { metodos.zip(antes).all { (m, n) -> (stub.chamadas[m] ?: 0) > n } }
    }
}
