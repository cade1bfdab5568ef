/*
 * Checks an article opened from the Timeline: its paragraphs and references, the offline copy
 * saved as materias/m1.json, and what is shown with and without that copy while the server is
 * stopped.
 */
package br.com.brinedor.hackertube

import java.io.File
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class MateriaTest : TesteApp() {
    private val copia get() = File(app.filesDir, "materias/m1.json")

    private fun abrirMateria() {
        rolarAte("Como funciona um ataque de força bruta")
        tocar("Como funciona um ataque de força bruta")
    }

    @Test
    fun materiaMostraParagrafosEReferenciasESalvaACopia() {
        abrir()
        aba("Timeline")
        abrirMateria()
        esperar("Um ataque de força bruta tenta todas as senhas possíveis.")
        esperar("Senhas longas tornam o ataque inviável.")
        esperar("Use um gerenciador de senhas.")
        tocarIcone("Salvar para ver offline")
        esperarQue { copia.exists() }
        esperar("Redação · 2026-12-08")
        tocar("Guia de senhas")
        abriuLink("https://guia.exemplo.com/senhas")

        // Sem servidor, a cópia aparece marcada offline.
        voltarPeloSistema()
        // With the stub stopped, the article can come only from the saved copy, which is marked
        // offline.
        stub.parar()
        abrirMateria()
        esperar("Redação · 2026-12-08 · offline")
        assertTrue(existe("Senhas longas tornam o ataque inviável."))
    }

    @Test
    fun semCopiaESemServidorMostraErroETentaDeNovo() {
        abrir()
        aba("Timeline")
        esperar("ALERTA · CRÍTICA")
        stub.parar()
        abrirMateria()
        esperar("Sem conexão.")
        // Without a saved copy the error is the only outcome, and no file is written.
        assertFalse(copia.exists())
        stub.iniciar()
        tocar("Tentar novamente")
        esperar("Senhas longas tornam o ataque inviável.")
    }
}
