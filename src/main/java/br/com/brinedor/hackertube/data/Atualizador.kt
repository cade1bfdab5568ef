package br.com.brinedor.hackertube.data

import android.content.Context
import android.os.Build
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

/** Auto-update fora da Play Store: a versão publicada é um JSON servido na base da API. */
object Atualizador {
    private val json = Json { ignoreUnknownKeys = true }

    /** true quando quem instalou o app foi a Play Store. */
    fun veioDaPlay(ctx: Context): Boolean = try {
        val pm = ctx.packageManager
        val instalador = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            pm.getInstallSourceInfo(ctx.packageName).installingPackageName
        } else {
            @Suppress("DEPRECATION") pm.getInstallerPackageName(ctx.packageName)
        }
        instalador == "com.android.vending"
    } catch (_: Exception) {
        false
    }

    /** A versão publicada, quando é mais nova que [versaoAtual]; null se não for, ou se a consulta falhar. */
    suspend fun verificar(versaoAtual: Int): VersaoPublicada? = withContext(Dispatchers.IO) {
        try {
            val v = json.decodeFromString<VersaoPublicada>(URL(Api.base.trimEnd('/') + "/versao.json").readText())
            v.takeIf { it.versionCode > versaoAtual }
        } catch (_: Exception) {
            null
        }
    }
}
