/*
 * Builds the visual pieces of a settings menu: one enum of actions, two data holders, two
 * composable row styles, a Canvas icon painter and two lookups from action to drawable or label. A
 * SettingsItem carries the title and the action that picks the drawable in LegacySettingsListItem,
 * and the symbol key that PremiumSettingsGlyph matches to choose a drawing. PremiumTvMenuCard
 * feeds the symbol into that glyph and picks every colour, alpha and weight from two flags, with
 * focus taking precedence over current, and current over idle. Both row composables keep their own
 * focus flag, set from onFocusChanged and reported through onFocusChange, and collect press state
 * from the same interaction source their clickable uses.
 */
package com.miberix.miberix

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.basicMarquee
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * Each constant needs a branch in both toPremiumIconRes and metaLabel, because neither `when` has
 * an else, so adding a constant without them does not compile.
 */
private enum class SettingsAction {
    THEME,
    SORT,
    DENSITY,
    CLOUD,
    INDEX_LIBRARY,
    SD_CARD,
    RESCAN_LIBRARY,
    BUFFER,
    CHECK_UPDATES,
    CREATOR,
}

/**
 * Groups an item with the per-card values that PremiumTvMenuCard takes as separate parameters.
 * Here statusLabel is non-null, while the card accepts a null one.
 */
private data class SettingsMenuCardState(
    val item: SettingsItem,
    val metaChip: String,
    val accent: Color,
    val statusLabel: String,
    val statusColor: Color,
    val actionLabel: String,
)

/**
 * The symbol is compared as an exact string inside PremiumSettingsGlyph, so any unmatched key
 * falls through to a plain ring. The action selects the drawable shown by LegacySettingsListItem.
 */
private data class SettingsItem(
    val title: String,
    val subtitle: String,
    val symbol: String,
    val action: SettingsAction,
    val tone: Color,
    val badge: String? = null,
)

/**
 * Draws a 68dp list row with a round icon, a one-line title and a chevron. Two focus signals drive
 * it: the caller's isFocused sets the shadow, colours, halo and marquee, while the local focused
 * flag sets only the scale. If a caller does not pass the onFocusChange value back as isFocused,
 * the row can grow without turning highlighted.
 */
