package br.com.brinedor.hackertube

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.Host

/** MainActivity as the app starts it, against the API server stand-in. */
@RunWith(RobolectricTestRunner::class)
abstract class TesteApp {
    val stub = Host.servidor.apply { restaurar() }
    val app = RuntimeEnvironment.getApplication()

    init {
        // One Application a process on a device; Robolectric makes one a test in the same loaded
        // classes, and the shared AndroidViewModelFactory would keep the first test's.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
    }
    var servico: PodcastService? = null
    private var cenario: ActivityScenario<MainActivity>? = null

    @get:Rule
    val tela = createEmptyComposeRule()

    /** Launches the app, the host having bound PodcastService. */
    fun abrir() {
        servico = Host.ligarPodcastService()
        cenario = ActivityScenario.launch(MainActivity::class.java)
    }

    @After
    fun fechar() {
        cenario?.close()
        servico?.onDestroy()
    }

    /** Waits for [texto]; on a timeout, prints what the screen shows. */
    fun esperar(texto: String, exato: Boolean = true) = try {
        tela.waitUntil(20_000) { existe(texto, exato) }
    } catch (e: Throwable) { println("NA TELA: " + Host.textos(tela)); throw e }

    /** Waits for [condicao], letting the main looper run (a click is handled there). */
    fun esperarQue(condicao: () -> Boolean) = tela.waitUntil(20_000) { tela.waitForIdle(); condicao() }

    /** [condicao] stays false for [ms]: what a late answer would have changed by then. */
    fun nuncaEm(ms: Long = 2_000, condicao: () -> Boolean) {
        assertThrows(ComposeTimeoutException::class.java) { tela.waitUntil(ms) { tela.waitForIdle(); condicao() } }
    }

    fun existe(texto: String, exato: Boolean = true) =
        tela.onAllNodes(hasText(texto, substring = !exato)).fetchSemanticsNodes().isNotEmpty()

    fun tocar(texto: String, exato: Boolean = true): SemanticsNodeInteraction {
        esperar(texto, exato)
        // The click action itself: a touch at a half-hidden card's centre would land on the bar below it.
        return tela.onNode(hasText(texto, substring = !exato) and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)
    }

    fun entrar(email: String, senha: String) {
        tocarIcone("Configuracoes")
        tocar("Entrar")
        if (email.isNotEmpty()) tela.onNode(hasSetTextAction() and hasText("E-mail")).performTextInput(email)
        if (senha.isNotEmpty()) tela.onNode(hasSetTextAction() and hasText("Senha")).performTextInput(senha)
        tocar("Entrar")
    }

    fun tocarIcone(descricao: String) = tela.onNode(hasContentDescription(descricao)).performClick()

    fun aba(titulo: String) {
        tela.waitUntil(20_000) { tela.onAllNodes(hasText(titulo) and isSelectable()).fetchSemanticsNodes().isNotEmpty() }
        tela.onNode(hasText(titulo) and isSelectable()).performClick()
    }

    /** Scrolls the list until [texto] is composed. */
    fun rolarAte(texto: String) {
        if (!existe(texto, exato = false)) tela.onNode(hasScrollAction()).performScrollToNode(hasText(texto, substring = true))
    }

    fun voltarPeloSistema() = cenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }

    fun proximaActivity(): Intent? = shadowOf(app).nextStartedActivity

    /** The app asked to view [url] (a browser or the YouTube app, on a device). */
    fun abriuLink(url: String) {
        val i = proximaActivity()!!
        assertEquals(Intent.ACTION_VIEW, i.action)
        assertEquals(url, i.dataString)
    }

    fun comActivity(bloco: (MainActivity) -> Unit) = cenario!!.onActivity(bloco)

    fun moverPara(estado: androidx.lifecycle.Lifecycle.State) = cenario!!.moveToState(estado)

    /** The views of the screen of [classe] (the Android views inside Compose, such as PlayerView). */
    fun <T : View> views(classe: Class<T>): List<T> {
        val achadas = mutableListOf<T>()
        fun visitar(v: View) {
            if (classe.isInstance(v)) achadas += classe.cast(v)
            if (v is ViewGroup) for (i in 0 until v.childCount) visitar(v.getChildAt(i))
        }
        comActivity { visitar(it.window.decorView) }
        return achadas
    }
}
