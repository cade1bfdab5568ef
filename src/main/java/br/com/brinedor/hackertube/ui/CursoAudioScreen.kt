/*
 * Draws the audio track screen for one course: a player header, a download area and a numbered
 * list of lessons. All data comes from the view model's `estado`, collected as Compose state.
 * Every action goes back to the view model through method references and lambdas (`playPause`,
 * `anterior`, `proximo`, `baixarTudo`, `tocar(i)`, `baixar(t)`), so the screen keeps no state of
 * its own. Each new state redraws one of four branches: loading, error, the track, or an empty
 * message. Private helpers build the footnote of left-out lessons, the player header and the
 * duration text, while `LinhaAulaAudio` draws one lesson row.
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
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import br.com.brinedor.hackertube.data.AulaAudio

/** Tela da trilha de áudio de UM curso: tocador + botão “Baixar tudo” + lista de aulas. */
@Composable
fun TelaCursoAudio(vm: CursoAudioViewModel, cursoId: String, cursoNome: String, modifier: Modifier = Modifier) {
    // Reading `e` through the `by` delegate means each new state emitted by the view model
    // recomposes this function.
    val e by vm.estado.collectAsState()
    // Abre a trilha deste curso ao entrar na tela ou quando o curso muda.
    LaunchedEffect(cursoId) { vm.abrir(cursoId, cursoNome) }

    when {
        // The order of the branches matters: loading is checked first, so it hides any error or
        // items. An error is checked before the items, so it hides a list that is still in the
        // state.
        e.carregando -> Box(modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            CircularProgressIndicator(color = verdeMatrix)
        }
        e.erro != null -> Box(modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text(e.erro!!, color = textoFraco, modifier = Modifier.padding(24.dp))
        }
        e.itens.isNotEmpty() -> Column(modifier.fillMaxSize()) {
            // Tocador da trilha: anterior, play/pause e próximo.
            // The title comes from the item matching idAtual. If none matches, it falls back to
            // the first item. If titulo is still null, TocadorCurso shows cursoNome.
            TocadorCurso(
                cursoNome = e.cursoNome,
                titulo = e.itens.firstOrNull { it.id == e.idAtual }?.titulo ?: e.itens.firstOrNull()?.titulo,
                tocando = e.tocando,
                aoPlayPause = vm::playPause,
                aoAnterior = vm::anterior,
                aoProximo = vm::proximo,
            )

            // Lessons whose id is not in `baixados` still need a download. For example, 10 items
            // with 7 downloaded gives 3, which feeds the button label and the fallback total
            // below.
            val pendentes = e.itens.count { it.id !in e.baixados }
            Column(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 8.dp)) {
                when {
                    e.baixandoTudo -> {
                        // When `baixadosDe` is null, no counts have been reported yet, so progress
                        // starts at 0 done out of the current pending count.
                        val (feitos, total) = e.baixadosDe ?: (0 to pendentes)
                        // Progress counts each finished item as 100 units plus the current item's
                        // percent, over `total*100`. For example, feitos 2, progresso 50 and total
                        // 4 gives (200+50)/400 = 0.625. The result is clamped to the 0..1 range.
                        LinearProgressIndicator(
                            progress = {
                                ((feitos * 100 + (e.progresso ?: 0)) / (total * 100f)).coerceIn(0f, 1f)
                            },
                            modifier = Modifier.fillMaxWidth(),
                            color = verdeMatrix,
                        )
                        Spacer(Modifier.height(4.dp))
                        // `feitos + 1` names the item being downloaded now, counting from 1. For
                        // example, feitos 2 and total 4 shows "Baixando 3 de 4... 50%".
                        Text("Baixando ${feitos + 1} de $total... ${e.progresso ?: 0}%", color = textoFraco, fontSize = 12.sp)
                    }
                    // The button appears only when no bulk download is running and at least one
                    // lesson is still pending. When nothing is pending, the "whole course
                    // downloaded" message shows instead.
                    pendentes > 0 -> Button(
                        onClick = vm::baixarTudo,
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.buttonColors(containerColor = verdeMatrix, contentColor = verdeEscuro),
                    ) {
                        Icon(Icons.Filled.Download, contentDescription = null)
                        Spacer(Modifier.width(8.dp))
                        Text("BAIXAR TUDO ($pendentes áudios p/ ouvir offline)", fontWeight = FontWeight.Bold)
                    }
                    else -> Text("✓ Curso inteiro baixado — dá pra ouvir sem internet.", color = verdeMatrix, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                }
                // The footnote and its spacer are added only when at least one of the two counts
                // is positive; otherwise `rodapeContagem` returns an empty string.
                rodapeContagem(e).takeIf { it.isNotBlank() }?.let {
                    Spacer(Modifier.height(4.dp)); Text(it, color = textoFraco, fontSize = 11.sp)
                }
            }

            // `weight(1f)` gives the list the height left below the player and the download area,
            // so only the list scrolls.
            LazyColumn(
                modifier = Modifier.weight(1f),
                contentPadding = PaddingValues(start = 12.dp, top = 0.dp, end = 12.dp, bottom = 12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The list index `i` goes to `tocar`, while `baixar` gets the item itself.
                // `numero` is the same index shifted to start at 1 for display.
                itemsIndexed(e.itens) { i, t ->
                    LinhaAulaAudio(
                        audio = t,
                        numero = i + 1,
                        ativo = t.id == e.idAtual,
                        tocando = e.tocando && t.id == e.idAtual,
                        baixado = t.id in e.baixados,
                        baixando = e.baixandoTudo,
                        onClick = { vm.tocar(i) },
                        onBaixar = { vm.baixar(t) },
                    )
                }
            }
        }
        else -> Box(modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            // This branch is reached when nothing is loading, there is no error and the item list
            // is empty. The footnote text is shown here even when it is empty.
            Column(Modifier.padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Text("Nenhum áudio disponível ainda neste curso.", color = textoClaro)
                Spacer(Modifier.height(6.dp)); Text(rodapeContagem(e), color = textoFraco, fontSize = 12.sp)
            }
        }
    }
}

/** Nota discreta das aulas que ficaram de fora da trilha (sem áudio ou bloqueadas).
 *  Vazia quando as duas contagens são 0. */
private fun rodapeContagem(e: EstadoCursoAudio): String = buildList {
    // With semAudio 2 and bloqueadas 1, the result is "2 aula(s) ainda sem áudio · 1 exigem acesso
    // (entrar/assinar)".
    if (e.semAudio > 0) add("${e.semAudio} aula(s) ainda sem áudio")
    if (e.bloqueadas > 0) add("${e.bloqueadas} exigem acesso (entrar/assinar)")
}.joinToString(" · ")

/** Tocador da trilha do curso: título da aula atual (ou nome do curso) e os controles
 *  anterior / play-pause / próximo. O rótulo abaixo vira “PARAR” quando o áudio está tocando.
 *  Os três controles são hoisted. */
@Composable
private fun TocadorCurso(
    cursoNome: String, titulo: String?, tocando: Boolean,
    aoPlayPause: () -> Unit, aoAnterior: () -> Unit, aoProximo: () -> Unit,
) {
    Surface(color = superficie, tonalElevation = 4.dp) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 14.dp),
            horizontalAlignment = Alignment.CenterHorizontally) {
            Text("ÁUDIO DO CURSO", color = verdeMatrix, fontSize = 11.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(4.dp))
            // Long titles are cut to two lines with an ellipsis, so the header height stays
            // bounded.
            Text(titulo ?: cursoNome, color = textoClaro, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                overflow = TextOverflow.Ellipsis, maxLines = 2)
            Spacer(Modifier.height(8.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = aoAnterior) {
                    Icon(Icons.Filled.SkipPrevious, contentDescription = "Áudio anterior", tint = verdeMatrix)
                }
                Spacer(Modifier.width(14.dp))
                FilledIconButton(
                    onClick = aoPlayPause, modifier = Modifier.size(64.dp),
                    colors = IconButtonDefaults.filledIconButtonColors(containerColor = verdeMatrix),
                ) {
                    // The same `tocando` flag drives this icon, its description and the label
                    // below, so all three always switch together.
                    Icon(if (tocando) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                        contentDescription = if (tocando) "Parar" else "Tocar")
                }
                Spacer(Modifier.width(14.dp))
                IconButton(onClick = aoProximo) {
                    Icon(Icons.Filled.SkipNext, contentDescription = "Próximo áudio", tint = verdeMatrix)
                }
            }
            Spacer(Modifier.height(2.dp))
            Text(if (tocando) "PARAR" else "TOCAR", color = verdeMatrix, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        }
    }
}

