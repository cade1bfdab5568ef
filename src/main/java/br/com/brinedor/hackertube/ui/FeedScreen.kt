/*
 * Renders a feed screen from a view model's state. TelaFeed collects vm.estado and asks the model
 * to load for the given type filter. It then shows one of three things: a full-screen spinner, a
 * full-screen error with a retry button, or a scrolling list of cards. CartaoItem draws each card.
 * It picks an accent colour from the item's type, decides what a tap does, and builds the header
 * and footer text through rotulo and rodape. Lessons and in-app articles go to the caller's
 * callbacks, and other items with a url open it through an ACTION_VIEW intent.
 */
package br.com.brinedor.hackertube.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import br.com.brinedor.hackertube.data.ItemFeed
import coil.compose.AsyncImage

@Composable
fun TelaFeed(
    vm: FeedViewModel,
    filtroTipo: String? = null,
    modifier: Modifier = Modifier,
    aoAbrirAula: (ItemFeed) -> Unit = {},
    aoAbrirMateria: (ItemFeed) -> Unit = {},
) {
    // collectAsState makes the screen recompose each time estado emits a new value.
    val estado by vm.estado.collectAsState()
    val context = LocalContext.current

    // The effect is keyed on filtroTipo, so the load runs on first composition and again only when
    // the filter changes. A retry has to go through the button instead, which passes forcar =
    // true.
    LaunchedEffect(filtroTipo) { vm.carregar(filtroTipo) }

    when {
        // The spinner and the error view replace the list only while no items are held, so a
        // reload or error that arrives after items exist keeps showing the list. When loading and
        // an error coincide on an empty list, the spinner wins because it is checked first.
        estado.carregando && estado.itens.isEmpty() -> {
            Box(modifier.fillMaxSize(), Alignment.Center) {
                CircularProgressIndicator(color = verdeMatrix)
            }
        }

        estado.erro != null && estado.itens.isEmpty() -> {
            Box(modifier.fillMaxSize(), Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    // The branch condition has already checked that erro is non-null.
                    Text(estado.erro!!, color = textoFraco)
                    Spacer(Modifier.height(12.dp))
                    Button(
                        onClick = { vm.carregar(filtroTipo, forcar = true) },
                    ) { Text("Tentar de novo") }
                }
            }
        }

        else -> {
            LazyColumn(
                modifier = modifier.fillMaxSize(),
                contentPadding = PaddingValues(horizontal = 10.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // The key joins tipo and id so that items of different types sharing an id stay
                // distinct. For example, an "aula" with id 7 gets the key "aula7".
                items(estado.itens, key = { "${it.tipo}${it.id}" }) { item ->
                    CartaoItem(
                        item = item,
                        aoAbrirUrl = { url ->
                            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                            context.startActivity(intent)
                        },
                        aoAbrirAula = aoAbrirAula,
                        aoAbrirMateria = aoAbrirMateria,
                    )
                }
            }
        }
    }
}

/**
 * Cartão compacto do feed: cabeçalho com rótulo colorido, capa opcional,
 * título, resumo curto e rodapé. Toque em link externo abre o navegador.
 */