@Composable
private fun LegacySettingsListItem(
    item: SettingsItem,
    isFocused: Boolean,
    neonCyan: Color,
    glassBg: Color,
    glassBorder: Color,
    modifier: Modifier = Modifier,
    onFocusChange: (Boolean) -> Unit,
    onClick: () -> Unit,
) {
    /**
     * Local mirror of real focus, written only by onFocusChanged below; it exists so the scale
     * animation does not depend on the caller.
     */
    var focused by remember { mutableStateOf(false) }
    val interactionSource = remember { MutableInteractionSource() }
    /**
     * Reads press state from the same source handed to clickable, so a press on this row is what
     * makes it true.
     */
    val isPressed by interactionSource.collectIsPressedAsState()
    val rowShape = RoundedCornerShape(15.dp)
    /**
     * Press is checked first, so a focused row that is pressed animates to 0.985, not 1.015. The
     * animation eases between targets instead of jumping.
     */
    val focusScale by animateFloatAsState(
        targetValue = when {
            isPressed -> 0.985f
            focused -> 1.015f
            else -> 1f
        },
        label = "premiumSettingsItemScale",
    )

    /**
     * scale comes before shadow, so the shadow grows and shrinks with the row. onFocusChanged sits
     * before clickable so it can observe the focus that clickable takes; placed after it, the
     * callback would not report that focus.
     */
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(68.dp)
            .scale(focusScale)
            .shadow(
                elevation = if (isFocused) 18.dp else 3.dp,
                shape = rowShape,
                clip = false,
            )
            .onFocusChanged {
                // The local flag is updated before the callback, so the scale reacts even when the
                // caller ignores the event.
                focused = it.isFocused
                onFocusChange(it.isFocused)
            }
            .clickable(
                interactionSource = interactionSource,
                indication = LocalIndication.current,
                onClick = onClick,
            ),
    ) {
        // Focused-only halo drawn first, behind the card. The inner box below is inset by 2dp when
        // focused, so the halo's 4dp tinted border shows as a ring around it.
        if (isFocused) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(
                        Brush.horizontalGradient(
                            listOf(
                                neonCyan.copy(alpha = 0.18f),
                                Color(0x552A0D43),
                                neonCyan.copy(alpha = 0.12f),
                            )
                        ),
                        shape = rowShape,
                    )
                    .border(4.dp, neonCyan.copy(alpha = 0.16f), rowShape),
            )
        }

        // clip is applied last, so the highlight strips drawn inside are trimmed to the 15dp
        // rounded corners.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(if (isFocused) 2.dp else 0.dp)
                .background(
                    if (isFocused) {
                        Brush.horizontalGradient(
                            listOf(
                                Color(0xF333174F),
                                Color(0xF21B1035),
                                Color(0xF20B0A1D),
                            )
                        )
                    } else {
                        Brush.verticalGradient(
                            listOf(
                                Color(0xF2161029),
                                glassBg.copy(alpha = 0.96f),
                                Color(0xF2070716),
                            )
                        )
                    },
                    shape = rowShape,
                )
                .border(
                    width = if (isFocused) 1.8.dp else 1.dp,
                    color = if (isFocused) Color(0xFFE06DFF) else Color(0x9A6A5B80),
                    shape = rowShape,
                )
                .clip(rowShape),
        ) {
            // A 1dp hairline along the top edge, fading at both ends, shown only in the unfocused
            // state.
            if (!isFocused) {
                Box(
                    modifier = Modifier
                        .align(Alignment.TopCenter)
                        .fillMaxWidth()
                        .height(1.dp)
                        .background(
                            Brush.horizontalGradient(
                                listOf(Color.Transparent, Color(0x4DCEB4E6), Color.Transparent)
                            )
                        ),
                )
            }

            // Focused state adds a 230dp bright strip centred on the top edge and a 190dp wash
            // fading rightward from the left edge.
            if (isFocused) {
                Box(
                    modifier = Modifier
                        .align(Alignment.TopCenter)
                        .width(230.dp)
                        .height(2.dp)
                        .background(
                            Brush.horizontalGradient(
                                listOf(
                                    Color.Transparent,
                                    neonCyan.copy(alpha = 0.22f),
                                    Color(0xFFF8DFFF),
                                    Color(0xFFE66CFF),
                                    neonCyan.copy(alpha = 0.22f),
                                    Color.Transparent,
                                )
                            )
                        ),
                )
                Box(
                    modifier = Modifier
                        .align(Alignment.CenterStart)
                        .width(190.dp)
                        .fillMaxHeight()
                        .background(
                            Brush.horizontalGradient(
                                listOf(
                                    neonCyan.copy(alpha = 0.12f),
                                    Color.Transparent,
                                )
                            )
                        ),
                )
            }

            Row(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 18.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A 48dp disc holds a 41dp image, leaving a thin margin inside the disc's border.
                Box(
                    modifier = Modifier
                        .size(48.dp)
                        .background(
                            brush = Brush.radialGradient(
                                if (isFocused) {
                                    listOf(Color(0x5DE56EFF), Color(0xD21C0D31), Color(0xF0070716))
                                } else {
                                    listOf(Color(0xB7241939), Color(0xD2080818))
                                }
                            ),
                            shape = CircleShape,
                        )
                        .border(
                            width = if (isFocused) 1.2.dp else 1.dp,
                            color = if (isFocused) Color(0xFFD970FF) else Color(0x805F5277),
                            shape = CircleShape,
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    // The drawable comes from the item's action, not its symbol. The title doubles
                    // as the accessibility description.
                    Image(
                        painter = painterResource(id = item.action.toPremiumIconRes()),
                        contentDescription = item.title,
                        modifier = Modifier.size(41.dp),
                        contentScale = ContentScale.Fit,
                    )
                }

                Spacer(Modifier.width(17.dp))

                // weight(1f) gives the title whatever width the icon, spacers and chevron leave.
                // When focused, text that does not fit scrolls after a 1s delay, with the
                // iteration count set to Int.MAX_VALUE. Otherwise it stays on one clipped line.
                Text(
                    text = item.title,
                    modifier = Modifier
                        .weight(1f)
                        .then(
                            if (isFocused) {
                                Modifier.basicMarquee(
                                    iterations = Int.MAX_VALUE,
                                    initialDelayMillis = 1000,
                                    velocity = 30.dp,
                                )
                            } else {
                                Modifier
                            }
                        ),
                    color = if (isFocused) Color(0xFFFFF9FF) else Color(0xFFD8D2E2),
                    fontSize = 16.sp,
                    fontWeight = if (isFocused) FontWeight.SemiBold else FontWeight.Normal,
                    maxLines = 1,
                )

                Spacer(Modifier.width(10.dp))

                // Decorative chevron; only its colour follows focus.
                Text(
                    text = "›",
                    color = if (isFocused) Color(0xFFE06DFF) else Color(0xFFB0A7BB),
                    fontSize = 34.sp,
                    fontWeight = FontWeight.Light,
                )
            }
        }
    }
}

