/*
 * Restores the saved session, then shows Principal inside the app theme. Principal keeps
 * navigation in two saveable states: the selected tab (Aba) and the route (Rota). On route ABAS it
 * shows the bottom bar and that tab's screen; any other route shows one screen with a back arrow
 * instead. The ids and titles of the opened course, lesson and article are saved strings, so they
 * survive rotation. The ViewModels are obtained here and passed down, and courses, the feed and
 * podcasts are reloaded on every resume, login and logout.
 */
package br.com.brinedor.hackertube

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.DynamicFeed
import androidx.compose.material.icons.filled.Newspaper
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material.icons.filled.Podcasts
import androidx.compose.material.icons.filled.School
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import br.com.brinedor.hackertube.data.Sessao
import br.com.brinedor.hackertube.ui.CursoAudioViewModel
import br.com.brinedor.hackertube.ui.CursoViewModel
import br.com.brinedor.hackertube.ui.CursosViewModel
import br.com.brinedor.hackertube.ui.FeedViewModel
import br.com.brinedor.hackertube.ui.MateriaViewModel
import br.com.brinedor.hackertube.ui.PlayViewModel
import br.com.brinedor.hackertube.ui.PodcastViewModel
import br.com.brinedor.hackertube.ui.TelaAula
import br.com.brinedor.hackertube.ui.TelaConfig
import br.com.brinedor.hackertube.ui.TelaCurso
import br.com.brinedor.hackertube.ui.TelaCursoAudio
import br.com.brinedor.hackertube.ui.TelaCursos
import br.com.brinedor.hackertube.ui.TelaFeed
import br.com.brinedor.hackertube.ui.TelaLogin
import br.com.brinedor.hackertube.ui.TelaMateria
import br.com.brinedor.hackertube.ui.TelaPlay
import br.com.brinedor.hackertube.ui.TelaPodcast
import br.com.brinedor.hackertube.ui.TemaHackerTube
import br.com.brinedor.hackertube.ui.fundoApp
import br.com.brinedor.hackertube.ui.superficie
import br.com.brinedor.hackertube.ui.textoFraco
import br.com.brinedor.hackertube.ui.verdeEscuro
import br.com.brinedor.hackertube.ui.verdeMatrix

