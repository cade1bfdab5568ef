/*
 * Declares three suspending Retrofit calls that start, stop and finish a lesson, each POSTing an
 * Envelope to the same endpoint.
 */
package br.com.brinedor.hackertube.data

import retrofit2.http.Body
import retrofit2.http.POST

interface ServicoAula {
    @POST("routine/aula.php")
    suspend fun iniciar(@Body corpo: Envelope): RespostaProgresso

    @POST("routine/aula.php")
    suspend fun parar(@Body corpo: Envelope): RespostaProgresso

    @POST("routine/aula.php")
    suspend fun concluir(@Body corpo: Envelope): RespostaProgresso
}
