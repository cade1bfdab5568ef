/*
 * Picks the player button's icon and accessibility label from a single flag. Both variants are
 * drawn at 40 dp in verdeEscuro.
 */
package br.com.brinedor.hackertube.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// ícone do botão do tocador: pausa enquanto toca, play caso contrário
class CursoAudioTocadorIcon(private val tocando: Boolean) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        val icon = if (tocando) Icons.Filled.Pause
        else Icons.Filled.PlayArrow
        // The content description follows the same flag, so screen readers announce the action the
        // button currently shows.
        Icon(
            imageVector = icon, contentDescription = if (tocando) "PARAR"
            else "TOCAR", tint = verdeEscuro, modifier = Modifier.size(40.dp)
        )
    }
}
