/*
 * Renders a course detail screen in Jetpack Compose. TelaCurso asks the view model to load the
 * course whenever cursoId changes, then shows a spinner, an error message, or a lazy list with a
 * summary header and one row per lesson. A module title is inserted wherever a lesson's module
 * differs from the previous lesson's. Tapping a row either hands an unlocked lesson to aoAbrirAula
 * or puts an explanation into local state, which opens a dialog. urlDoSite turns relative cover
 * paths into absolute URLs for the row thumbnails.
 */
package br.com.brinedor.hackertube.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import br.com.brinedor.hackertube.data.AulaItem
import coil.compose.AsyncImage

/** Monta URL absoluta de uma imagem relativa do portal (ex.: capas). */
fun urlDoSite(caminho: String?): String? {
    // Null, empty or whitespace-only paths yield null, so callers skip loading an image.
    if (caminho.isNullOrBlank()) return null
    // Any value starting with "http", https included, counts as already absolute and is returned
    // unchanged.
    if (caminho.startsWith("http")) return caminho
    // Trimming slashes on both sides of the join leaves exactly one separator, so "/img/a.png" and
    // "img/a.png" produce the same URL.
    return "https://www.portal.example".trimEnd('/') + "/" + caminho.trimStart('/')
}

/** Detalhe do curso com a lista de aulas, agrupadas por módulo. */
@Composable
fun TelaCurso(
    model: CursoViewModel,
    cursoId: String,
    aoAbrirAula: (AulaItem) -> Unit,
    aoOuvirAudio: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val estado by model.estado.collectAsState()
    // Holds the dialog text. Null means no dialog, and dismissing or pressing OK sets it back to
    // null.
    var aviso by remember { mutableStateOf<String?>(null) }
    // Keyed on cursoId, so abrir runs when the id first appears or changes, not on every
    // recomposition.
    LaunchedEffect(cursoId) { model.abrir(cursoId) }

    // Loading takes precedence over both data and error, and the early return skips the rest of
    // the screen.
    if (estado.carregando) {
        Box(modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            CircularProgressIndicator(color = verdeMatrix)
        }
        return
    }
    // With no data, the error text is shown, or a default message when erro is also null.
    val dados = estado.dados ?: run {
        Box(modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text(estado.erro ?: "Curso indisponível.", color = textoFraco)
        }
        return
    }

    aviso?.let {
        AlertDialog(
            onDismissRequest = { aviso = null },
            confirmButton = { TextButton(onClick = { aviso = null }) { Text("OK", color = verdeMatrix) } },
            title = { Text("Aula bloqueada", color = textoClaro) },
            text = { Text(it) },
            containerColor = superficie,
        )
    }

    LazyColumn(modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 16.dp)) {
        item {
            Column(Modifier.padding(14.dp)) {
                Text(dados.curso.nome, color = textoClaro, fontSize = 19.sp, fontWeight = FontWeight.Bold)
                if (dados.curso.descricao.isNotBlank()) {
                    Spacer(Modifier.height(4.dp))
                    Text(dados.curso.descricao, color = textoFraco, fontSize = 13.sp, maxLines = 3,
                        overflow = TextOverflow.Ellipsis)
                }
                Spacer(Modifier.height(6.dp))
                // For example, 10 lessons with 3 unlocked render "10 aulas · 3 liberadas para
                // você".
                val liberadas = dados.aulas.count { it.liberada }
                // The " (prévia)" suffix appears only for a course whose gate is "exige_pagamento"
                // while the user is not authenticated.
                Text(
                    "${dados.aulas.size} aulas · $liberadas liberadas para você" +
                        if (dados.curso.gate == "exige_pagamento" && !dados.autenticado) " (prévia)" else "",
                    color = textoFraco, fontSize = 12.sp,
                )
                Spacer(Modifier.height(10.dp))
                OutlinedButton(
                    onClick = aoOuvirAudio,
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = verdeMatrix),
                ) { Text("Ouvir o curso (modo áudio)") }
            }
            HorizontalDivider(color = verdeEscuro)
        }
        // Items are keyed by lesson id, so ids must be unique within the list. For the first
        // lesson, getOrNull(-1) is null, so a header is drawn whenever its module is non-blank. A
        // module that reappears after a different one gets a second header.
        itemsIndexed(dados.aulas, key = { _, a -> a.id }) { i, aula ->
            if (aula.modulo != dados.aulas.getOrNull(i - 1)?.modulo) {
                // A blank module name draws no header, even when it differs from the previous one.
                if (aula.modulo.isNotBlank()) {
                    Text(
                        aula.modulo.uppercase(), color = verdeMatrix, fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.padding(start = 14.dp, end = 14.dp, top = 14.dp, bottom = 6.dp),
                    )
                }
            }
            // Unlocked lessons open directly. Locked ones show their explanation, or a default
            // message when it is blank.
            LinhaAula(aula) {
                if (aula.liberada) aoAbrirAula(aula)
                else aviso = aula.explicacao.ifBlank { "Esta aula ainda não está liberada." }
            }
        }
    }
}

@Composable
private fun LinhaAula(aula: AulaItem, aoClicar: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = aoClicar)
            .padding(horizontal = 14.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The dark background shows through when there is no cover. The icon is declared after the
        // image, so it is drawn on top of it.
        Box(
            Modifier.size(width = 112.dp, height = 63.dp).clip(RoundedCornerShape(6.dp))
                .background(verdeEscuro),
            contentAlignment = Alignment.Center,
        ) {
            urlDoSite(aula.capa)?.let { url ->
                AsyncImage(url, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            }
            // Completion is checked first, so a completed lesson shows the check mark even if it
            // is locked. The tint depends only on liberada.
            Icon(
                when {
                    aula.concluida -> Icons.Filled.CheckCircle
                    !aula.liberada -> Icons.Filled.Lock
                    else -> Icons.Filled.PlayCircle
                },
                null, Modifier.size(28.dp),
                tint = if (aula.liberada) verdeMatrix else ambar,
            )
        }
        Spacer(Modifier.width(12.dp))
        // The weight gives the text column all the width left after the thumbnail and spacer.
        Column(Modifier.weight(1f)) {
            Text(
                aula.titulo,
                color = if (aula.liberada) textoClaro else textoFraco,
                fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                maxLines = 2, overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.height(2.dp))
            val info = buildString {
                // Integer division by 60 rounds down, so 150 becomes "2 min" and 59 becomes "0
                // min". A duration of zero or less adds nothing.
                if (aula.duracao > 0) append("${aula.duracao / 60} min")
                if (aula.concluida) {
                    // The separator is added only when earlier text exists, so the line never
                    // starts with " · ".
                    if (isNotEmpty()) append(" · ")
                    append("concluída")
                }
                if (!aula.liberada) {
                    if (isNotEmpty()) append(" · ")
                    // Only the reason "ordem" reads "conclua as anteriores". Any other value,
                    // including an empty one, shows "curso pago".
                    append(if (aula.motivo == "ordem") "conclua as anteriores" else "curso pago")
                }
            }
            Text(info, color = textoFraco, fontSize = 11.sp)
        }
    }
}
