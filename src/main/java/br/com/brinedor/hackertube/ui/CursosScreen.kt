/*
 * Renders the course list from the view model's estado flow and starts one load when the screen
 * enters composition. A single when picks the view in order: a spinner, an error with a retry
 * button, an empty message, or the list. The first three cases apply only while itens is empty, so
 * a reload or an error that arrives while courses are already listed keeps the list on screen. A
 * tap passes the chosen CursoItem out through onCurso; the screen itself does no navigation.
 */
package br.com.brinedor.hackertube.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import br.com.brinedor.hackertube.data.CursoItem

/** Lista de cursos; um toque abre o curso. */
@Composable
fun TelaCursos(vm: CursosViewModel, onCurso: (CursoItem) -> Unit, modifier: Modifier = Modifier) {
    val estado by vm.estado.collectAsState()

    // Keyed on Unit, the effect runs once each time TelaCursos enters composition, not on every
    // recomposition. It calls carregar() without forcar, while the retry button passes forcar =
    // true.
    LaunchedEffect(Unit) { vm.carregar() }

    when {
        estado.carregando && estado.itens.isEmpty() -> {
            Box(modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = verdeMatrix)
            }
        }
        // Checked after the loading branch, so while a load runs with no items the spinner wins
        // over an old error. The !! below holds because this branch is reached only with erro set.
        estado.erro != null && estado.itens.isEmpty() -> {
            Box(modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(estado.erro!!, color = textoFraco)
                    Spacer(Modifier.height(12.dp))
                    Button(onClick = { vm.carregar(forcar = true) }) { Text("Tentar de novo") }
                }
            }
        }
        // Reached only when carregando is false and erro is null, that is, a finished load that
        // returned no courses.
        estado.itens.isEmpty() -> {
            Box(modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("Nenhum curso disponível ainda.", color = textoFraco)
            }
        }
        else -> {
            LazyColumn(
                modifier = modifier.fillMaxSize(),
                contentPadding = PaddingValues(horizontal = 10.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // The login hint is an extra first item of the list, so it scrolls with the
                // courses.
                if (!estado.autenticado) {
                    item {
                        Text(
                            "Entre na sua conta (engrenagem › Conta) para ver os seus cursos.",
                            color = ambar,
                            fontSize = 12.sp,
                            modifier = Modifier.padding(4.dp),
                        )
                    }
                }
                // Keys must be unique within a LazyColumn, so every course in itens needs a
                // distinct id; a course sent without an id decodes to the empty string.
                items(estado.itens, key = { it.id }) { curso ->
                    Card(
                        modifier = Modifier.fillMaxWidth().clickable { onCurso(curso) },
                        shape = RoundedCornerShape(10.dp),
                        colors = CardDefaults.cardColors(containerColor = superficie),
                    ) {
                        Column(Modifier.padding(12.dp)) {
                            Text(curso.nome, color = textoClaro, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                            // A blank description takes no space: the spacer is added only
                            // together with the text, which is cut to three lines with an
                            // ellipsis.
                            if (curso.descricao.isNotBlank()) {
                                Spacer(Modifier.height(4.dp))
                                Text(curso.descricao, color = textoFraco, fontSize = 13.sp, maxLines = 3,
                                    overflow = TextOverflow.Ellipsis)
                            }
                            // Only the exact gate value exige_pagamento gets the paid label; the
                            // default livre and any other value show nothing.
                            if (curso.gate == "exige_pagamento") {
                                Spacer(Modifier.height(4.dp))
                                Text("curso pago", color = ambar, fontSize = 11.sp)
                            }
                        }
                    }
                }
            }
        }
    }
}
