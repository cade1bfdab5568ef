package br.com.brinedor.hackertube.data

import br.com.brinedor.hackertube.BuildConfig
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

/** Acesso à API: os serviços Retrofit, os parâmetros dos envelopes e o token da sessão. */
object Api {
    /** Token da sessão em memória; o Sessao o carrega, salva e limpa. */
    @Volatile
    var token: String? = null

    /** Base da API: BuildConfig.API_BASE, a menos que a propriedade hackertube.api aponte outra. */
    val base: String get() = System.getProperty("hackertube.api") ?: BuildConfig.API_BASE

    private val json = Json { ignoreUnknownKeys = true }

    private val retrofit by lazy {
        Retrofit.Builder()
            .baseUrl(base.trimEnd('/') + "/")
            .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
            .build()
    }

    val feed: ServicoFeed by lazy { retrofit.create(ServicoFeed::class.java) }
    val conta: ServicoConta by lazy { retrofit.create(ServicoConta::class.java) }

    /** Parâmetros do envelope a partir dos pares (textos e números), com o token da sessão, se houver. */
    fun params(vararg pares: Pair<String, Any>): JsonObject = buildJsonObject {
        for ((chave, valor) in pares) {
            if (valor is Number) put(chave, valor) else put(chave, valor.toString())
        }
        token?.takeIf { it.isNotBlank() }?.let { put("token", it) }
    }
}
