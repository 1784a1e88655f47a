package com.solnerio.client.viewmodel

/**
 * Avanço de um lote em envio: total de itens, quantos foram enviados e quantos falharam.
 */
data class BatchProgress(val total: Int, val sent: Int = 0, val failed: Int = 0) {
    /** Itens já concluídos, com sucesso ou com falha. */
    val finished: Int
        get() = sent + failed
}
