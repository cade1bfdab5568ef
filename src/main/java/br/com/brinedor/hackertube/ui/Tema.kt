package br.com.brinedor.hackertube.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// Paleta escura do app: fundo quase preto com verde como cor principal.
val verdeMatrix = Color(0xFF00FF41)   // cor principal
val verdeEscuro = Color(0xFF0B1F10)   // surfaceVariant
val verdeClaro = Color(0xFF7DFF9E)    // cabecalhos discretos
val fundoApp = Color(0xFF070B08)      // preto quase puro, fundo geral
val superficie = Color(0xFF0A0F0C)    // cards/superficies
val textoClaro = Color(0xFFE8F5EC)
val textoFraco = Color(0xFF8FA79A)
val ambar = Color(0xFFFFCF3F)         // cor secundaria
val vermelho = Color(0xFFE74A3B)      // erros

/**
 * This scheme is always used, whatever the system theme is.
 */
private val esquema = darkColorScheme(
    primary = verdeMatrix,
    onPrimary = Color(0xFF00210A),
    secondary = ambar,
    background = fundoApp,
    onBackground = textoClaro,
    surface = superficie,
    onSurface = textoClaro,
    surfaceVariant = verdeEscuro,
    onSurfaceVariant = textoFraco,
    error = vermelho
)

@Composable
fun TemaHackerTube(conteudo: @Composable () -> Unit) {
    MaterialTheme(colorScheme = esquema, content = conteudo)
}
