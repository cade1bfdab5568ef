/*
 * Drives the podcast and course-audio screens against the stub server, then checks the media
 * session's player and the files under filesDir. The player is read from the running service's
 * single session, so each assertion sees what PodcastService actually plays. uriAtual tells a
 * downloaded file from a stream by its URI. Several tests hold stub responses with reter, to check
 * that a late answer lands in the right course and leaves the current playback alone.
 */
package br.com.brinedor.hackertube

import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performSemanticsAction
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class AudioTest : TesteApp() {
    /**
     * single() fails if the service has no session or more than one; PodcastService builds exactly
     * one in onCreate.
     */
    private val player get() = servico!!.sessions.single().player
    private fun arquivo(caminho: String) = File(app.filesDir, caminho)
    private fun uriAtual() = player.currentMediaItem?.localConfiguration?.uri

    /** The app starts the podcast by itself: the first episode, downloaded, then played. */
    private fun esperarOPrimeiroEpisodio() = esperarQue { player.currentMediaItem?.mediaId == "p1" && player.playWhenReady }

    /**
     * Buttons are told apart by the row they sit in: the node needs the description and also an
     * ancestor whose text contains the row text. The click is sent as a semantics action.
     */
    private fun tocarNaLinha(descricao: String, linha: String) =
        tela.onNode(hasContentDescription(descricao) and hasAnyAncestor(hasText(linha, substring = true)))
            .performSemanticsAction(SemanticsActions.OnClick)

    @Test
    fun podcastBaixaOPrimeiroETocaSozinhoEUmToqueTocaOutro() {
        abrir()
        aba("Podcast")
        esperarOPrimeiroEpisodio()
        assertEquals(Uri.fromFile(arquivo("podcast/p1.mp3")), uriAtual())
        assertEquals(3, player.mediaItemCount)
        tocar("Ep. 3 · Engenharia social")
        esperarQue { player.currentMediaItem?.mediaId == "p3" }
        // An episode that was not downloaded plays straight from the stub's media URL.
        assertEquals(Uri.parse("${stub.base}/media/podcast/p3.mp3"), uriAtual())
        tocarIcone("Anterior")
        esperarQue { player.currentMediaItem?.mediaId == "p2" }
    }

    @Test
    fun baixarGravaOEpisodioEUmDownloadQueFalhaNaoDeixaNada() {
        abrir()
        aba("Podcast")
        esperarOPrimeiroEpisodio()
        tocarNaLinha("Baixar", "Ep. 2")
        esperar("35:00 · offline")
        assertTrue(arquivo("podcast/p2.mp3").exists())
        // Taking this URL off the air makes the download fail. Afterwards neither the mp3 nor its
        // .part file may remain, and the row shows the duration without the offline mark.
        stub.foraDoAr += "/media/podcast/p3.mp3"
        tocarNaLinha("Baixar", "Ep. 3")
        esperarQue { !existe("Baixando o episódio", exato = false) }
        esperar("25:00")
        assertFalse(arquivo("podcast/p3.mp3").exists())
        assertFalse(arquivo("podcast/p3.mp3.part").exists())
    }

    @Test
    fun cursoEmAudioBaixaUmaAulaOuTudoETocaDoArquivo() {
        abrir()
        esperarOPrimeiroEpisodio()
        aba("Cursos")
        tocar("Linux do zero")
        tocar("Ouvir o curso (modo áudio)")
        esperar("2 exigem acesso (entrar/assinar)")
        tocarNaLinha("Baixar áudio", "O que é o terminal")
        esperar("✓ Curso inteiro baixado", exato = false)
        assertTrue(arquivo("curso_audio/c1/a1.mp3").exists())
        voltarPeloSistema()
        voltarPeloSistema()
        tocar("Pentest profissional")
        tocar("Ouvir o curso (modo áudio)")
        esperar("1 aula(s) ainda sem áudio · 1 exigem acesso (entrar/assinar)")
        // Worked count: the course has three lessons, one has no audio and one needs access, which
        // leaves one to download.
        tocar("BAIXAR TUDO (1 áudios p/ ouvir offline)")
        esperar("✓ Curso inteiro baixado", exato = false)
        assertTrue(arquivo("curso_audio/c2/b1.mp3").exists())
        tocar("1. Montando o laboratório")
        esperarQue { player.currentMediaItem?.mediaId == "b1" && player.playWhenReady }
        assertEquals(Uri.fromFile(arquivo("curso_audio/c2/b1.mp3")), uriAtual())
    }

    /** Logged in, "Linux do zero" has two lessons in audio, a1 and a2. */
    private fun abrirOAudioDoLinuxLogado() {
        esperarOPrimeiroEpisodio()
        aba("Cursos")
        entrar("ana@exemplo.com", "senha-da-ana")
        tocar("Linux do zero")
        tocar("Ouvir o curso (modo áudio)")
    }

    @Test
    fun baixarTudoGuardaNoCursoDeOrigemEDeixaOPodcastTocando() {
        abrir()
        abrirOAudioDoLinuxLogado()
        // Holding the first download keeps the batch running while the user opens another course.
        stub.reter = { it == "/media/aula/a1.mp3" }
        tocar("BAIXAR TUDO (2 áudios p/ ouvir offline)")
        voltarPeloSistema()
        voltarPeloSistema()
        tocar("Pentest profissional")
        tocar("Ouvir o curso (modo áudio)")
        esperar("BAIXAR TUDO (1 áudios p/ ouvir offline)")
        stub.reter = { false }
        // The wait accepts either folder, so a file saved under the wrong course also ends the
        // wait; the next assertion then demands the origin course c1.
        esperarQue { arquivo("curso_audio/c1/a2.mp3").exists() || arquivo("curso_audio/c2/a2.mp3").exists() }
        assertTrue(arquivo("curso_audio/c1/a2.mp3").exists())
        // Starting a batch download must not take over the player, which stays on the podcast
        // episode p1.
        nuncaEm { player.currentMediaItem?.mediaId != "p1" }
    }

    @Test
    fun trilhaDeUmCursoQueChegaDepoisDeAbrirOutroNaoTomaATela() {
        abrir()
        esperarOPrimeiroEpisodio()
        aba("Cursos")
        tocar("Linux do zero")
        // Holds only the curso_audio request for c1, so its answer arrives after the other
        // course's lessons are shown, and it must never replace them.
        stub.reter = { "\"curso_audio\"" in it && "\"c1\"" in it }
        tocar("Ouvir o curso (modo áudio)")
        esperarQue { stub.chamadas["curso_audio"] == 1 }
        voltarPeloSistema()
        voltarPeloSistema()
        tocar("Pentest profissional")
        tocar("Ouvir o curso (modo áudio)")
        esperar("1. Montando o laboratório")
        stub.reter = { false }
        nuncaEm { existe("1. O que é o terminal") }
    }

    @Test
    fun baixarTudoDuranteUmaAulaSegueNelaJaDoArquivo() {
        abrir()
        abrirOAudioDoLinuxLogado()
        tocar("2. Permissões de arquivos")
        esperarQue { player.currentMediaItem?.mediaId == "a2" }
        tocar("BAIXAR TUDO (2 áudios p/ ouvir offline)")
        esperar("✓ Curso inteiro baixado", exato = false)
        // Once the lesson being played is downloaded, the player switches to its file URI while
        // still on a2.
        esperarQue { uriAtual() == Uri.fromFile(arquivo("curso_audio/c1/a2.mp3")) }
    }

    /** The first card's button: the course audio. */
    private fun excluirCursos() = tela.onAllNodes(hasText("Excluir") and hasClickAction())[0].performSemanticsAction(SemanticsActions.OnClick)

    @Test
    fun offlineMostraOsTamanhosEApagaSoDepoisDeConfirmar() {
        abrir()
        esperarOPrimeiroEpisodio()
        // A 1024-byte lesson file plus the 96 KB podcast episode gives the 1 KB, 96 KB and 97 KB
        // totals the screen must show.
        arquivo("curso_audio/c1/a1.mp3").apply { parentFile!!.mkdirs() }.writeBytes(ByteArray(1024))
        tocarIcone("Configuracoes")
        aba("Offline")
        esperar("1 arquivo(s) · 1 KB")
        esperar("1 arquivo(s) · 96 KB")
        esperar("Total baixado: 97 KB")
        excluirCursos()
        // Cancelar leaves the file in place; only Apagar deletes, and deleting the course audio
        // keeps the podcast episode.
        tocar("Cancelar")
        assertTrue(arquivo("curso_audio/c1/a1.mp3").exists())
        excluirCursos()
        tocar("Apagar")
        esperar("nada baixado")
        assertFalse(arquivo("curso_audio/c1/a1.mp3").exists())
        assertTrue(arquivo("podcast/p1.mp3").exists())
        tocar("Excluir todo o conteúdo offline")
        tocar("Apagar")
        esperar("Nada baixado ainda.")
        assertFalse(arquivo("podcast/p1.mp3").exists())
    }
}