/**
 * Both SORT and every other action map to one fixed drawable each. There is no fallback branch, so
 * a new SettingsAction must be added here.
 */
private fun SettingsAction.toPremiumIconRes(): Int = when (this) {
    SettingsAction.THEME -> R.drawable.ic_settings_theme_premium
    SettingsAction.SORT -> R.drawable.ic_settings_sort_order
    SettingsAction.DENSITY -> R.drawable.ic_settings_density_premium
    SettingsAction.CLOUD -> R.drawable.ic_settings_cloud_account
    SettingsAction.INDEX_LIBRARY -> R.drawable.ic_settings_index_service
    SettingsAction.SD_CARD -> R.drawable.ic_settings_sd_card
    SettingsAction.RESCAN_LIBRARY -> R.drawable.ic_settings_rescan_library
    SettingsAction.BUFFER -> R.drawable.ic_settings_globe_premium
    SettingsAction.CHECK_UPDATES -> R.drawable.ic_settings_update_cycle
    SettingsAction.CREATOR -> R.drawable.ic_settings_creator
}

/**
 * Draws a wide card sized by aspect ratio, with a ringed glyph, a title of up to two lines and an
 * optional status dot. It has no isFocused parameter: focus is tracked locally and reported
 * through onFocusChange, and isCurrent marks the selected entry. Most styling values follow the
 * order focused, then current, then idle. compact shrinks padding, icon, fonts and spacing.
 */
