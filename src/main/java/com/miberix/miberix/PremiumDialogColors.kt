/*
 * Five top-level values, each set from the capitalised colour of the same name, so every dialog
 * draws from one palette.
 */
package com.miberix.miberix

// ── Aliases ──────────────────────────────────────────────────────────────────
// The dialogs read the PremiumDialogStyle colours under these lower-case names; each follows its
// PremiumDialogStyle value.

val premiumDialogViolet = PremiumDialogViolet
val premiumDialogLightViolet = PremiumDialogLightViolet
val premiumDialogFocusBorder = PremiumDialogFocusBorder
val premiumSettingsDialogFocus = PremiumSettingsDialogFocus
val premiumDialogCard = PremiumDialogCard
