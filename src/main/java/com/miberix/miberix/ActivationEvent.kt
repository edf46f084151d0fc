/*
 * A sealed activation event type; EnterApp is a singleton case that carries no data.
 */
package com.miberix.miberix

sealed interface ActivationEvent {
    data object EnterApp : ActivationEvent
}
