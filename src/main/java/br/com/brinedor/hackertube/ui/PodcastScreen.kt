/*
 * Renders the podcast screen from a view model's state flow. It picks one of four views: a loading
 * spinner, an error with a retry button, the player above the episode list, or an empty message.
 * TelaPodcast collects vm.estado and asks for a load when it enters composition. It works out the
 * current title and download percentage, then passes plain values and callbacks to PlayerGrande
 * and LinhaEpisodio, which hold no state of their own. Every tap calls back into the view model,
 * and the next state emission redraws the screen; formataDur turns each episode's duration in
 * seconds into minutes:seconds text.
 */
package br.com.brinedor.hackertube.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.FastForward
import androidx.compose.material.icons.filled.FastRewind
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import br.com.brinedor.hackertube.data.PodcastEpisodio

/**
 * Tela do podcast:
 *  - PlayerGrande  -> Surface com título, barra de progresso (se baixando),
 *    botões <<  Play/Pause (círculo verde grande com cor verdeEscuro, ícone 44dp)
 *    >>, label "PARAR"/"TOCAR" logo abaixo.
 *  - Lista de episódios abaixo do player, ocupando o espaço restante.
 */
@Composable
fun TelaPodcast(vm: PodcastViewModel, modifier: Modifier = Modifier) {
    // collectAsState triggers recomposition whenever vm.estado emits, and the by delegate reads
    // its current value.
    val estado by vm.estado.collectAsState()

    // Keyed on Unit, so this runs once when the composable enters composition, not on every
    // recomposition; it runs again only if the screen leaves and re-enters composition.
    LaunchedEffect(Unit) { vm.carregar() }

    when {
        // Carregando inicial.
        estado.carregando && estado.episodios.isEmpty() -> {
            // The spinner appears only when nothing is loaded yet. During a reload that already
            // has episodes this branch fails, and the list stays visible.
            Box(modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = verdeMatrix)
            }
        }
        // Erro sem nenhum episódio para mostrar.
        estado.erro != null && estado.episodios.isEmpty() -> {
            Box(modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    // The branch condition has already checked that erro is non-null, which is
                    // what the !! relies on.
                    Text(estado.erro!!, color = textoFraco)
                    Spacer(Modifier.height(12.dp))
                    // Retry calls the same carregar that the initial effect uses.
                    Button(onClick = { vm.carregar() }) { Text("TENTAR NOVAMENTE") }
                }
            }
        }
        // Both earlier branches need an empty list. Once episodes exist, this branch wins, and any
        // erro or carregando flag is not shown.
        estado.episodios.isNotEmpty() -> {
            Column(modifier.fillMaxSize()) {
                // idAtual may match no episode, for example before anything has been picked. The
                // title then falls back to the first episode's title, so the player shows a name
                // rather than the placeholder.
                val atual = estado.episodios.find { it.id == estado.idAtual }
                val tituloAtual = atual?.titulo ?: estado.episodios.firstOrNull()?.titulo
                // The percentage is passed only while some episode is downloading, and that
                // episode need not be the current one. Null hides the progress bar in
                // PlayerGrande.
                val baixandoPct = if (estado.baixando != null) estado.progresso else null

                // Player grande no topo da tela do Podcast.
                PlayerGrande(
                    titulo = tituloAtual,
                    tocando = estado.tocando,
                    baixandoPct = baixandoPct,
                    aoPlayPause = { vm.playPause() },
                    aoAnterior = { vm.anterior() },
                    aoProximo = { vm.proximo() },
                )

                // Lista de episódios abaixo do player.
                LazyColumn(
                    modifier = Modifier.weight(1f),
                    contentPadding = PaddingValues(12.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    item {
                        Text(
                            "EPISÓDIOS",
                            color = verdeMatrix,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold,
                            modifier = Modifier.padding(start = 4.dp, bottom = 4.dp)
                        )
                    }
                    // Playback is requested by list position through tocar(index), while downloads
                    // receive the episode object itself. A row shows the playing state only when
                    // the global tocando flag is set and its id matches idAtual.
                    itemsIndexed(estado.episodios) { index, e ->
                        LinhaEpisodio(
                            episodio = e,
                            selecionado = estado.idAtual == e.id,
                            tocando = estado.tocando && estado.idAtual == e.id,
                            baixado = e.id in estado.baixados,
                            baixando = estado.baixando == e.id,
                            aoClicar = { vm.tocar(index) },
                            aoBaixar = { vm.baixar(e) },
                        )
                    }
                }
            }
        }
        else -> {
            Box(modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("Nenhum episódio no podcast ainda.",
                    modifier = Modifier.padding(24.dp), color = textoFraco)
            }
        }
    }
}

/**
 * Player do topo:
 *  Surface com padding 16 horizontal / 14 vertical,
 *  título do episódio, barra de progresso se baixando,
 *  row com anterior/Play-Pause/próximo, e label PARAR/TOCAR.
 */