@Composable
private fun PremiumTvMenuCard(
    item: SettingsItem,
    metaChip: String,
    accent: Color,
    modifier: Modifier = Modifier,
    index: Int,
    isCurrent: Boolean = false,
    statusLabel: String? = null,
    statusColor: Color = accent,
    actionLabel: String,
    compact: Boolean = false,
    onFocusChange: (Boolean) -> Unit = {},
    onClick: () -> Unit,
) {
    var focused by remember { mutableStateOf(false) }
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()
    val gold = Color(0xFFFFC14C)
    val ivory = Color(0xFFFFF4D6)
    // Example: a card that is both current and focused uses gold. Only a non-focused current card
    // shows the accent at 0.52 alpha.
    val borderTone = when {
        focused -> gold
        isCurrent -> accent.copy(alpha = 0.52f)
        else -> Color(0x66475067)
    }
    val surfaceTone = Color(0x061A2033) // #1A2033 at about 2.4% alpha.
    // The accent tints both focused and current cards, while idle cards glow ivory. This value is
    // reused for the gradient, the glyph tone and the status dot.
    val interiorGlow = when {
        isCurrent || focused -> accent
        else -> ivory
    }
    // These alphas are scaled in the gradient below. For a focused card, the left stop is 0.075 ×
    // 1.18 ≈ 0.089 and the middle 0.075 × 0.64 = 0.048, fading to transparent.
    val interiorAlpha = when {
        focused -> 0.075f
        isCurrent -> 0.052f
        else -> 0.028f
    }

    // premiumRowFocusEngine gets the same interaction source, press flag and local focus flag the
    // card itself uses. aspectRatio makes the height width ÷ ratio: at 624dp wide, 3.12 gives
    // 200dp, and compact 3.10 gives about 201dp.
    Box(
        modifier = modifier
            .premiumRowFocusEngine(
                interactionSource = interactionSource,
                isPressed = isPressed,
                isFocused = focused,
                pressScale = 0.992f,
            )
            .fillMaxWidth()
            .aspectRatio(if (compact) 3.10f else 3.12f)
            .onFocusChanged {
                // Like the legacy row, this must stay ahead of clickable to see the focus that
                // clickable holds.
                focused = it.isFocused
                onFocusChange(it.isFocused)
            }
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                enabled = true,
                onClick = onClick,
            )
            .background(surfaceTone, RoundedCornerShape(22.dp))
            .liveGlassFrame(
                shape = RoundedCornerShape(22.dp),
                strokeColor = borderTone.copy(alpha = if (focused) 0.94f else if (isCurrent) 0.82f else 0.96f),
                fillColor = Color(0x0DF0F4FF), // #F0F4FF at about 5% alpha.
                translucency = if (focused) 0.94f else if (isCurrent) 0.96f else 0.98f,
                specularAlpha = if (focused) 0.30f else if (isCurrent) 0.24f else 0.18f,
            ),
    ) {
        // An inner layer with a 21dp radius, just inside the 22dp frame. endX =
        // Float.POSITIVE_INFINITY stretches the gradient across the full width, so the tint fades
        // out toward the right edge.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.horizontalGradient(
                        colors = listOf(
                            interiorGlow.copy(alpha = interiorAlpha * 1.18f),
                            interiorGlow.copy(alpha = interiorAlpha * 0.64f),
                            Color.Transparent,
                        ),
                        startX = 0f,
                        endX = Float.POSITIVE_INFINITY,
                    ),
                    shape = RoundedCornerShape(21.dp),
                )
                .border(
                    width = 1.dp,
                    color = ivory.copy(alpha = if (focused) 0.18f else if (isCurrent) 0.12f else 0.085f),
                    shape = RoundedCornerShape(21.dp),
                ),
        )

        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = if (compact) 16.dp else 19.dp, vertical = if (compact) 10.dp else 11.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The ring is gold when focused; otherwise it takes borderTone, which gives current
            // cards their accent ring.
            Box(
                modifier = Modifier
                    .size(if (compact) 38.dp else 44.dp)
                    .border(1.dp, if (focused) gold else borderTone, CircleShape)
                    .background(Color.Transparent, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                // The glyph switches to its gold line colour for current cards as well as focused
                // ones, and takes interiorGlow as its tint.
                PremiumSettingsGlyph(
                    symbol = item.symbol,
                    focused = focused || isCurrent,
                    tone = interiorGlow,
                    modifier = Modifier.size(if (compact) 21.dp else 23.dp),
                )
            }

            Spacer(Modifier.width(if (compact) 13.dp else 15.dp))

            // Starts from the theme's title style and overrides weight and size. The explicit
            // fontWeight passed to Text below takes precedence over this weight.
            val titleStyle = if (compact) {
                MaterialTheme.typography.titleSmall
            } else {
                MaterialTheme.typography.titleMedium
            }.copy(
                fontWeight = if (compact) FontWeight.Medium else FontWeight.SemiBold,
                fontSize = if (compact) 15.sp else 16.8.sp,
            )

            val bodyStyle = if (compact) {
                MaterialTheme.typography.labelSmall
            } else {
                MaterialTheme.typography.bodySmall
            }.copy(fontSize = if (compact) 11.2.sp else 12.2.sp)

            // Focus makes the title bold and current makes it semibold. Idle cards use the style's
            // own weight.
            val titleWeight = when {
                focused -> FontWeight.Bold
                isCurrent -> FontWeight.SemiBold
                else -> titleStyle.fontWeight ?: FontWeight.SemiBold
            }
            // A non-blank actionLabel wins over statusLabel. Example: title "Sort", actionLabel ""
            // and statusLabel "A–Z" gives "Sort — A–Z". If actionLabel is "Open", the status is
            // not shown in the title at all.
            val titleText = when {
                actionLabel.isNotBlank() -> "${item.title} — $actionLabel"
                statusLabel != null -> "${item.title} — $statusLabel"
                else -> item.title
            }

            // At most two lines, with an ellipsis. weight(1f) lets the title shrink so the
            // trailing dot stays on the card.
            Text(
                text = titleText,
                color = ivory,
                style = titleStyle,
                fontWeight = titleWeight,
                maxLines = 2,
                overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )

            // The spacer appears whenever a status exists, but the dot only for focused or current
            // cards. An idle card with a status therefore gets trailing space and no dot.
            if (statusLabel != null || focused || isCurrent) {
                Spacer(Modifier.width(10.dp))

                if (focused || isCurrent) {
                    // A solid dot with a faint ring, more opaque when focused (0.92) than when
                    // only current (0.68).
                    Box(
                        modifier = Modifier
                            .size(if (compact) 8.dp else 9.dp)
                            .background(interiorGlow.copy(alpha = if (focused) 0.92f else 0.68f), CircleShape)
                            .border(1.dp, interiorGlow.copy(alpha = if (focused) 0.40f else 0.24f), CircleShape),
                    )
                }
            }
        }
    }
}

