/*
 * Exposes the view model's celebration-finished handler as a plain callback.
 */
package com.miberix.miberix

internal fun activationCelebrationFinishedAction(viewModel: ActivationViewModel): () -> Unit {
    return viewModel::onCelebrationFinished
}
