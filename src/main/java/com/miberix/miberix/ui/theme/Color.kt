package com.miberix.miberix.ui.theme

import androidx.compose.ui.graphics.Color

// ── Obsidian — dark base ─────────────────────────────────────────────────────

/** Darkest page fill. */
val Obsidian = Color(0xFF0B0C10)

/** Surface layer above the page fill. */
val ObsidianSurface = Color(0xFF14161C)

/** Elevated surface layer. */
val ObsidianElevated = Color(0xFF1C1E26)

/** Highlight layer, lighter than the elevated surface. */
val ObsidianHighlight = Color(0xFF262A34)

// ── Accent ───────────────────────────────────────────────────────────────────

/** Gold accent. */
val AccentGold = Color(0xFFE8B44C)

/** Lighter gold accent. */
val AccentGoldBright = Color(0xFFF2C86E)

/** Content drawn on top of a gold fill. */
val OnAccentGold = Color(0xFF2A1F05)

// ── Text ladder ──────────────────────────────────────────────────────────────

val TextPrimary  = Color(0xFFF4F4F6)
/**
 * Also drives onSurfaceVariant in the dark scheme, so changing it recolours variant-surface
 * content too.
 */
val TextSecondary= Color(0xFF8A8F9E)
val TextMuted    = Color(0xFF5A5E6B)

// ── Functional status colours ────────────────────────────────────────────────

val LiveRed      = Color(0xFFD85A30)

/** Positive status. */
val SuccessGreen = Color(0xFF4CAF7D)

// ── Aliases ──────────────────────────────────────────────────────────────────

val BackgroundDark = Obsidian
/**
 * BluePrimary and BlueGlow resolve to the gold accents, so anything drawn with them renders gold.
 */
val BluePrimary = AccentGold
val BlueGlow = AccentGoldBright
/**
 * Pure opaque white, brighter than TextPrimary.
 */
val white = Color(0xFFFFFFFF)
/**
 * Follows TextSecondary, so changing TextSecondary changes this too.
 */
val TextGray = TextSecondary
/**
 * Heading gold of the player panels; follows AccentGoldBright.
 */
val PlayerGoldBright = AccentGoldBright
