package app.api

import kotlinx.coroutines.delay

/**
 * Exposes kotlinx.coroutines.delay as a suspending function value taking the delay argument.
 */
internal val delayLambda: suspend (Long) -> Unit = { millis -> delay(millis) }
