/*
 * Runs the sign-in form. The typed e-mail is sent to findSalt, and the returned salt is hashed
 * with the password through Sessao.hashSenha. The result goes to login, and on success the token
 * and name are stored by Sessao.salvar before onOk is called. Both requests run on Dispatchers.IO
 * inside a coroutine tied to the composition, while erro and enviando carry the outcome back to
 * the UI. A failure from the server or from the connection ends as a message in erro instead of
 * leaving the click handler.
 */
package br.com.brinedor.hackertube.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import br.com.brinedor.hackertube.data.Api
import br.com.brinedor.hackertube.data.Envelope
import br.com.brinedor.hackertube.data.Sessao
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Login: o salt do e-mail, o hash MD5(salt + senha) e o login; a sessão fica salva no Sessao. */
@Composable
fun TelaLogin(onOk: () -> Unit, modifier: Modifier = Modifier) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Only the e-mail is kept with rememberSaveable, so it survives a configuration change; the
    // password, the error and the sending flag start over.
    var email by rememberSaveable { mutableStateOf("") }
    var senha by remember { mutableStateOf("") }
    var erro by remember { mutableStateOf<String?>(null) }
    var enviando by remember { mutableStateOf(false) }

    Column(modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
        Text("Entre com o e-mail e a senha da sua conta.", color = textoFraco, fontSize = 13.sp)
        Spacer(Modifier.height(12.dp))
        OutlinedTextField(
            value = email,
            onValueChange = { email = it },
            label = { Text("E-mail") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            modifier = Modifier.fillMaxWidth(),
        )
        Spacer(Modifier.height(8.dp))
        OutlinedTextField(
            value = senha,
            onValueChange = { senha = it },
            label = { Text("Senha") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            modifier = Modifier.fillMaxWidth(),
        )
        // The error line exists only while erro is not null; a new attempt sets erro to null,
        // which removes it.
        erro?.let {
            Spacer(Modifier.height(8.dp))
            Text(it, color = vermelho, fontSize = 13.sp)
        }
        Spacer(Modifier.height(14.dp))
        Button(
            enabled = !enviando,
            modifier = Modifier.fillMaxWidth(),
            onClick = {
                // Um campo vazio não chega ao servidor.
                if (email.isBlank() || senha.isEmpty()) {
                    // The e-mail counts as empty when blank, but the password only when it has no
                    // characters at all, so a password made of spaces goes on to the server.
                    erro = "Informe o e-mail e a senha."
                    return@Button
                }
                enviando = true
                erro = null
                scope.launch {
                    // The whole try is an expression whose value becomes erro: a message on any
                    // failure, or null after a successful login.
                    erro = try {
                        // The trimmed address is used in both requests, so findSalt and login see
                        // the same e-mail.
                        val usuario = email.trim()
                        val s = withContext(Dispatchers.IO) {
                            Api.conta.findSalt(Envelope("findSalt", Api.params("email" to usuario)))
                        }
                        // A blank salt ends the attempt without calling login. The server's erro
                        // text is shown if it sent one, otherwise a default message.
                        if (s.salt.isBlank()) {
                            s.erro.ifBlank { "E-mail não encontrado." }
                        } else {
                            val r = withContext(Dispatchers.IO) {
                                Api.conta.login(Envelope("login", Api.params("email" to usuario, "senha" to Sessao.hashSenha(s.salt, senha))))
                            }
                            // On a refused login the message falls back from erro to message to a
                            // fixed text, taking the first one that is not blank.
                            if (r.status) {
                                // The session is saved before onOk runs, so whatever onOk leads to
                                // already sees the saved session.
                                Sessao.salvar(ctx, r.token, r.pessoa.name)
                                onOk()
                                null
                            } else {
                                r.erro.ifBlank { r.message.ifBlank { "Não foi possível entrar." } }
                            }
                        }
                    } catch (e: Exception) {
                        "Falha de conexão. Tente de novo."
                    }
                    // Runs after both outcomes, including the caught exception, so the button is
                    // enabled again.
                    enviando = false
                }
            },
        ) { Text(if (enviando) "Entrando..." else "Entrar") }
    }
}