/**
 * Paints a small line icon on a Canvas, chosen by the symbol string. Every coordinate is a
 * fraction of the canvas width, height or shortest side s, so the drawing scales with the size the
 * caller's modifier sets. Lines are gold when focused, ivory otherwise, and tone tints the glows
 * and fills.
 */
@Composable
private fun PremiumSettingsGlyph(
    symbol: String,
    focused: Boolean,
    tone: Color,
    modifier: Modifier = Modifier,
) {
    val gold = Color(0xFFFFC14C)
    val ivory = Color(0xFFFFF4D6)

    Canvas(modifier = modifier) {
        // s is the shorter side, used to size circles and strokes so they stay round on a
        // non-square canvas.
        val s = size.minDimension
        // The stroke is 10.5% of s with a floor of 1.8px. A 46px canvas gives about 4.83px, while
        // a 16px canvas would give 1.68px and is raised to 1.8px.
        val stroke = (s * 0.105f).coerceAtLeast(1.8f)
        val cap = StrokeCap.Round
        val joinRound = StrokeJoin.Round
        val line = if (focused) gold else ivory

        // Three filled discs extend 8%, 4.5% and 2.2% of s past the given radius. They are drawn
        // widest and faintest first, so each stronger disc lands on top. With alpha 0.78 the
        // layers come out at about 0.19, 0.36 and 0.59.
        fun glowCircle(radius: Float, color: Color, alpha: Float) {
            drawCircle(
                color = color.copy(alpha = alpha * 0.24f),
                radius = radius + s * 0.08f,
                center = center,
            )
            drawCircle(
                color = color.copy(alpha = alpha * 0.46f),
                radius = radius + s * 0.045f,
                center = center,
            )
            drawCircle(
                color = color.copy(alpha = alpha * 0.76f),
                radius = radius + s * 0.022f,
                center = center,
            )
        }

        // Exact, case-sensitive match. Any other string, including "sd" or an empty one, falls to
        // the plain ring in the else branch.
        when (symbol) {
            "theme" -> {
                // Theme: a glow behind a downward triangle, with two short gold ticks angled above
                // its upper corners.
                glowCircle(radius = s * 0.24f, color = tone, alpha = 0.78f)
                val tri = Path().apply {
                    moveTo(size.width * 0.30f, size.height * 0.35f)
                    lineTo(size.width * 0.70f, size.height * 0.35f)
                    lineTo(size.width * 0.50f, size.height * 0.65f)
                    close()
                }
                // Each pass is 1.6px wider and more opaque: alpha 0.22, 0.46, then 0.70. The wide
                // faint strokes show as a soft edge around the sharp narrow one.
                for (pass in 0 until 3) {
                    drawPath(tri, color = tone.copy(alpha = 0.22f + pass * 0.24f), style = Stroke(width = stroke + pass * 1.6f, cap = cap, join = joinRound))
                }
                drawLine(gold, Offset(size.width * 0.28f, size.height * 0.24f), Offset(size.width * 0.34f, size.height * 0.18f), strokeWidth = stroke * 0.85f, cap = cap)
                drawLine(gold, Offset(size.width * 0.74f, size.height * 0.24f), Offset(size.width * 0.68f, size.height * 0.18f), strokeWidth = stroke * 0.85f, cap = cap)
            }

            "sort" -> {
                // Each pair is (row height fraction, knob x fraction). The knobs sit at 72%, 56%
                // and 42% of the width on rows at 26%, 50% and 74% of the height.
                val rows = listOf(0.26f to 0.72f, 0.50f to 0.56f, 0.74f to 0.42f)
                rows.forEachIndexed { index, row ->
                    val y = size.height * row.first
                    drawLine(line, Offset(size.width * 0.28f, y), Offset(size.width * 0.72f, y), strokeWidth = stroke * 0.78f, cap = cap)
                    // Each knob is built from two tinted discs plus a solid core in the line
                    // colour, from widest to smallest.
                    drawCircle(color = tone.copy(alpha = 0.22f), radius = stroke * 0.95f, center = Offset(size.width * row.second, y))
                    drawCircle(color = tone.copy(alpha = 0.40f), radius = stroke * 0.62f, center = Offset(size.width * row.second, y))
                    drawCircle(line, radius = stroke * 0.34f, center = Offset(size.width * row.second, y))
                }
            }

            "density" -> {
                // Density: a soft glow, a grid, a ring and two lines of small ovals.
                glowCircle(radius = s * 0.31f, color = tone, alpha = 0.36f)
                // Starts at a quarter width and steps by half, so only x = 25% and 75% are drawn;
                // the next step, 125%, fails the bound. The vertical loop below does the same for
                // y.
                var gxf = size.width / 4f
                while (gxf <= size.width) {
                    drawLine(line, Offset(gxf, size.height * 0.16f), Offset(gxf, size.height * 0.84f), strokeWidth = stroke * 0.78f, cap = cap)
                    gxf += size.width / 2f
                }
                var gyf = size.height / 4f
                while (gyf <= size.height) {
                    drawLine(line, Offset(size.width * 0.16f, gyf), Offset(size.width * 0.84f, gyf), strokeWidth = stroke * 0.78f, cap = cap)
                    gyf += size.height / 2f
                }
                drawCircle(line, radius = s * 0.36f, center = center, style = Stroke(width = stroke))
                // t runs 0, 0.25, 0.5, 0.75, 1. The first oval is centred at x = width·t on the
                // middle row, so the two end ovals are half outside the canvas. The second uses
                // height/2 for x and width·t for y, which forms a middle column on a square canvas
                // such as the card's glyph.
                repeat(5) { version ->
                    val t = version / 4f
                    drawOval(line, Offset(size.width * t - s * 0.18f, size.height / 2f - s * 0.13f), Size(s * 0.36f, s * 0.26f), style = Stroke(width = stroke * 0.82f))
                    drawOval(line, Offset(size.height / 2f - s * 0.13f, size.width * t - s * 0.18f), Size(s * 0.26f, s * 0.36f), style = Stroke(width = stroke * 0.82f))
                }
            }

            "cloud" -> {
                // Three arcs form the left, top and right lobes, then two straight segments run
                // along the base.
                val cloud = Path().apply {
                    addArc(Rect(size.width * 0.16f, size.height * 0.38f, size.width * 0.43f, size.height * 0.68f), 145f, 165f)
                    addArc(Rect(size.width * 0.32f, size.height * 0.18f, size.width * 0.72f, size.height * 0.52f), 180f, 185f)
                    addArc(Rect(size.width * 0.58f, size.height * 0.37f, size.width * 0.86f, size.height * 0.67f), 225f, 160f)
                    lineTo(size.width * 0.62f, size.height * 0.75f)
                    lineTo(size.width * 0.30f, size.height * 0.75f)
                }
                // Same layered-stroke glow as the theme triangle, widening by 1.8px per pass at
                // alpha 0.22, 0.44 and 0.66.
                for (pass in 0 until 3) drawPath(cloud, color = tone.copy(alpha = 0.22f + pass * 0.22f), style = Stroke(width = stroke + pass * 1.8f, cap = cap, join = joinRound))
                // An upward arrow: a shaft from 56% to 38% height, then two heads from its tip.
                drawLine(line, Offset(size.width * 0.50f, size.height * 0.56f), Offset(size.width * 0.50f, size.height * 0.38f), strokeWidth = stroke, cap = cap)
                drawLine(line, Offset(size.width * 0.50f, size.height * 0.38f), Offset(size.width * 0.39f, size.height * 0.49f), strokeWidth = stroke, cap = cap)
                drawLine(line, Offset(size.width * 0.50f, size.height * 0.38f), Offset(size.width * 0.61f, size.height * 0.49f), strokeWidth = stroke, cap = cap)
            }
            "scan" -> {
                // Scan: a tinted lens ring centred up-left at (42%, 42%), a handle toward the
                // bottom-right, and a plus across the lens.
                glowCircle(radius = s * 0.28f, color = tone, alpha = 0.42f)
                drawCircle(color = ivory.copy(alpha = 0.10f), radius = s * 0.25f, center = Offset(size.width * 0.42f, size.height * 0.42f))
                drawCircle(color = line, radius = s * 0.25f, center = Offset(size.width * 0.42f, size.height * 0.42f), style = Stroke(width = stroke))
                drawLine(line, Offset(size.width * 0.60f, size.height * 0.60f), Offset(size.width * 0.80f, size.height * 0.80f), strokeWidth = stroke, cap = cap)
                drawLine(line, Offset(size.width * 0.42f, size.height * 0.30f), Offset(size.width * 0.42f, size.height * 0.54f), strokeWidth = stroke * 0.8f, cap = cap)
                drawLine(line, Offset(size.width * 0.30f, size.height * 0.42f), Offset(size.width * 0.54f, size.height * 0.42f), strokeWidth = stroke * 0.8f, cap = cap)
            }

            "buffer" -> {
                // Buffer: a ring, two tinted ovals that turn more opaque when focused, and a faded
                // horizontal line.
                drawCircle(line, radius = s * 0.35f, center = center, style = Stroke(width = stroke))
                drawOval(tone.copy(alpha = if (focused) 0.46f else 0.25f), Offset(size.width * 0.46f, size.height * 0.15f), Size(size.width * 0.17f, size.height * 0.13f))
                drawOval(tone.copy(alpha = if (focused) 0.66f else 0.38f), Offset(size.width * 0.76f, size.height * 0.42f), Size(size.width * 0.11f, size.height * 0.23f))
                drawLine(line.copy(alpha = 0.7f), Offset(size.width * 0.22f, size.height * 0.64f), Offset(size.width * 0.78f, size.height * 0.64f), strokeWidth = stroke * 0.72f, cap = cap)
            }

            "update" -> {
                // Update: the arc starts at 20° and sweeps 285° clockwise, since Canvas y grows
                // downward, leaving a 75° gap. The arc and its three marks stay gold even when not
                // focused.
                val rect = Rect(size.width * 0.18f, size.height * 0.18f, size.width * 0.82f, size.height * 0.82f)
                drawArc(gold, 20f, 285f, false, rect.topLeft, rect.size, style = Stroke(width = stroke, cap = cap))
                drawLine(gold, Offset(size.width * 0.58f, size.height * 0.15f), Offset(size.width * 0.84f, size.height * 0.25f), strokeWidth = stroke, cap = cap)
                drawLine(gold, Offset(size.width * 0.82f, size.height * 0.58f), Offset(size.width * 0.66f, size.height * 0.76f), strokeWidth = stroke * 0.85f, cap = cap)
                drawLine(gold, Offset(size.width * 0.30f, size.height * 0.82f), Offset(size.width * 0.46f, size.height * 0.92f), strokeWidth = stroke, cap = cap)
                drawLine(line, Offset(size.width * 0.32f, size.height * 0.50f), Offset(size.width * 0.68f, size.height * 0.50f), strokeWidth = stroke, cap = cap)
                drawLine(line, Offset(size.width * 0.50f, size.height * 0.50f), Offset(size.width * 0.50f, size.height * 0.68f), strokeWidth = stroke * 0.75f, cap = cap)
            }

            "creator" -> {
                // Four spokes at 0, 90, 180 and 270 degrees, each running from 15% to 34% of s out
                // from the centre. Angle 0 points right, and π/2 points down because y grows
                // downward.
                repeat(4) { spoke ->
                    val angle = spoke * PI.toFloat() / 2f
                    drawLine(
                        color = line,
                        start = Offset(center.x + cos(angle) * s * 0.15f, center.y + sin(angle) * s * 0.15f),
                        end = Offset(center.x + cos(angle) * s * 0.34f, center.y + sin(angle) * s * 0.34f),
                        strokeWidth = stroke,
                        cap = cap,
                    )
                }
                // A tinted hub over the spokes, plus a small solid dot toward the upper right.
                drawCircle(tone, radius = s * 0.12f, center = center)
                drawCircle(line, radius = s * 0.075f, center = Offset(size.width * 0.70f, size.height * 0.30f))
            }

            else -> drawCircle(line, radius = s * 0.18f, center = center, style = Stroke(width = stroke))
        }
    }
}

/**
 * A short category word for each action. CLOUD and INDEX_LIBRARY both give "Service". As with
 * toPremiumIconRes, there is no else, so every action must have a branch.
 */
private val SettingsAction.metaLabel: String
    get() = when (this) {
        SettingsAction.THEME -> "Theme"
        SettingsAction.SORT -> "Sort"
        SettingsAction.DENSITY -> "Layout"
        SettingsAction.CLOUD -> "Service"
        SettingsAction.INDEX_LIBRARY -> "Service"
        SettingsAction.SD_CARD -> "Storage"
        SettingsAction.RESCAN_LIBRARY -> "Library"
        SettingsAction.BUFFER -> "Network"
        SettingsAction.CHECK_UPDATES -> "App"
        SettingsAction.CREATOR -> "Credits"
    }
