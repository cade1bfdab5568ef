/*
 * Checks the update flow in the App tab of the settings. It covers a newer published version, the
 * same version, a failed download, and an install that came from the Play Store.
 */
package br.com.brinedor.hackertube

import android.content.Intent
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class AtualizacaoTest : TesteApp() {
    private fun verificar() {
        abrir()
        tocarIcone("Configuracoes")
        aba("App")
        tocar("Verificar atualização")
    }

    @Test
    fun versaoNovaBaixaEAbreOInstaladorPeloFileProvider() {
        verificar()
        esperar("Atualizar para 0.5.6")
        esperar("Correções no podcast.")
        // The APK is handed to the installer as a content URI with a read grant, not as a file
        // path. The file itself must sit in the cache with the full size the stub serves.
        val i = proximaActivity()!!
        assertEquals(Intent.ACTION_VIEW, i.action)
        assertEquals("application/vnd.android.package-archive", i.type)
        assertEquals("content", i.data!!.scheme)
        assertEquals("br.com.brinedor.hackertube.fileprovider", i.data!!.authority)
        assertTrue(i.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertEquals(96 * 1024L, File(app.cacheDir, "atualizacao/HackerTube.apk").length())
    }

    @Test
    fun mesmaVersaoEstaEmDia() {
        // Atualizador reports only a versionCode greater than the running one, so publishing this
        // pair gives the up-to-date message and no activity.
        stub.versao = 21 to "0.5.5"
        verificar()
        esperar("Você está na versão mais recente.")
        assertEquals(null, proximaActivity())
    }

    @Test
    fun downloadQueFalhaMostraOMotivo() {
        stub.foraDoAr += "/media/HackerTube-0.5.6.apk"
        verificar()
        esperar("Falha ao baixar a versão 0.5.6", exato = false)
        assertEquals(null, proximaActivity())
    }

    @Test
    fun instaladoPelaPlayStoreMostraANotaESemBotao() {
        // Atualizador.veioDaPlay compares the installing package with com.android.vending, so
        // faking that source here hides the check button entirely.
        shadowOf(app.packageManager).setInstallSourceInfo(app.packageName, "com.android.vending", "com.android.vending")
        abrir()
        tocarIcone("Configuracoes")
        aba("App")
        esperar("Instalado pela Play Store — as atualizações vêm por lá.")
        assertFalse(existe("Verificar atualização"))
    }
}
