/*
 * Draws one article screen from the state exposed by MateriaViewModel, re-reading it whenever that
 * state changes. Loading is started by a LaunchedEffect keyed on the article id. The screen then
 * shows one of three things: a spinner while loading, an error message with a retry button when
 * loading failed and no article is held, or the scrollable article. The article view has an
 * optional cover and credit, the title, a source/date/offline line with a save-for-offline
 * control, the body split into paragraphs, and a tappable list of references. User actions go back
 * to the view model through carregar and baixar.
 */
package br.com.brinedor.hackertube.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.CloudDownload
import androidx.compose.material.icons.filled.OpenInNew
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage

@Composable
fun TelaMateria(
    id: String,
    vm: MateriaViewModel,
    modifier: Modifier = Modifier
) {
    val state by vm.estado.collectAsState()
    val context = LocalContext.current
    // Keyed on id, so loading runs on first composition and again only when the id changes, not on
    // every recomposition.
    LaunchedEffect(id) { vm.carregar(id) }

    when {
        state.carregando -> Box(modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            CircularProgressIndicator(color = verdeMatrix)
        }
        // An error is shown full-screen only when no article is held; if an article is already
        // present alongside an error, the article branch below is used instead.
        state.erro != null && state.materia == null -> Box(modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // Non-null here because the branch condition just checked it.
                Text(state.erro!!, color = textoFraco)
                Spacer(Modifier.height(12.dp))
                // Retrying calls the same loader directly, independent of the LaunchedEffect.
                Button(onClick = { vm.carregar(id) }) { Text("Tentar novamente") }
            }
        }
        else -> {
            // If nothing is loading, no full-screen error applies and there is still no article,
            // the composable returns and draws nothing.
            val materia = state.materia ?: return
            Column(
                modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp)
            ) {
                if (materia.capa.isNotBlank()) {
                    // The 16:9 box with a dark background reserves the cover's space before the
                    // image arrives; Crop fills that box and cuts off overflow.
                    AsyncImage(
                        model = materia.capa,
                        contentDescription = null,
                        modifier = Modifier
                            .fillMaxWidth()
                            .aspectRatio(16f / 9f)
                            .background(verdeEscuro),
                        contentScale = ContentScale.Crop
                    )
                    // The credit is only shown when there is a cover, since it sits inside the
                    // cover branch.
                    if (materia.capaCredito.isNotBlank()) {
                        Text(
                            materia.capaCredito,
                            modifier = Modifier.padding(top = 4.dp),
                            color = textoFraco,
                            fontSize = 10.sp
                        )
                    }
                    Spacer(Modifier.height(12.dp))
                }

                Text(
                    materia.titulo,
                    color = textoClaro,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold
                )
                Spacer(Modifier.height(6.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Builds a single line, for example fonte "X", a blank quando and offline true
                    // gives "X · offline"; quando is cut to its first 10 characters. Weight 1f
                    // lets this text take the leftover width so the icon on the right keeps its
                    // size.
                    Text(
                        materia.fonte +
                            (if (materia.quando.isNotBlank()) " · ${materia.quando.take(10)}" else "") +
                            (if (state.offline) " · offline" else ""),
                        modifier = Modifier.weight(1f),
                        color = textoFraco,
                        fontSize = 12.sp
                    )
                    // The order matters: an active download shows the spinner even if baixada is
                    // also set, and the button to start a download appears only when neither flag
                    // is set.
                    when {
                        state.baixando -> CircularProgressIndicator(
                            modifier = Modifier.size(20.dp),
                            color = verdeMatrix,
                            strokeWidth = 2.dp
                        )
                        state.baixada -> Icon(
                            Icons.Filled.CheckCircle,
                            contentDescription = "Salva offline",
                            tint = verdeMatrix
                        )
                        else -> IconButton(onClick = { vm.baixar() }) {
                            Icon(
                                Icons.Filled.CloudDownload,
                                contentDescription = "Salvar para ver offline"
                            )
                        }
                    }
                }
                Spacer(Modifier.height(16.dp))

                // Parágrafos separados por linha em branco
                val paragrafos = materia.corpo.split("\n\n", "\r\n\r\n")
                    .map { it.trim() }
                    .filter { it.isNotEmpty() }
                paragrafos.forEach { p ->
                    Text(
                        p,
                        modifier = Modifier.padding(bottom = 14.dp),
                        color = textoClaro,
                        fontSize = 15.sp,
                        lineHeight = 24.sp
                    )
                }

                // The whole references section, heading and divider included, is omitted when the
                // list is empty.
                if (materia.referencias.isNotEmpty()) {
                    Spacer(Modifier.height(10.dp))
                    HorizontalDivider(color = verdeEscuro)
                    Spacer(Modifier.height(12.dp))
                    Text("REFERÊNCIAS", color = verdeMatrix, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(8.dp))
                    materia.referencias.forEach { r ->
                        val temUrl = r.url.isNotBlank()
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .clickable(enabled = temUrl) {
                                    // Any failure to start the viewer, such as no app handling the
                                    // link, is swallowed, so the tap does nothing instead of
                                    // crashing the screen.
                                    try {
                                        // NEW_TASK lets the view intent start even when the
                                        // composition's context is not an Activity.
                                        context.startActivity(
                                            Intent(Intent.ACTION_VIEW, Uri.parse(r.url))
                                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                        )
                                    } catch (_: Exception) {}
                                }
                                .padding(vertical = 8.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Column(Modifier.weight(1f)) {
                                Text(r.titulo, color = textoClaro, fontSize = 13.sp)
                                if (r.organizacao.isNotBlank()) {
                                    Text(r.organizacao, color = textoFraco, fontSize = 11.sp)
                                }
                            }
                            if (temUrl) {
                                Icon(
                                    Icons.Filled.OpenInNew,
                                    contentDescription = "Abrir referência",
                                    modifier = Modifier.size(16.dp),
                                    tint = textoFraco
                                )
                            }
                        }
                    }
                }

                // Adds space after the last element so the end of the content is not flush with
                // the bottom edge when scrolled.
                Spacer(Modifier.height(24.dp))
            }
        }
    }
}
