package br.com.brinedor.hackertube.ui

import android.content.Intent
import android.net.Uri
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView

// Player WEB: carrega o player.php do site num WebView.
// Com modo "youtube_embed" passa o id do video, com "hls" passa a URL do stream;
// qualquer outro modo abre o player.php sem parametros.
@Composable
fun PlayerVideo(
    modo: String,        // "youtube_embed" | "hls" | outro
    videoId: String,     // usado quando modo = youtube_embed
    url: String,         // usado quando modo = hls
    autoplay: Boolean = false,
    modifier: Modifier = Modifier,
    terminarAtual: () -> Unit = {} // chamado quando o player.php avisa que o video terminou
) {
    // Keeps the latest callback, because the JavaScript bridge is created only once in the factory
    // and would otherwise call a stale lambda.
    val terminarAtualState = rememberUpdatedState(terminarAtual)

    // Rebuilt only when one of these inputs changes.
    val src = remember(modo, videoId, url, autoplay) {
        val base = "https://www.videos.example".trimEnd('/')
        val auto = if (autoplay) "1" else "0"
        when (modo) {
            "youtube_embed" -> "$base/player.php?v=${Uri.encode(videoId)}&autoplay=$auto"
            "hls" -> "$base/player.php?hls=${Uri.encode(url)}&autoplay=$auto"
            else -> "$base/player.php"
        }
    }
    // The tag holds the last loaded src, so recomposition reloads the page only when src actually
    // changes.
    AndroidView(
        factory = { ctx ->
            WebView(ctx).apply {
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                // Lets autoplay=1 start playback without a tap.
                settings.mediaPlaybackRequiresUserGesture = false
                webChromeClient = WebChromeClient()
                webViewClient = object : WebViewClient() {
                    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                        // With no request, return false so the WebView loads the URL itself.
                        val url = request?.url?.toString() ?: return false
                        // so' intercepta links do YouTube: abre fora do WebView (app oficial/navegador)
                        if (url.contains("youtube.com/watch") || url.contains("youtu.be/")) {
                            // NEW_TASK is needed because the view's context may not be an
                            // Activity. If no app can open the link, return false so the WebView
                            // loads it instead.
                            try { view?.context?.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) } catch (e: Exception) { return false }
                            return true
                        }
                        return false
                    }
                }
                setBackgroundColor(0xFF000000.toInt())
                // o player.php chama HackerTube.terminou() quando o video acaba
                addJavascriptInterface(object {
                    // Without this annotation the method is not visible to page JavaScript. It
                    // runs on the WebView's background thread, not the main thread.
                    @JavascriptInterface
                    fun terminou() { terminarAtualState.value.invoke() }
                }, "HackerTube")
            }
        },
        modifier = modifier,
        update = { web ->
            if (web.tag != src) { web.tag = src; web.loadUrl(src) }
        }
    )
}

// Player nativo (ExoPlayer / Media3) para tocar uma URL direta.
@Composable
fun PlayerNativoR2(url: String, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val player = remember(url) {
        ExoPlayer.Builder(context).build().apply {
            setMediaItem(MediaItem.fromUri(url))
            prepare()
            playWhenReady = true
        }
    }
    // When url changes, the old player is released here, and remember builds a new one.
    DisposableEffect(url) {
        onDispose { player.release() }
    }
    AndroidView(
        factory = { ctx ->
            PlayerView(ctx).apply {
                this.player = player
                useController = true
                setBackgroundColor(0xFF000000.toInt())
            }
        },
        modifier = modifier,
        // The view outlives a change of url, so it is handed the new player.
        update = { it.player = player }
    )
}
