/*
 * Renders a Compose screen from a view model's state flow, choosing between a spinner, an error
 * with a retry button, an empty message, or a scrolling list of video cards. On first composition
 * it asks the view model to load, and the retry button asks it to load with forcing. A tapped card
 * passes its item to a helper that builds a view intent from the item's url or id and starts it
 * from the composition's context. Each card shows a cropped 16:9 cover with a dark overlay and a
 * title of at most two lines.
 */
package br.com.brinedor.hackertube.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import br.com.brinedor.hackertube.data.VideoDestaque
import coil.compose.AsyncImage

// ══════════════════════════════════════════════════════════════════════════════
// TelaPlay — feed de VÍDEOS EM DESTAQUE.
// Toque no card → abre o vídeo no YouTube.
// ══════════════════════════════════════════════════════════════════════════════
@Composable
fun TelaPlay(vm: PlayViewModel, modifier: Modifier = Modifier) {
    // collectAsState recomposes whenever estado emits, so each branch below reads the latest
    // state.
    val state by vm.estado.collectAsState()
    val context = LocalContext.current

    // Keyed on Unit, this runs once each time the screen enters composition, not on every
    // recomposition; forcar keeps its default here, unlike the retry button.
    LaunchedEffect(Unit) { vm.carregar() }

    when {
        // Branch order matters: the spinner and the error screen only replace the content while
        // the list is empty, so a reload or an error with videos already present keeps the list
        // visible.
        state.carregando && state.videos.isEmpty() -> {
            Box(modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = verdeMatrix)
            }
        }

        state.erro != null && state.videos.isEmpty() -> {
            Box(modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    // The !! holds because this branch is only reached when erro is non-null.
                    Text(text = state.erro!!, color = textoFraco)
                    Spacer(Modifier.height(12.dp))
                    Button(onClick = { vm.carregar(forcar = true) }) {
                        Text("Tentar de novo")
                    }
                }
            }
        }

        // Reached when loading is not in progress, no error is set, and the list is still empty.
        state.videos.isEmpty() -> {
            Box(modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("Nenhum vídeo em destaque ainda.", color = textoFraco)
            }
        }

        else -> {
            LazyColumn(
                modifier = modifier.fillMaxSize(),
                contentPadding = PaddingValues(14.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                // cabeçalho discreto
                item {
                    Text(
                        text = "🐍 HACKER.PLAY",
                        color = verdeClaro,
                        fontFamily = FontFamily.Monospace,
                        fontWeight = FontWeight.ExtraBold,
                        letterSpacing = 2.sp,
                        modifier = Modifier.padding(start = 6.dp, top = 4.dp),
                    )
                }

                // Keying by id lets items keep their state when the list changes; LazyColumn
                // requires these keys to be unique.
                items(state.videos, key = { it.id }) { destaque ->
                    CardDestaque(
                        destaque = destaque,
                        onClick = { abrirNoYoutube(context, destaque) },
                    )
                }
            }
        }
    }
}

/** Abre o vídeo no app/navegador. Usa a url; cai pro videoId. */
private fun abrirNoYoutube(context: Context, destaque: VideoDestaque) {
    val destino = when {
        destaque.url.isNotBlank() -> destaque.url
        destaque.videoId.isNotBlank() ->
            "https://www.youtube.com/watch?v=${destaque.videoId}"
        else -> return
    }
    try {
        // FLAG_ACTIVITY_NEW_TASK allows the launch from a context that is not an Activity; any
        // exception, such as no app handling the link, is caught and the tap does nothing.
        context.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse(destino))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    } catch (e: Exception) {
    }
}

@Composable
private fun CardDestaque(destaque: VideoDestaque, onClick: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
    ) {
        // thumb 16:9 com botão play estilo YouTube
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(16f / 9f)
                .clip(RoundedCornerShape(8.dp))
                .background(verdeEscuro),
            contentAlignment = Alignment.Center,
        ) {
            // A null contentDescription marks the cover as decorative, since the title below
            // carries the meaning; Crop fills the 16:9 box and trims whatever overflows.
            AsyncImage(
                model = destaque.capa,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
            // indicador play
            Surface(
                shape = RoundedCornerShape(6.dp),
                color = Color(0xCC000000),
            ) {}
        }
        Spacer(Modifier.height(6.dp))
        // Long titles are cut to two lines and end with an ellipsis, so every card keeps a bounded
        // height.
        Text(
            text = destaque.titulo,
            color = textoClaro,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
