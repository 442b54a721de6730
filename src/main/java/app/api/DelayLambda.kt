package app.api

import s4.I_2

/**
 * Exposes I_2.a as a suspending function value taking the delay argument.
 */
internal val delayLambda: suspend (Long) -> Unit = { delay -> I_2.a(delay) }