/** A tela do app: carrega a sessão salva e mostra o Principal. */
class MainActivity : ComponentActivity() {
    /**
     * Sessao.carregar runs before setContent, so the remember initializers in Principal that call
     * Sessao.logado() and Sessao.nome(ctx) read the session after it has been loaded.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Sessao.carregar(this)
        setContent { TemaHackerTube { Principal() } }
    }
}

/** Onde o app está: as abas, ou uma tela aberta por cima delas. */
internal enum class Rota { ABAS, CONFIG, LOGIN, CURSO, CURSO_AUDIO, AULA, MATERIA }

/** Abas da barra inferior: [titulo] vai para a barra superior; [tipo] filtra o feed (null: todos). */
internal enum class Aba(val titulo: String, val tipo: String?, val icone: ImageVector) {
    /**
     * Only NOTICIAS and ALERTAS carry a filter. TIMELINE passes null to the feed and gets every
     * type. PLAY, CURSOS and PODCAST have their own screens, so their null tipo only matters when
     * the resume observer reloads the feed while one of them is selected.
     */
    PLAY("Play", null, Icons.Default.PlayCircle),
    TIMELINE("Timeline", null, Icons.Default.DynamicFeed),
    NOTICIAS("Notícias", "noticia_texto", Icons.Default.Newspaper),
    ALERTAS("Alertas", "alerta", Icons.Default.Warning),
    CURSOS("Cursos", null, Icons.Default.School),
    PODCAST("Podcast", null, Icons.Default.Podcasts),
}

/** Um item da barra inferior por aba; o toque seleciona a aba. */
@Composable
private fun RowScope.Abas(aba: MutableState<Aba>) {
    // The bar follows declaration order, so reordering the enum entries reorders the bar. Tapping
    // writes the shared state, which recomposes both this bar and the content branch in Principal.
    Aba.entries.forEach { a ->
        NavigationBarItem(
            selected = aba.value == a,
            onClick = { aba.value = a },
            icon = { Icon(a.icone, contentDescription = null) },
            label = { Text(a.titulo, maxLines = 1) },
            colors = NavigationBarItemDefaults.colors(
                selectedIconColor = verdeMatrix,
                selectedTextColor = verdeMatrix,
                indicatorColor = verdeEscuro,
                unselectedIconColor = textoFraco,
                unselectedTextColor = textoFraco,
            ),
        )
    }
}

/**
 * Holds all navigation state and wires every screen's callbacks to it. Each callback stores the
 * needed id and title first, then switches rota, so the new screen reads the values already set.
 */
@Composable
internal fun Principal() {
    val ctx = LocalContext.current
    // Enum values can be saved in the Bundle, so the tab and route survive rotation and
    // recreation.
    val aba = rememberSaveable { mutableStateOf(Aba.PLAY) }
    val rota = rememberSaveable { mutableStateOf(Rota.ABAS) }
    // Plain remember, not saveable, so after recreation both values are read again from Sessao
    // rather than restored.
    val logado = remember { mutableStateOf(Sessao.logado()) }
    val nome = remember { mutableStateOf(Sessao.nome(ctx)) }

    // ViewModels compartilhados entre abas (mantidos vivos).
    val vmFeed: FeedViewModel = viewModel()
    // viewModel() scopes each one to the activity, so every one is created here even before its
    // tab is shown. This lets the resume observer reload them, and their data survives rotation.
    val vmPlay: PlayViewModel = viewModel()
    val vmCursos: CursosViewModel = viewModel()
    val vmCurso: CursoViewModel = viewModel()
    val vmPodcast: PodcastViewModel = viewModel()
    val vmCursoAudio: CursoAudioViewModel = viewModel()
    val vmMateria: MateriaViewModel = viewModel()

    // Curso aberto para o player PERSISTIR nas rotacoes (salva em Bundle).
    val cursoAberto = rememberSaveable { mutableStateOf("") }
    // All these strings start empty and are only filled by the callbacks below, just before the
    // route that reads them is set.
    val cursoNome = rememberSaveable { mutableStateOf("") }
    // Aula aberta (player) + titulo para a barra superior.
    val aulaAberta = rememberSaveable { mutableStateOf("") }
    val materiaAberta = rememberSaveable { mutableStateOf("") }
    val materiaNome = rememberSaveable { mutableStateOf("") }
    // Se chegou da timeline (Feed), voltar da aula leva de volta pro Feed.
    val veioDaTimeline = rememberSaveable { mutableStateOf(false) }
    // Shown as the top bar title while on Rota.AULA.
    val aulaNome = rememberSaveable { mutableStateOf("") }

    // Ao voltar pra foreground, recarrega cursos, feed e podcasts.
    val lco = LocalLifecycleOwner.current
    // The observer is built once per lifecycle owner, so it would capture a stale tab. This
    // wrapper lets it read the latest one: for example, switching from PLAY to ALERTAS and then
    // resuming reloads the feed with "alerta", not null.
    val abaAtual = rememberUpdatedState(aba.value)
    DisposableEffect(lco) {
        // Only ON_RESUME triggers a reload, and each reload passes forcar = true except the
        // podcast one, whose call takes no such argument.
        val observer = LifecycleEventObserver { _, evento ->
            if (evento == Lifecycle.Event.ON_RESUME) {
                vmCursos.carregar(forcar = true)
                vmFeed.carregar(abaAtual.value.tipo, forcar = true)
                vmPodcast.carregar()
            }
        }
        // A lifecycle observer added while the owner is already resumed still receives the events
        // up to the current state, so ON_RESUME also fires right after composition and performs
        // the first load.
        lco.lifecycle.addObserver(observer)
        // Removing the observer on dispose, or when lco changes, keeps observers from piling up
        // across recompositions of the effect.
        onDispose { lco.lifecycle.removeObserver(observer) }
    }

    // Botao de voltar do celular/gesto: curso -> lista; aula -> curso (ou Feed, se veio da timeline); abas -> sai.
    BackHandler(enabled = rota.value != Rota.ABAS) {
        // Back rule: AULA opened from a course goes to CURSO, while AULA opened from the feed goes
        // to ABAS; CURSO_AUDIO goes to CURSO; CURSO, MATERIA, CONFIG and LOGIN go to ABAS. The
        // handler is disabled on ABAS, so back there falls through to the activity's default
        // behavior.
        rota.value = when {
            rota.value == Rota.AULA && !veioDaTimeline.value -> Rota.CURSO
            rota.value == Rota.CURSO_AUDIO -> Rota.CURSO
            else -> Rota.ABAS
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        when (rota.value) {
                            // Course, audio, lesson and article titles come from the saved name
                            // strings, while the fixed screens use literal titles.
                            Rota.CONFIG -> "Configuracoes"
                            Rota.LOGIN -> "Entrar"
                            Rota.CURSO -> cursoNome.value
                            Rota.CURSO_AUDIO -> cursoNome.value
                            Rota.AULA -> aulaNome.value
                            Rota.MATERIA -> materiaNome.value
                            Rota.ABAS -> aba.value.titulo
                        },
                        fontWeight = FontWeight.Black,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                },
                navigationIcon = {
                    if (rota.value != Rota.ABAS) {
                        // Duplicates the BackHandler rule above, so any change to back navigation
                        // must be made in both places.
                        IconButton(onClick = {
                            rota.value = when {
                                rota.value == Rota.AULA && !veioDaTimeline.value -> Rota.CURSO
                                rota.value == Rota.CURSO_AUDIO -> Rota.CURSO
                                else -> Rota.ABAS
                            }
                        }) { Icon(Icons.Default.ArrowBack, "Voltar") }
                    }
                },
                actions = {
                    if (rota.value == Rota.ABAS)
                    IconButton(onClick = { rota.value = Rota.CONFIG }) {
                        // The settings action is only shown on the tab view, so CONFIG is reached
                        // from ABAS and its back leads to ABAS.
                        Icon(Icons.Default.Settings, "Configuracoes")
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = superficie,
                    navigationIconContentColor = verdeMatrix,
                    titleContentColor = verdeMatrix,
                    actionIconContentColor = verdeMatrix,
                ),
            )
        },
        bottomBar = {
            if (rota.value == Rota.ABAS) { NavigationBar(containerColor = superficie) { Abas(aba) } }
        },
        containerColor = fundoApp,
    ) { pad ->
        when (rota.value) {
            // Logout clears the local flags as well as the session, then forces courses and the
            // current tab's feed to reload, because their content may depend on being logged in.
            Rota.CONFIG -> TelaConfig(logado.value, nome.value,
                aoPedirLogin = { rota.value = Rota.LOGIN },
                aoSair = {
                    Sessao.sair(ctx); logado.value = false; nome.value = ""
                    vmCursos.carregar(forcar = true); vmFeed.carregar(aba.value.tipo, forcar = true)
                }, Modifier.padding(pad))
            // After a successful login, the name is read again from Sessao and the route returns
            // straight to ABAS, skipping CONFIG, before the same forced reloads run.
            Rota.LOGIN -> TelaLogin(onOk = {
                logado.value = true; nome.value = Sessao.nome(ctx)
                rota.value = Rota.ABAS
                vmCursos.carregar(forcar = true); vmFeed.carregar(aba.value.tipo, forcar = true)
            }, Modifier.padding(pad))
            // A lesson opened from a course clears veioDaTimeline, so back from the lesson returns
            // here.
            Rota.CURSO -> TelaCurso(vmCurso, cursoAberto.value,
                aoAbrirAula = { a -> aulaAberta.value = a.id; aulaNome.value = a.titulo; veioDaTimeline.value = false; rota.value = Rota.AULA },
                aoOuvirAudio = { rota.value = Rota.CURSO_AUDIO }, Modifier.padding(pad))
            // The audio screen reuses the opened course's id and name, so it depends on CURSO
            // having set them.
            Rota.CURSO_AUDIO -> TelaCursoAudio(vmCursoAudio, cursoAberto.value, cursoNome.value, Modifier.padding(pad))
            // The lesson screen also receives the login flag, so it updates as soon as logado
            // changes.
            Rota.AULA -> TelaAula(aulaAberta.value, logado.value, Modifier.padding(pad))
            Rota.MATERIA -> TelaMateria(materiaAberta.value, vmMateria, Modifier.padding(pad))
            // The else branch covers TIMELINE, NOTICIAS and ALERTAS, which share vmFeed and differ
            // only in the tipo passed.
            Rota.ABAS -> when (aba.value) {
            Aba.PLAY -> TelaPlay(vmPlay, Modifier.padding(pad))
            // Stores the course id and name before switching, so TelaCurso and the title read the
            // new course.
            Aba.CURSOS -> TelaCursos(vmCursos, onCurso = { c -> cursoAberto.value = c.id; cursoNome.value = c.nome; rota.value = Rota.CURSO }, Modifier.padding(pad))
            Aba.PODCAST -> TelaPodcast(vmPodcast, Modifier.padding(pad))
            else -> TelaFeed(vmFeed, aba.value.tipo, Modifier.padding(pad),
                aoAbrirAula = {
                    aulaAberta.value = it.id
                    aulaNome.value = it.titulo
                    veioDaTimeline.value = true
                    rota.value = Rota.AULA
                }, aoAbrirMateria = { materiaAberta.value = it.id; materiaNome.value = it.titulo; rota.value = Rota.MATERIA })
        }
        }
    }
}
