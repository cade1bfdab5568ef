/*
 * Declares eight suspending Retrofit calls for highlights, courses, course detail and audio, the
 * feed, podcasts, and opening lessons and materials.
 */
package br.com.brinedor.hackertube.data

import retrofit2.http.Body
import retrofit2.http.POST

/**
 * Every method shares the path and body type, so they differ only in the Envelope passed and the
 * type the reply is decoded into.
 */
interface ServicoFeed {
    @POST("routine/feed.php")
    suspend fun destaques(@Body corpo: Envelope): RespostaDestaques

    @POST("routine/feed.php")
    suspend fun cursos(@Body corpo: Envelope): RespostaCursos

    @POST("routine/feed.php")
    suspend fun cursoDetalhe(@Body corpo: Envelope): RespostaCursoDetalhe

    @POST("routine/feed.php")
    suspend fun cursoAudio(@Body corpo: Envelope): RespostaCursoAudio

    @POST("routine/feed.php")
    suspend fun feed(@Body corpo: Envelope): RespostaFeed

    @POST("routine/feed.php")
    suspend fun podcast(@Body corpo: Envelope): RespostaPodcast

    @POST("routine/feed.php")
    suspend fun aulaAbrir(@Body corpo: Envelope): RespostaAulaAbrir

    @POST("routine/feed.php")
    suspend fun materiaAbrir(@Body corpo: Envelope): RespostaMateria
}