/** Uma aula na lista da trilha: número + título, duração · módulo · offline e o estado do download. */
@Composable
internal fun LinhaAulaAudio(
    audio: AulaAudio,
    numero: Int,
    ativo: Boolean,
    tocando: Boolean,
    baixado: Boolean,
    baixando: Boolean,
    onClick: () -> Unit,
    onBaixar: () -> Unit,
) {
    // The modifiers apply in order: background, then `clickable`, then `padding`. Because padding
    // comes after `clickable`, the whole padded row, not just its content, reacts to a tap.
    Row(
        Modifier.fillMaxWidth().background(if (ativo) verdeEscuro else superficie, MaterialTheme.shapes.small)
            .clickable { onClick() }.padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Only the row that is playing shows pause; the tint and background mark the active row.
        Icon(if (tocando) Icons.Filled.Pause else Icons.Filled.PlayArrow, contentDescription = null,
            tint = if (ativo) verdeMatrix else textoFraco)
        Spacer(Modifier.width(10.dp))
        // `weight(1f)` lets the text column take the space between the play icon and the download
        // control, so the trailing icon is never pushed off the row.
        Column(Modifier.weight(1f)) {
            Text("$numero. ${audio.titulo}", color = if (ativo) verdeMatrix else textoClaro, fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold, overflow = TextOverflow.Ellipsis, maxLines = 2)
            // Parts are joined with " · " only between parts that are present. For example,
            // duracao 125, a module name and baixado true gives "2:05 · <module> · offline". When
            // all three parts are absent, an empty line is still drawn.
            val meta = buildString {
                if (audio.duracao > 0) append(formataDurAudio(audio.duracao))
                if (audio.modulo.isNotBlank()) { if (isNotEmpty()) append(" · "); append(audio.modulo) }
                if (baixado) { if (isNotEmpty()) append(" · "); append("offline") }
            }
            Text(meta, color = textoFraco, fontSize = 11.sp, overflow = TextOverflow.Ellipsis, maxLines = 1)
        }
        Spacer(Modifier.width(8.dp))
        // `baixando` is the screen-wide `baixandoTudo` flag and is checked first. During a bulk
        // download, every row therefore shows a spinner, including rows already downloaded, and no
        // row offers its own download button.
        when {
            baixando -> CircularProgressIndicator(Modifier.size(22.dp), color = verdeMatrix, strokeWidth = 2.dp)
            baixado -> Icon(Icons.Filled.CheckCircle, contentDescription = "Baixado", tint = verdeMatrix)
            else -> IconButton(onClick = onBaixar) {
                Icon(Icons.Filled.Download, contentDescription = "Baixar áudio", tint = verdeMatrix)
            }
        }
    }
}

/**
 * `s` is split into minutes and zero-padded seconds, with no hour field. For example, 125 gives
 * "2:05" and 3725 gives "62:05". Zero or negative values give an empty string.
 */
private fun formataDurAudio(s: Int): String = if (s <= 0) "" else "%d:%02d".format(s / 60, s % 60)
