/*
 * Declares suspending Retrofit account calls: login, session nonce and current user share one
 * endpoint, while the salt lookup posts to another.
 */
package br.com.brinedor.hackertube.data

import retrofit2.http.Body
import retrofit2.http.POST

interface ServicoConta {
    @POST("routine/app.php")
    suspend fun login(@Body corpo: Envelope): RespostaLogin

    @POST("routine/app.php")
    suspend fun sessaoNonce(@Body corpo: Envelope): RespostaNonce

    @POST("routine/app.php")
    suspend fun eu(@Body corpo: Envelope): RespostaEu

    @POST("routine/cadastro.php")
    suspend fun findSalt(@Body corpo: Envelope): RespostaSalt
}
