package br.com.brinedor.hackertube.data

/**
 * Estados possíveis do auto-update.
 */
sealed class EstadoUpdate {
    /**
     * Idle state: no check or download running, so it carries no data.
     */
    data object Ocioso : EstadoUpdate()
    /**
     * Checking for a newer published version; unlike Baixando, this carries no progress value.
     */
    data object Verificando : EstadoUpdate()

    /** Já está na versão mais recente publicada, nada a baixar. */
    data object EmDia : EstadoUpdate()

    /** Há versão nova publicada. */
    data class Disponivel(val versao: VersaoPublicada) : EstadoUpdate()

    /** Baixando, com o progresso em [porcento]. */
    data class Baixando(val porcento: Int) : EstadoUpdate()

    /** A verificação ou o download falhou, pelo [motivo] informado. */
    data class Falhou(val motivo: String) : EstadoUpdate()
}