@Composable
private fun PlayerGrande(
    titulo: String?,
    tocando: Boolean,
    baixandoPct: Int?,
    aoPlayPause: () -> Unit,
    aoAnterior: () -> Unit,
    aoProximo: () -> Unit,
) {
    // Everything shown here comes from the parameters, and the three buttons only forward to the
    // callbacks they were given.
    Surface(color = superficie, tonalElevation = 4.dp) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 14.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                "PODCAST · CANAL EXEMPLO",
                color = verdeMatrix,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.height(6.dp))
            // A null title shows placeholder text, and long titles are cut with an ellipsis after
            // two lines.
            Text(
                text = titulo ?: "Carregando episódio...",
                color = textoClaro,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
            )
            Spacer(Modifier.height(10.dp))

            // Barra de progresso - só quando há download em curso.
            if (baixandoPct != null) {
                // baixandoPct is read as a 0 to 100 percentage, so 50 becomes 0.5f of the bar. The
                // lambda form of progress reads the value when the bar is drawn.
                LinearProgressIndicator(
                    progress = { baixandoPct / 100f },
                    modifier = Modifier.fillMaxWidth(),
                    color = verdeMatrix,
                )
                Spacer(Modifier.height(4.dp))
                Text(
                    "Baixando o episódio... $baixandoPct%",
                    color = textoFraco,
                    fontSize = 12.sp,
                )
                Spacer(Modifier.height(8.dp))
            }

            // FilledIconButton com tamanho 72.dp e Icon 44.dp no centro:
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = aoAnterior) {
                    Icon(Icons.Filled.FastRewind, contentDescription = "Anterior",
                        modifier = Modifier.size(28.dp), tint = textoClaro)
                }
                Spacer(Modifier.width(16.dp))
                // The large button shows Pause while tocando and PlayArrow otherwise. Its content
                // description and the label below use the same PARAR/TOCAR condition, so the three
                // stay in step.
                FilledIconButton(
                    onClick = aoPlayPause,
                    modifier = Modifier.size(72.dp),
                    colors = IconButtonDefaults.filledIconButtonColors(containerColor = verdeMatrix),
                ) {
                    Icon(
                        if (tocando) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                        contentDescription = if (tocando) "PARAR" else "TOCAR",
                        modifier = Modifier.size(44.dp),
                        tint = verdeEscuro,
                    )
                }
                Spacer(Modifier.width(16.dp))
                IconButton(onClick = aoProximo) {
                    Icon(Icons.Filled.FastForward, contentDescription = "Próximo",
                        modifier = Modifier.size(28.dp), tint = textoClaro)
                }
            }
            Spacer(Modifier.height(2.dp))
            // This label repeats the button's state as text, using the same condition as the icon
            // above.
            Text(
                text = if (tocando) "PARAR" else "TOCAR",
                color = verdeMatrix,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

/** Linha de um episódio da lista. */
@Composable
private fun LinhaEpisodio(
    episodio: PodcastEpisodio,
    selecionado: Boolean,
    tocando: Boolean,
    baixado: Boolean,
    baixando: Boolean,
    aoClicar: () -> Unit,
    aoBaixar: () -> Unit,
) {
    // The modifier order matters here. The background and the click target come before padding, so
    // the rounded fill and the tappable area both include the 12dp inset.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(if (selecionado) verdeEscuro else superficie, MaterialTheme.shapes.small)
            .clickable { aoClicar() }
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon is decorative, so its description is null. Pause appears only on the row that
        // is both selected and playing.
        Icon(
            if (tocando) Icons.Filled.Pause else Icons.Filled.PlayArrow,
            contentDescription = null,
            tint = if (selecionado) verdeMatrix else textoFraco,
        )
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Text(
                episodio.titulo,
                color = if (selecionado) verdeMatrix else textoClaro,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // formataDur returns an empty string for a duration of zero or less. A downloaded
            // episode without a duration then reads " · offline" with the separator first; 125
            // seconds plus a download gives "2:05 · offline".
            Text(
                episodio.duracao.let(::formataDur) + (if (baixado) " · offline" else ""),
                color = textoFraco,
                fontSize = 11.sp,
            )
        }
        Spacer(Modifier.width(8.dp))
        // The branches are checked in order. The spinner wins over the downloaded check mark while
        // baixando is set, and the download button appears only when neither flag holds.
        when {
            baixando -> CircularProgressIndicator(
                modifier = Modifier.size(22.dp),
                color = verdeMatrix,
                strokeWidth = 2.dp,
            )
            baixado -> Icon(Icons.Filled.CheckCircle, contentDescription = "Baixado", tint = verdeMatrix)
            else -> IconButton(onClick = aoBaixar) {
                Icon(Icons.Filled.Download, contentDescription = "Baixar",
                    modifier = Modifier.size(22.dp), tint = textoFraco)
            }
        }
    }
}

/**
 * Minutes are not capped at 60, so there is no hour field: 3725 gives "62:05". String.format uses
 * the default locale's digits.
 */
private fun formataDur(s: Int): String {
    if (s <= 0) return ""
    // Integer division and remainder split the seconds, so 65 gives m = 1 and r = 5, and %02d pads
    // r to "05".
    val m = s / 60; val r = s % 60
    return "%d:%02d".format(m, r)
}
