/*
 * Checks sign-in and sign-out end to end against the stub: what Sessao keeps, how many calls reach
 * the server, and how the course lists react to the session.
 */
package br.com.brinedor.hackertube

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTextInput
import br.com.brinedor.hackertube.data.Api
import br.com.brinedor.hackertube.data.Sessao
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test

class LoginTest : TesteApp() {
    @Test
    fun loginCertoSalvaASessaoEOsCursosVoltamAutenticados() {
        abrir()
        aba("Cursos")
        esperar("Entre na sua conta", exato = false)
        entrar("ana@exemplo.com", "senha-da-ana")
        esperar("Linux do zero")
        assertFalse(existe("Entre na sua conta", exato = false))
        assertEquals("Ana Hacker", Sessao.nome(app))
        tocar("Linux do zero")
        // A sessão vale no servidor: a aula concluída libera a seguinte.
        esperar("3 aulas · 2 liberadas para você")
        voltarPeloSistema()
        tocarIcone("Configuracoes")
        esperar("Ana Hacker")
    }

    @Test
    fun senhaErradaOuEmailDesconhecidoNaoSalvamNada() {
        abrir()
        entrar("ana@exemplo.com", "senha-errada")
        esperar("E-mail ou senha incorretos.")
        // Appending x to the e-mail field turns it into an unknown address, and TelaLogin stops
        // that attempt after findSalt. The login count therefore stays at one, from the wrong
        // password.
        tela.onNode(hasSetTextAction() and hasText("ana@exemplo.com")).performTextInput("x")
        tocar("Entrar")
        esperar("E-mail não cadastrado.")
        assertNull(Api.token)
        assertEquals("", Sessao.nome(app))
        assertEquals(1, stub.chamadas["login"] ?: 0)
    }

    @Test
    fun campoVazioNaoChegaAoServidor() {
        abrir()
        val antes = stub.chamadas["findSalt"] ?: 0
        entrar("ana@exemplo.com", "")
        esperar("Informe o e-mail e a senha.")
        // TelaLogin rejects an empty password before any request, so the findSalt count must not
        // move.
        assertEquals(antes, stub.chamadas["findSalt"] ?: 0)
    }

    @Test
    fun sairLimpaASessaoERecarregaAsListas() {
        abrir()
        entrar("ana@exemplo.com", "senha-da-ana")
        esperar("Wireshark para iniciantes")
        tocarIcone("Configuracoes")
        val antes = stub.chamadas["curso_listar"] ?: 0
        tocar("Sair da conta")
        esperar("Você não está conectado")
        assertNull(Api.token)
        assertEquals("", Sessao.nome(app))
        // Signing out must trigger a new course list request, which shows up as a higher call
        // count.
        esperarQue { (stub.chamadas["curso_listar"] ?: 0) > antes }
    }

    @Test
    fun soQuemPagaAbreTodasAsAulasDoCursoPago() {
        abrir()
        entrar("bruno@exemplo.com", "senha-do-bruno")
        aba("Cursos")
        tocar("Pentest profissional")
        esperar("3 aulas · 2 liberadas para você")
        voltarPeloSistema()
        // Marking the user as paying on the stub and then reopening the course must show all three
        // lessons, without a new login.
        stub.pagantes += "bruno@exemplo.com"
        tocar("Pentest profissional")
        esperar("3 aulas · 3 liberadas para você")
    }
}
