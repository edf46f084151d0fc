/*
 * Exposes the view model's refresh handler as a plain callback.
 */
package com.miberix.miberix

internal fun activationRefreshAction(viewModel: ActivationViewModel): () -> Unit {
    return viewModel::onRefresh
}
