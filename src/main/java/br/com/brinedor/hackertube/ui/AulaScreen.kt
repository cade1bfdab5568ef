/*
 * Loads one lesson by id through Api.feed.aulaAbrir on the IO dispatcher and keeps the result in
 * remembered Compose state. That state drives three views: a spinner while loading, a centred
 * error text, or the player above a scrolling description. The player is picked by the string
 * fonte.modo: "hls" goes to PlayerNativoR2, "youtube_embed" shows a thumbnail cover that opens the
 * video outside the app, and anything else shows a placeholder.
 */
package br.com.brinedor.hackertube.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import br.com.brinedor.hackertube.data.AulaDetalhe
import br.com.brinedor.hackertube.data.Api
import br.com.brinedor.hackertube.data.Envelope
import br.com.brinedor.hackertube.data.FonteAula
import coil.compose.AsyncImage
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Tela da aula: player (R2/HLS ou capa-YouTube-que-abre-nativo) + descrição. */
@Composable
fun TelaAula(aulaId: String, logado: Boolean, modifier: Modifier = Modifier) {
    val ctx = LocalContext.current
    // Starts true, so the first frame shows the spinner before any request has run.
    var carregando by remember { mutableStateOf(true) }
    var erro by remember { mutableStateOf<String?>(null) }
    // The empty AulaDetalhe and FonteAula are shown only after a successful load replaces them.
    var aula by remember { mutableStateOf(AulaDetalhe()) }
    var fonte by remember { mutableStateOf(FonteAula()) }

    // Keyed on aulaId, so a new id cancels the running block and starts a new load. Only
    // carregando and erro are reset; the old aula and fonte stay in place but are hidden behind
    // the spinner.
    LaunchedEffect(aulaId) {
        carregando = true; erro = null
        try {
            val r = withContext(Dispatchers.IO) {
                Api.feed.aulaAbrir(Envelope("aula_abrir", Api.params("aula_id" to aulaId)))
            }
            // On success, aula and fonte are replaced together. On a false status, a blank server
            // message falls back to the fixed text.
            if (r.status) { aula = r.aula; fonte = r.fonte }
            else erro = r.message.ifBlank { "Não foi possível abrir esta aula." }
        } catch (e: Exception) {
            // A cancelled load (aulaId changed) leaves the state to the new one.
            if (e is CancellationException) throw e
            // Any other exception, such as a network or parsing failure, gets this one generic
            // message, and aula and fonte keep their previous values.
            erro = "Falha de conexão ao abrir a aula."
        }
        // Reached after success or a handled failure, but never after cancellation, because that
        // exception is rethrown first.
        carregando = false
    }

    when {
        carregando -> Box(modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            CircularProgressIndicator(color = verdeMatrix)
        }
        erro != null -> Box(modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            // erro is a delegated property, so no smart cast applies, and the !! relies on the
            // null check in this same branch.
            Text(erro!!, color = textoFraco, modifier = Modifier.padding(24.dp))
        }
        else -> Column(modifier.fillMaxSize()) {
            // ── Player (16:9) ──
            val playerMod = Modifier.fillMaxWidth().aspectRatio(16f / 9f).background(verdeEscuro)
            // The match is exact, so an empty or unknown modo falls to the placeholder.
            when (fonte.modo) {
                "hls" -> PlayerNativoR2(fonte.url, playerMod)
                "youtube_embed" -> CapaYoutube(fonte.videoId, fonte.url, playerMod) {
                    val u = if (fonte.videoId.isNotBlank())
                        "https://www.youtube.com/watch?v=${fonte.videoId}" else fonte.url
                    // FLAG_ACTIVITY_NEW_TASK lets the context start the activity even if it is not
                    // an Activity. Any failure, such as no app handling the URI, is caught and the
                    // tap does nothing.
                    try { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(u)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) } catch (e: Exception) {}
                }
                else -> Box(playerMod, contentAlignment = Alignment.Center) {
                    Text("Vídeo indisponível.", color = textoFraco, fontSize = 14.sp)
                }
            }

            // ── Detalhes da aula ──
            Column(Modifier.verticalScroll(rememberScrollState()).padding(14.dp)) {
                // The course label appears only when curso is not null.
                aula.curso?.let {
                    Text(it.nome.uppercase(), color = verdeMatrix, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(4.dp))
                }
                Text(aula.titulo, color = textoClaro, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                if (fonte.modo == "youtube_embed") {
                    Spacer(Modifier.height(8.dp))
                    Text(
                        "Este vídeo está no YouTube — toque em “Assistir no YouTube” para abrir.",
                        color = textoFraco, fontSize = 13.sp,
                    )
                }
                // The whole "Sobre esta aula" section is left out when the description is blank.
                if (aula.descricao.isNotBlank()) {
                    Spacer(Modifier.height(18.dp))
                    Text("Sobre esta aula", color = textoClaro, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(6.dp))
                    Text(aula.descricao, color = textoFraco, fontSize = 14.sp, lineHeight = 20.sp)
                }
                Spacer(Modifier.height(24.dp))
            }
        }
    }
}

/**
 * The box and the button share the same onClick, so a tap anywhere on the cover acts like the
 * button. The thumbnail from img.youtube.com is requested only for a non-blank videoId; otherwise
 * only the button sits on the background from the modifier.
 */
@Composable
private fun CapaYoutube(
    videoId: String, urlFallback: String, modifier: Modifier = Modifier, onClick: () -> Unit,
) {
    Box(modifier.clickable(onClick = onClick), contentAlignment = Alignment.Center) {
        if (videoId.isNotBlank()) {
            AsyncImage(
                model = "https://img.youtube.com/vi/$videoId/0.jpg",
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        }
        Button(onClick = onClick) { Text("▶  Assistir no YouTube") }
    }
}