@Composable
private fun CartaoItem(
    item: ItemFeed,
    aoAbrirUrl: (String) -> Unit,
    aoAbrirAula: (ItemFeed) -> Unit,
    aoAbrirMateria: (ItemFeed) -> Unit,
) {
    // Only alerts look at severidade. Severidade 3 or more gives vermelho, while 2 gives
    // verdeMatrix, the same as any type not listed.
    val corFaixa = when (item.tipo) {
        "alerta" -> if (item.severidade >= 3) vermelho else verdeMatrix
        "noticia_texto" -> ambar
        else -> verdeMatrix
    }
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .let {
                // The first matching branch wins. An "aula" opens in the app even if it has a url.
                // A "noticia_texto" whose propria is not 1 falls through to the url branch. An
                // item with no url in that fall-through case gets no click handler at all.
                when {
                    // Aula: abre a aula na app
                    item.tipo == "aula" -> it.clickable { aoAbrirAula(item) }
                    // Matéria própria: abre a matéria na app
                    item.tipo == "noticia_texto" && item.propria == 1 ->
                        it.clickable { aoAbrirMateria(item) }
                    // Demais: link externo
                    item.url != null -> it.clickable { aoAbrirUrl(item.url) }
                    else -> it
                }
            },
        shape = RoundedCornerShape(10.dp),
        colors = CardDefaults.cardColors(containerColor = superficie),
    ) {
        Column {
            // Cabeçalho do cartão: rótulo · aviso de curso pago
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 12.dp, end = 12.dp, top = 10.dp, bottom = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // This is a small rounded square in the accent colour, placed before the label.
                Box(
                    Modifier
                        .size(8.dp)
                        .background(corFaixa, RoundedCornerShape(4.dp)),
                )
                Spacer(Modifier.width(8.dp))
                Text(
                    text = rotulo(item),
                    color = corFaixa,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                )
                // The weighted spacer takes the leftover width, pushing the paid-course note to
                // the right edge.
                Spacer(Modifier.weight(1f))
                // The "curso pago" note appears only when gate is exactly "exige_pagamento".
                if (item.gate == "exige_pagamento") {
                    Text("curso pago", color = textoFraco, fontSize = 11.sp)
                }
            }

            // Capa quando existe, em 16:9
            urlDoSite(item.capa)?.let { capa ->
                AsyncImage(
                    model = capa,
                    contentDescription = null,
                    modifier = Modifier
                        .fillMaxWidth()
                        .aspectRatio(16f / 9f)
                        .background(verdeEscuro),
                    contentScale = ContentScale.Crop,
                )
            }

            // Texto: título + resumo curto
            Column(Modifier.padding(start = 12.dp, end = 12.dp, top = 8.dp, bottom = 10.dp)) {
                Text(
                    text = item.titulo,
                    color = textoClaro,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                // A blank resumo skips both its spacer and its text, so the title is followed
                // directly by the footer spacing.
                if (item.resumo.isNotBlank()) {
                    Spacer(Modifier.height(4.dp))
                    Text(
                        text = item.resumo,
                        color = textoFraco,
                        fontSize = 14.sp,
                        maxLines = 4,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                Spacer(Modifier.height(6.dp))
                Text(
                    text = rodape(item),
                    color = textoFraco,
                    fontSize = 11.sp,
                )
            }
        }
    }
}

/**
 * For an alert with severidadeRotulo "alta", this returns "ALERTA · ALTA", and a blank severity
 * label leaves just "ALERTA". A lesson without a curso shows "AULA". Own-text news shows the
 * author's name in capitals, and any other type shows its type name in capitals.
 */
private fun rotulo(item: ItemFeed): String = when (item.tipo) {
    "alerta" -> "ALERTA" + if (item.severidadeRotulo.isNotBlank()) " · ${item.severidadeRotulo.uppercase()}" else ""
    "aula" -> "AULA" + (item.curso?.let { " · ${it.nome}" } ?: "")
    "noticia_texto" -> item.autor.nome.uppercase()
    else -> item.tipo.uppercase()
}

private fun rodape(item: ItemFeed): String {
    // The timestamp text keeps at most its first 16 characters, and every dash becomes a slash. A
    // null quando gives an empty string, so the footer then starts with " · ".
    val quando = item.quando?.take(16)?.replace("-", "/") ?: ""
    // A lesson's duration is duracao divided by 60. With an integer duracao, 150 shows as "2 min".
    // A duracao of zero or less leaves only the time. News footers depend on whether the article
    // opens in the app (propria == 1) or at its source.
    return when (item.tipo) {
        "aula" -> if (item.duracao > 0) "$quando · ${item.duracao / 60} min" else quando
        "noticia_texto" ->
            if (item.propria == 1) "$quando · toque para ler"
            else "$quando · toque para ler na fonte"
        else -> quando
    }
}
