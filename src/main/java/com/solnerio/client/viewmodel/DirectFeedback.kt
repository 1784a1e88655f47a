package com.solnerio.client.viewmodel

/**
 * Resultado de um envio direto: a mensagem a mostrar e se ela indica um erro.
 */
data class DirectFeedback(val message: String, val error: Boolean)
