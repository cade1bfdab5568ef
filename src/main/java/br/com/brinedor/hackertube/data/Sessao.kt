/*
 * Stores the session token and name in encrypted preferences, falling back to a plain private
 * file, and copies the token into Api.token. logado reads only that field, so carregar must run
 * first after startup. Also hashes passwords with a salt.
 */
package br.com.brinedor.hackertube.data

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.security.MessageDigest

object Sessao {
    private const val ARQUIVO = "sessao"
    private const val CHAVE_TOKEN = "token"
    private const val CHAVE_NOME = "nome"

    // Preferências criptografadas (token + nome guardados cifrados em disco).
    private fun prefs(ctx: Context): SharedPreferences = try {
        // The key and the store are rebuilt on every call, and nothing is cached.
        val key = MasterKey.Builder(ctx)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        EncryptedSharedPreferences.create(
            ctx, ARQUIVO, key,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    } catch (e: Exception) {
        // Falha ao criar as preferências cifradas: fallback não-cifrado.
        ctx.getSharedPreferences("${ARQUIVO}_simples", Context.MODE_PRIVATE)
    }

    /** Carrega a sessão salva para a memória. */
    fun carregar(ctx: Context) {
        Api.token = prefs(ctx).getString(CHAVE_TOKEN, null)
    }

    /** Guarda a sessão. */
    fun salvar(ctx: Context, token: String, nome: String) {
        prefs(ctx).edit().putString(CHAVE_TOKEN, token).putString(CHAVE_NOME, nome).apply()
        // Memory is updated at once, while apply writes to disk asynchronously.
        Api.token = token
    }

    /**
     * Read from disk on each call, and returns empty when the name is absent.
     */
    fun nome(ctx: Context): String = prefs(ctx).getString(CHAVE_NOME, "") ?: ""

    fun logado(): Boolean = !Api.token.isNullOrBlank()

    fun sair(ctx: Context) {
        prefs(ctx).edit().clear().apply()
        Api.token = null
    }

    /**
     * Hash MD5(salt + senha) em hex.
     */
    fun hashSenha(salt: String, senha: String): String {
        val md = MessageDigest.getInstance("MD5")
        val bytes = md.digest((salt + senha).toByteArray())
        // Each byte becomes two lowercase hex digits, e.g. -1 gives "ff", so the result is 32
        // characters.
        return bytes.joinToString("") { "%02x".format(it) }
    }
}
