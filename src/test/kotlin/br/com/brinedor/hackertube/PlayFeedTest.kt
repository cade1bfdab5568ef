/*
 * Checks the Play highlights and the Timeline feed. It covers opening links and YouTube, error and
 * retry with the server stopped, the feed's item types and filter tabs, a late response from
 * another filter, and where each kind of feed item leads.
 */
package br.com.brinedor.hackertube

import org.junit.Assert.assertFalse
import org.junit.Test

class PlayFeedTest : TesteApp() {
    @Test
    fun playMostraOsDestaquesEAbreOLinkOuOYoutube() {
        abrir()
        tocar("Wireshark para iniciantes")
        abriuLink("https://video.exemplo.com/wireshark")
        tocar("Nmap na prática")
        abriuLink("https://www.youtube.com/watch?v=nmap0001")
    }

    @Test
    fun semServidorPlayEFeedMostramErroETentamDeNovo() {
        // The stub is stopped before the first load, so Play starts on its error; each screen must
        // recover through its own retry.
        stub.parar()
        abrir()
        esperar("Não foi possível carregar os vídeos.")
        stub.iniciar()
        tocar("Tentar de novo")
        esperar("Wireshark para iniciantes")
        stub.parar()
        aba("Timeline")
        esperar("Não foi possível carregar. Verifique sua conexão.")
        stub.iniciar()
        tocar("Tentar de novo")
        esperar("Falha crítica no servidor SSH")
    }

    @Test
    fun timelineTemTodosOsTiposEAsAbasFiltram() {
        abrir()
        aba("Timeline")
        esperar("ALERTA · CRÍTICA")
        esperar("AULA · Linux do zero")
        rolarAte("REDAÇÃO")
        rolarAte("JORNAL TECH")
        aba("Notícias")
        esperar("Vazamento em loja online")
        // The Notícias filter must leave out both alert items and lesson items.
        assertFalse(existe("ALERTA", exato = false))
        assertFalse(existe("AULA ·", exato = false))
    }

    @Test
    fun respostaAtrasadaDeOutroFiltroNaoTomaALista() {
        abrir()
        // Holds only the request for the alerta filter, so its answer arrives after Notícias has
        // loaded, and the alert item must never appear.
        stub.reter = { "\"alerta\"" in it }
        aba("Alertas")
        // The start's own load, then the held one.
        esperarQue { stub.chamadas["feed"] == 2 }
        aba("Notícias")
        esperar("Vazamento em loja online")
        stub.reter = { false }
        nuncaEm { existe("Falha crítica no servidor SSH") }
    }

    @Test
    fun feedAbreAMateriaPropriaAAulaEOLinkDosOutros() {
        abrir()
        aba("Timeline")
        rolarAte("Como funciona um ataque de força bruta")
        tocar("Como funciona um ataque de força bruta")
        esperar("Senhas longas tornam o ataque inviável.")
        voltarPeloSistema()
        rolarAte("Reconhecimento passivo")
        tocar("Reconhecimento passivo")
        // A aula do curso pago chega recusada pelo servidor, com a mensagem dele.
        esperar("Esta aula é do curso pago. Entre na sua conta e assine para assistir.")
        voltarPeloSistema()
        rolarAte("Vazamento em loja online")
        tocar("Vazamento em loja online")
        abriuLink("https://jornal.exemplo.com/vazamento")
    }
}
