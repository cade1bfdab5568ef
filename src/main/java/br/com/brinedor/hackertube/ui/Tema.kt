package br.com.brinedor.hackertube.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// Paleta escura do app: fundo quase preto com verde como cor principal.
val VerdeMatrix = Color(0xFF00FF41)   // cor principal
val VerdeEscuro = Color(0xFF0B1F10)   // surfaceVariant
val FundoApp = Color(0xFF070B08)      // preto quase puro, fundo geral
val Superficie = Color(0xFF0A0F0C)    // cards/superficies
val TextoClaro = Color(0xFFE8F5EC)
val TextoFraco = Color(0xFF8FA79A)
val Ambar = Color(0xFFFFCF3F)         // cor secundaria
val Vermelho = Color(0xFFE74A3B)      // erros

/**
 * This scheme is always used, whatever the system theme is.
 */
private val esquema = darkColorScheme(
    primary = VerdeMatrix,
    onPrimary = Color(0xFF00210A),
    secondary = Ambar,
    background = FundoApp,
    onBackground = TextoClaro,
    surface = Superficie,
    onSurface = TextoClaro,
    surfaceVariant = VerdeEscuro,
    onSurfaceVariant = TextoFraco,
    error = Vermelho
)

@Composable
fun TemaHackerTube(conteudo: @Composable () -> Unit) {
    isSystemInDarkTheme()
    MaterialTheme(colorScheme = esquema, content = conteudo)
}
