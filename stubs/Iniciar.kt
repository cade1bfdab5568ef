// The README's start: starts the API server stand-in (Servidor.kt) and launches MainActivity under
// Robolectric, the app's Android host here, against it; does the host's part of binding
// PodcastService; prints the text that the first screen shows. Tests use Host for the same part.
package stubs

import android.content.ComponentName
import android.content.Intent
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.media3.session.MediaSessionService
import br.com.brinedor.hackertube.MainActivity
import br.com.brinedor.hackertube.PodcastService
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

object Host {
    /** One server per run, on the port in -Dhackertube.porta (0: a free one); the app's API setting points at it. */
    val servidor: Servidor by lazy {
        Servidor().iniciar(Integer.getInteger("hackertube.porta", 0)).also { System.setProperty("hackertube.api", it.base) }
    }

    /** The host's part: creates PodcastService and hands its binder to whoever binds to it. */
    fun ligarPodcastService(): PodcastService {
        val app = RuntimeEnvironment.getApplication()
        val servico = Robolectric.setupService(PodcastService::class.java)
        val binder = servico.onBind(Intent(MediaSessionService.SERVICE_INTERFACE))
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, PodcastService::class.java), binder)
        return servico
    }

    /** Waits until no spinner shows. */
    fun esperarCarregar(tela: ComposeTestRule) = tela.waitUntil(20_000) {
        tela.onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).fetchSemanticsNodes().isEmpty()
    }

    /** Every text on the screen, in order. */
    fun textos(tela: ComposeTestRule): List<String> {
        val saida = mutableListOf<String>()
        fun visitar(n: SemanticsNode) {
            n.config.getOrNull(SemanticsProperties.Text)?.forEach { saida += it.text }
            n.children.forEach(::visitar)
        }
        visitar(tela.onRoot(useUnmergedTree = true).fetchSemanticsNode())
        return saida
    }
}

@RunWith(RobolectricTestRunner::class)
class Iniciar {
    init {
        Host.servidor
        Host.ligarPodcastService()
    }

    @get:Rule
    val tela = createAndroidComposeRule<MainActivity>()

    @Test
    fun iniciar() {
        Host.esperarCarregar(tela)
        println("API: ${Host.servidor.base}")
        println(Host.textos(tela).joinToString("\n"))
    }
}
