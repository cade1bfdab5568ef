// Stand-in for the app's API server (the real one can't be had here): a small working replacement,
// written from the app's callers (ServicoFeed, ServicoConta, Atualizador and the data classes they
// read), with its data in stubs/dados.json. Tests start it in-process; stubs/Iniciar.kt runs it
// for the README's start command.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.Executors
import javax.imageio.ImageIO
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class Servidor(arquivo: File = File(System.getProperty("hackertube.dados", "stubs/dados.json"))) {
    private val dados = Json.parseToJsonElement(arquivo.readText()).jsonObject
    private var http: HttpServer? = null
    private var porta = 0

    /** Sessões abertas pelo login: token -> e-mail. */
    private val sessoes = mutableMapOf<String, String>()
    /** Quem paga: só a chamada de um teste põe alguém aqui. */
    val pagantes = mutableSetOf<String>()
    /** Caminhos de arquivos que, por ora, respondem 404. */
    val foraDoAr = mutableSetOf<String>()
    /** Quantas vezes cada método foi chamado. */
    val chamadas = java.util.concurrent.ConcurrentHashMap<String, Int>()
    /** Enquanto der true para o caminho (ou o corpo de um POST), a resposta espera: um teste a solta depois. */
    @Volatile var reter: (String) -> Boolean = { false }
    /** A versão publicada do app (versionCode e versionName). */
    var versao: Pair<Int, String> = dados.obj("versao").let { it.int("versionCode") to it.str("versionName") }

    private val versaoDosDados = versao

    val base: String get() = "http://127.0.0.1:$porta"

    /** Sobe na [portaPedida] (0: uma livre); de novo na mesma porta depois de [parar]. */
    fun iniciar(portaPedida: Int = porta): Servidor {
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", portaPedida), 0)
        s.executor = Executors.newCachedThreadPool { r -> Thread(r, "servidor-stub").apply { isDaemon = true } }
        s.createContext("/") { troca -> try { atender(troca) } catch (e: Exception) { enviar(troca, 500, e.toString().toByteArray(), "text/plain") } }
        s.start()
        http = s
        porta = s.address.port
        return this
    }

    fun parar() { http?.stop(0); http = null }

    /** Volta ao estado dos dados: ninguém paga, todo arquivo no ar, nenhuma chamada contada, a versão publicada, o servidor de pé. */
    fun restaurar() {
        pagantes.clear(); foraDoAr.clear(); chamadas.clear(); versao = versaoDosDados; reter = { false }
        if (http == null) iniciar()
    }

    private fun atender(t: HttpExchange) {
        val caminho = t.requestURI.path
        when {
            t.requestMethod == "POST" && caminho.startsWith("/routine/") -> {
                val corpo = t.requestBody.readBytes().decodeToString()
                val env = Json.parseToJsonElement(corpo).jsonObject
                val metodo = env.str("method")
                val p = env["parameters"] as? JsonObject ?: JsonObject(emptyMap())
                chamadas.merge(metodo, 1, Int::plus)
                while (reter(corpo)) Thread.sleep(10)
                val r = when (caminho) {
                    "/routine/feed.php" -> feed(metodo, p)
                    "/routine/app.php" -> conta(metodo, p)
                    "/routine/cadastro.php" -> cadastro(metodo, p)
                    else -> null
                }
                if (r == null) enviar(t, 404, "{}".toByteArray()) else enviar(t, 200, r.toString().toByteArray())
            }
            caminho in foraDoAr -> enviar(t, 404, ByteArray(0), "text/plain")
            caminho == "/versao.json" -> enviar(t, 200, buildJsonObject {
                put("versionCode", versao.first); put("versionName", versao.second)
                put("url", "$base/media/HackerTube-${versao.second}.apk"); put("notas", dados.obj("versao").str("notas"))
            }.toString().toByteArray())
            caminho.startsWith("/capas/") -> enviar(t, 200, capa(caminho), "image/png")
            caminho.startsWith("/media/") && arquivoExiste(caminho) -> {
                while (reter(caminho)) Thread.sleep(10)
                enviar(t, 200, bytesDe(caminho), "application/octet-stream")
            }
            else -> enviar(t, 404, ByteArray(0), "text/plain")
        }
    }

    private fun enviar(t: HttpExchange, status: Int, corpo: ByteArray, tipo: String = "application/json") {
        t.responseHeaders.add("Content-Type", tipo)
        // Com o tamanho em Content-Length, quem baixa mostra a porcentagem.
        t.sendResponseHeaders(status, if (corpo.isEmpty()) -1 else corpo.size.toLong())
        t.responseBody.use { it.write(corpo) }
    }

    // ---------- routine/feed.php ----------

    private fun feed(metodo: String, p: JsonObject): JsonObject? {
        val usuario = usuario(p)
        val autenticado = usuario != null
        return when (metodo) {
            "destaques" -> obj("status" to true, "itens" to recentes(dados.arr("destaques"), p).map { absolutas(it, "capa") })
            "feed" -> {
                val tipo = p["tipo"]?.jsonPrimitive?.content
                val itens = dados.arr("feed").filter { tipo == null || it.jsonObject.str("tipo") == tipo }
                obj("status" to true, "autenticado" to autenticado, "itens" to recentes(itens, p).map { absolutas(it, "capa") })
            }
            "curso_listar" -> obj("status" to true, "autenticado" to autenticado, "itens" to dados.arr("cursos").map {
                val c = it.jsonObject
                obj("id" to c.str("id"), "nome" to c.str("nome"), "descricao" to c.str("descricao"), "gate" to c.str("gate"))
            })
            "curso_detalhe" -> {
                val c = curso(p.str("curso_id")) ?: return recusa("Curso não encontrado.")
                val aulas = c.arr("aulas").map { it.jsonObject }
                val regras = aulas.map { regra(c, it, usuario) }
                obj(
                    "status" to true, "autenticado" to autenticado,
                    "curso" to obj("id" to c.str("id"), "nome" to c.str("nome"), "descricao" to c.str("descricao"), "gate" to c.str("gate")),
                    "aulas" to aulas.mapIndexed { i, a ->
                        obj("id" to a.str("id"), "titulo" to a.str("titulo"), "duracao" to a.int("duracao"), "modulo" to a.str("modulo"),
                            "concluida" to concluida(usuario, a), "liberada" to regras[i].first, "motivo" to regras[i].second,
                            "explicacao" to regras[i].third)
                    },
                )
            }
            "curso_audio" -> {
                val c = curso(p.str("curso_id")) ?: return recusa("Curso não encontrado.")
                val aulas = c.arr("aulas").map { it.jsonObject }
                val abertas = aulas.filter { regra(c, it, usuario).first }
                val comAudio = abertas.filter { it.bool("audio") }
                obj(
                    "status" to true,
                    "itens" to comAudio.map {
                        obj("id" to it.str("id"), "titulo" to it.str("titulo"), "modulo" to it.str("modulo"),
                            "duracao" to it.int("duracao"), "url" to "$base/media/aula/${it.str("id")}.mp3")
                    },
                    "sem_audio" to abertas.size - comAudio.size, "bloqueadas" to aulas.size - abertas.size,
                )
            }
            "podcast" -> obj("status" to true, "itens" to dados.arr("podcast").map {
                val e = it.jsonObject
                obj("id" to e.str("id"), "titulo" to e.str("titulo"), "duracao" to e.int("duracao"), "url" to "$base/media/podcast/${e.str("id")}.mp3")
            })
            "aula_abrir" -> {
                val id = p.str("aula_id")
                val c = dados.arr("cursos").map { it.jsonObject }.firstOrNull { c -> c.arr("aulas").any { it.jsonObject.str("id") == id } }
                    ?: return recusa("Aula não encontrada.")
                val a = c.arr("aulas").map { it.jsonObject }.first { it.str("id") == id }
                val (liberada, _, explicacao) = regra(c, a, usuario)
                if (!liberada) return recusa(explicacao)
                val f = a.obj("fonte")
                val modo = f.str("modo")
                obj(
                    "status" to true,
                    "aula" to obj("id" to id, "titulo" to a.str("titulo"), "descricao" to a.str("descricao"), "duracao" to a.int("duracao"),
                        "curso" to obj("id" to c.str("id"), "nome" to c.str("nome"))),
                    "fonte" to obj("modo" to modo, "url" to if (modo == "hls") "$base/media/aula/$id.mp4" else "", "video_id" to f.str("video_id")),
                )
            }
            "materia_abrir" -> {
                val m = dados.arr("materias").map { it.jsonObject }.firstOrNull { it.str("id") == p.str("id") }
                    ?: return recusa("Matéria não encontrada.")
                JsonObject(absolutas(m, "capa").jsonObject + ("status" to JsonPrimitive(true)))
            }
            else -> recusa("Método desconhecido: $metodo")
        }
    }

    /** Se a aula abre para o usuário: (liberada, motivo, explicacao). */
    private fun regra(c: JsonObject, a: JsonObject, usuario: JsonObject?): Triple<Boolean, String, String> {
        if (c.str("gate") == "exige_pagamento" && !a.bool("previa") && usuario?.str("email") !in pagantes) {
            return Triple(false, "pagamento",
                if (usuario == null) "Esta aula é do curso pago. Entre na sua conta e assine para assistir."
                else "Esta aula é do curso pago. Assine o curso para assistir.")
        }
        if (c.bool("ordem")) {
            val anteriores = c.arr("aulas").map { it.jsonObject }.takeWhile { it.str("id") != a.str("id") }
            if (anteriores.any { !concluida(usuario, it) }) {
                return Triple(false, "ordem", "Conclua as aulas anteriores deste curso para liberar esta.")
            }
        }
        return Triple(true, "", "")
    }

    private fun concluida(usuario: JsonObject?, a: JsonObject) =
        usuario?.get("concluidas")?.jsonArray?.any { it.jsonPrimitive.content == a.str("id") } ?: false

    private fun curso(id: String) = dados.arr("cursos").map { it.jsonObject }.firstOrNull { it.str("id") == id }

    /** Os mais novos primeiro, até o limite pedido. */
    private fun recentes(itens: List<JsonElement>, p: JsonObject): List<JsonElement> =
        itens.sortedByDescending { it.jsonObject.str("quando") }.take(p["limite"]?.jsonPrimitive?.intOrNull ?: Int.MAX_VALUE)

    /** Caminhos relativos de arquivos deste servidor viram URLs do seu próprio endereço. */
    private fun absolutas(e: JsonElement, campo: String): JsonElement {
        val o = e.jsonObject
        val v = (o[campo] as? JsonPrimitive)?.takeIf { it.isString }?.content ?: return o
        return if (v.startsWith("http")) o else JsonObject(o + (campo to JsonPrimitive("$base/$v")))
    }

    // ---------- routine/cadastro.php e routine/app.php ----------

    private fun cadastro(metodo: String, p: JsonObject): JsonObject = when (metodo) {
        "findSalt" -> usuarioPorEmail(p.str("email"))?.let { obj("salt" to it.str("salt")) } ?: obj("erro" to "E-mail não cadastrado.")
        else -> obj("erro" to "Método desconhecido: $metodo")
    }

    private fun conta(metodo: String, p: JsonObject): JsonObject = when (metodo) {
        "login" -> {
            val u = usuarioPorEmail(p.str("email"))
            if (u == null || p.str("senha") != u.str("hash")) {
                obj("status" to false, "message" to "E-mail ou senha incorretos.")
            } else {
                val token = UUID.randomUUID().toString()
                synchronized(sessoes) { sessoes[token] = u.str("email") }
                obj("status" to true, "token" to token, "pessoa" to obj("id" to u.str("id"), "name" to u.str("nome")))
            }
        }
        else -> obj("status" to false, "message" to "Método desconhecido: $metodo")
    }

    private fun usuarioPorEmail(email: String) =
        dados.arr("usuarios").map { it.jsonObject }.firstOrNull { it.str("email").equals(email.trim(), ignoreCase = true) }

    private fun usuario(p: JsonObject): JsonObject? {
        val email = synchronized(sessoes) { sessoes[p.str("token")] } ?: return null
        return usuarioPorEmail(email)
    }

    // ---------- arquivos ----------

    private fun arquivoExiste(caminho: String): Boolean {
        val nome = caminho.substringAfterLast('/').substringBeforeLast('.')
        return when {
            caminho.startsWith("/media/podcast/") -> dados.arr("podcast").any { it.jsonObject.str("id") == nome }
            caminho.startsWith("/media/aula/") -> dados.arr("cursos").any { c -> c.jsonObject.arr("aulas").any { it.jsonObject.str("id") == nome } }
            else -> caminho == "/media/HackerTube-${versao.second}.apk"
        }
    }

    /** O conteúdo de um arquivo de mídia: bytes que dependem só do caminho (tocar é do aparelho). */
    private fun bytesDe(caminho: String): ByteArray {
        val semente = MessageDigest.getInstance("MD5").digest(caminho.toByteArray())
        return ByteArray(96 * 1024) { semente[it % semente.size] }
    }

    /** Uma capa: um retângulo de uma cor só, tirada do caminho. */
    private fun capa(caminho: String): ByteArray {
        val img = BufferedImage(160, 90, BufferedImage.TYPE_INT_RGB)
        val cor = caminho.hashCode() and 0x7F7F7F
        for (x in 0 until 160) for (y in 0 until 90) img.setRGB(x, y, cor)
        return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
    }

    private fun recusa(mensagem: String) = obj("status" to false, "message" to mensagem)
}

private fun JsonObject.str(k: String) = (this[k] as? JsonPrimitive)?.takeIf { it.isString }?.content ?: ""
private fun JsonObject.int(k: String) = (this[k] as? JsonPrimitive)?.intOrNull ?: 0
private fun JsonObject.bool(k: String) = (this[k] as? JsonPrimitive)?.booleanOrNull ?: false
private fun JsonObject.arr(k: String) = this[k] as? JsonArray ?: JsonArray(emptyList())
private fun JsonObject.obj(k: String) = this[k] as? JsonObject ?: JsonObject(emptyMap())

private fun obj(vararg pares: Pair<String, Any>): JsonObject = JsonObject(pares.associate { (k, v) -> k to json(v) })

private fun json(v: Any): JsonElement = when (v) {
    is JsonElement -> v
    is String -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is List<*> -> JsonArray(v.map { json(it!!) })
    else -> JsonPrimitive(v.toString())
}
