/*
 * Shows a TV-style screen where the user picks one of two ways to add a playlist, with a back
 * button, a title block and a legal notice. AddPlaylistScreen wires three FocusRequesters into an
 * explicit D-pad graph. It also remembers which option button last held focus, so focus returns
 * there after recreation. AddOptionButton draws each option and drives its scale, gradient, border
 * and tints from its own focus and press state, while the caller adds focus wiring through the
 * modifier parameter. Clicks and the system back key go straight to the caller's callbacks.
 */
package com.miberix.miberix

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.paint
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathNode
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Built once on first access through lazy and then shared across recompositions. It is stroked,
 * not filled, and draws an arrowhead pointing left at (4,9) whose tail runs right and curves down
 * to the lower right of the 24-unit viewport.
 */
private val AddIconReturn: ImageVector by lazy {
    ImageVector.Builder(
        name          = "AddIconReturn",
        defaultWidth  = 24.dp,
        defaultHeight = 24.dp,
        viewportWidth = 24f,
        viewportHeight= 24f
    ).addPath(
        pathData = listOf(
            PathNode.MoveTo(9f, 14f),
            PathNode.LineTo(4f, 9f),
            PathNode.LineTo(9f, 4f),
            PathNode.MoveTo(4f, 9f),
            PathNode.LineTo(14f, 9f),
            PathNode.CurveTo(18f, 9f, 20f, 11f, 20f, 15f),
            PathNode.CurveTo(20f, 19f, 18f, 20f, 14f, 20f)
        ),
        stroke          = SolidColor(Color.White),
        strokeLineWidth = 2.2f,
        strokeLineCap   = StrokeCap.Round,
        strokeLineJoin  = StrokeJoin.Round
    ).build()
}

/**
 * Two rounded rectangles, one in each half of the viewport (y 4–12 and 14–22). Each has a small
 * radius-1 circle, made from two arcs, centred at (7,7) and (7,17). It is filled white so Icon's
 * tint can recolour it.
 */
private val AddIconServer: ImageVector by lazy {
    ImageVector.Builder(
        name          = "AddIconServer",
        defaultWidth  = 24.dp,
        defaultHeight = 24.dp,
        viewportWidth = 24f,
        viewportHeight= 24f
    ).addPath(
        pathData = listOf(
            PathNode.MoveTo(4f, 4f), PathNode.HorizontalTo(20f), PathNode.CurveTo(21.1f, 4f, 22f, 4.9f, 22f, 6f),
            PathNode.VerticalTo(10f), PathNode.CurveTo(22f, 11.1f, 21.1f, 12f, 20f, 12f), PathNode.HorizontalTo(4f),
            PathNode.CurveTo(2.9f, 12f, 2f, 11.1f, 2f, 10f), PathNode.VerticalTo(6f), PathNode.CurveTo(2f, 4.9f, 2.9f, 4f, 4f, 4f), PathNode.Close,
            PathNode.MoveTo(4f, 14f), PathNode.HorizontalTo(20f), PathNode.CurveTo(21.1f, 14f, 22f, 14.9f, 22f, 16f),
            PathNode.VerticalTo(20f), PathNode.CurveTo(22f, 21.1f, 21.1f, 22f, 20f, 22f), PathNode.HorizontalTo(4f),
            PathNode.CurveTo(2.9f, 22f, 2f, 21.1f, 2f, 20f), PathNode.VerticalTo(16f), PathNode.CurveTo(2f, 14.9f, 2.9f, 14f, 4f, 14f), PathNode.Close,
            PathNode.MoveTo(7f, 8f), PathNode.ArcTo(1f, 1f, 0f, isMoreThanHalf = true, isPositiveArc = false, arcStartX = 7f, arcStartY = 6f),
            PathNode.ArcTo(1f, 1f, 0f, isMoreThanHalf = true, isPositiveArc = false, arcStartX = 7f, arcStartY = 8f),
            PathNode.MoveTo(7f, 18f), PathNode.ArcTo(1f, 1f, 0f, isMoreThanHalf = true, isPositiveArc = false, arcStartX = 7f, arcStartY = 16f),
            PathNode.ArcTo(1f, 1f, 0f, isMoreThanHalf = true, isPositiveArc = false, arcStartX = 7f, arcStartY = 18f)
        ),
        fill = SolidColor(Color.White)
    ).build()
}

/**
 * Filled link glyph: two open rounded brackets at the left and right with a bar from x 8 to 16
 * between them.
 */
private val AddIconLink: ImageVector by lazy {
    ImageVector.Builder(
        name          = "AddIconLink",
        defaultWidth  = 24.dp,
        defaultHeight = 24.dp,
        viewportWidth = 24f,
        viewportHeight= 24f
    ).addPath(
        pathData = listOf(
            PathNode.MoveTo(3.9f, 12f), PathNode.CurveTo(3.9f, 10.29f, 5.29f, 8.9f, 7f, 8.9f), PathNode.HorizontalTo(11f), PathNode.VerticalTo(7f), PathNode.HorizontalTo(7f),
            PathNode.CurveTo(4.24f, 7f, 2f, 9.24f, 2f, 12f), PathNode.CurveTo(2f, 14.76f, 4.24f, 17f, 7f, 17f), PathNode.HorizontalTo(11f), PathNode.VerticalTo(15.1f), PathNode.HorizontalTo(7f),
            PathNode.CurveTo(5.29f, 15.1f, 3.9f, 13.71f, 3.9f, 12f), PathNode.Close,
            PathNode.MoveTo(8f, 13f), PathNode.HorizontalTo(16f), PathNode.VerticalTo(11f), PathNode.HorizontalTo(8f), PathNode.VerticalTo(13f), PathNode.Close,
            PathNode.MoveTo(17f, 7f), PathNode.HorizontalTo(13f), PathNode.VerticalTo(8.9f), PathNode.HorizontalTo(17f),
            PathNode.CurveTo(18.71f, 8.9f, 20.1f, 10.29f, 20.1f, 12f),
            PathNode.CurveTo(20.1f, 13.71f, 18.71f, 15.1f, 17f, 15.1f), PathNode.HorizontalTo(13f), PathNode.VerticalTo(17f), PathNode.HorizontalTo(17f),
            PathNode.CurveTo(19.76f, 17f, 22f, 14.76f, 22f, 12f), PathNode.CurveTo(22f, 9.24f, 19.76f, 7f, 17f, 7f), PathNode.Close
        ),
        fill = SolidColor(Color.White)
    ).build()
}

/**
 * The positional builder arguments are name, default width and height, then viewport width and
 * height, the same values the named form above spells out. It draws the right-pointing chevron at
 * the end of each option button.
 */
private val AddIconChevron: ImageVector by lazy {
    ImageVector.Builder("AddIconChevron", 24.dp, 24.dp, 24f, 24f)
        .addPath(
            pathData = listOf(
                PathNode.MoveTo(8.59f, 16.59f), PathNode.LineTo(13.17f, 12f),
                PathNode.LineTo(8.59f, 7.41f), PathNode.LineTo(10f, 6f),
                PathNode.LineTo(16f, 12f), PathNode.LineTo(10f, 18f), PathNode.Close
            ),
            fill = SolidColor(Color.White)
        ).build()
}

/**
 * A radius-10 circle centred at (12,12) with two small rectangles at x 11–13: a short one at y 7–9
 * above a taller one at y 11–17.
 */
private val AddIconInfo: ImageVector by lazy {
    ImageVector.Builder("AddIconInfo", 24.dp, 24.dp, 24f, 24f)
        .addPath(
            pathData = listOf(
                PathNode.MoveTo(12f, 2f), PathNode.CurveTo(6.48f, 2f, 2f, 6.48f, 2f, 12f), PathNode.CurveTo(2f, 17.52f, 6.48f, 22f, 12f, 22f),
                PathNode.CurveTo(17.52f, 22f, 22f, 17.52f, 22f, 12f), PathNode.CurveTo(22f, 6.48f, 17.52f, 2f, 12f, 2f), PathNode.Close,
                PathNode.MoveTo(11f, 17f), PathNode.HorizontalTo(13f), PathNode.VerticalTo(11f), PathNode.HorizontalTo(11f), PathNode.VerticalTo(17f), PathNode.Close,
                PathNode.MoveTo(11f, 9f), PathNode.HorizontalTo(13f), PathNode.VerticalTo(7f), PathNode.HorizontalTo(11f), PathNode.VerticalTo(9f), PathNode.Close
            ),
            fill = SolidColor(Color.White)
        ).build()
}

/**
 * The callbacks are only invoked, never stored. initialFocus picks which option button gets focus
 * first and is compared without regard to case.
 */
@Composable
fun AddPlaylistScreen(
    onXtreamClick:  () -> Unit,
    onM3UClick:     () -> Unit,
    onBackClick:    () -> Unit,
    initialFocus:   String = "xtream"
) {
    // Read from a composition local and passed to every domText call below, so all visible strings
    // except the fixed "XTREAM CODES" title come from it.
    val language = LocalDomLanguageController.current.language
    val accentColor = Color(0xFF00E5FF)
    // Normalises initialFocus to one of two keys. "M3U" or "m3u" become "m3u", while anything
    // else, such as "Xtream" or "live", falls back to "xtream".
    val focusDefault = when {
        initialFocus.equals("m3u", ignoreCase = true) -> "m3u"
        else -> "xtream"
    }

    // Saveable, so the last focused option survives activity recreation. Keying on focusDefault
    // drops the saved value and restarts from the new default whenever the caller passes a
    // different initialFocus. Both option buttons write their key here from onFocusChanged.
    val lastFocusedButton = rememberSaveable(focusDefault) { mutableStateOf(focusDefault) }
    // The back button's down neighbour is the Xtream button, and Xtream's up neighbour is the
    // back button, so the two link in both directions.
    val backFocusRequester      = remember { FocusRequester() }
    // There is one requester per option button. Each is attached through the modifier handed to
    // AddOptionButton and is also used as a target in focusProperties to pin D-pad moves.
    val xtreamFocusRequester    = remember { FocusRequester() }
    val m3uFocusRequester       = remember { FocusRequester() }

    // Focus doğru butona git
    LaunchedEffect(focusDefault) {
        // Waits one frame so the requesters are attached to laid-out focus targets before
        // requestFocus runs. Requesting focus on a requester with no attached node fails in
        // Compose.
        withFrameNanos { }
        // Reads the saved key rather than focusDefault, so after recreation focus returns to
        // whichever option was focused last. The effect reruns only when focusDefault changes, not
        // on every focus move.
        when (lastFocusedButton.value) {
            "m3u" -> m3uFocusRequester.requestFocus()
            else  -> xtreamFocusRequester.requestFocus()
        }
    }

    // Routes the system back key to the same callback as the on-screen back button, so both ways
    // out behave alike.
    BackHandler(onBack = onBackClick)

    Box(
        modifier = Modifier
            .fillMaxSize()
            .paint(painterResource(R.drawable.tv_background), contentScale = ContentScale.Crop)
            .padding(
                start = 40.dp,
                top = 30.dp,
                end = 40.dp,
                bottom = 12.dp
            ),
        contentAlignment = Alignment.TopStart
    ) {
        // The two equal-weight spacers split the leftover height evenly. This keeps the pair of
        // buttons centred between the 70dp header and the legal notice whatever the screen height.
        Column(
            modifier = Modifier.fillMaxSize(),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Üst Başlık Bölgesi — Back Button solda, başlık ortada
            Box(modifier = Modifier.fillMaxWidth().height(70.dp)) {
                // Back Button — sol kenar, dikey ortada
                PremiumPageBackButton(
                    focusRequester     = backFocusRequester,
                    downFocusRequester = xtreamFocusRequester,
                    onClick = onBackClick,
                    modifier = Modifier.align(Alignment.CenterStart)
                )

                // Başlık — yatay merkez
                Column(
                    modifier = Modifier.align(Alignment.Center),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // The title column is aligned to the Box centre separately from the back
                    // button at CenterStart. The title therefore stays centred however wide the
                    // back button is.
                    Text(
                        text = domText(language, DomTextKey.ADD_PLAYLIST_TITLE),
                        color = Color.White,
                        fontSize = 28.sp,
                        fontWeight = FontWeight.ExtraBold,
                        letterSpacing = 2.sp
                    )
                    Spacer(modifier = Modifier.height(4.dp))
                    Text(
                        text = domText(language, DomTextKey.SELECT_CONNECTION_METHOD),
                        color = Color.White.copy(alpha = 0.6f),
                        fontSize = 14.sp
                    )
                }
            }

            // Dinamik üst boşluk
            Spacer(modifier = Modifier.weight(1f))

            // --- XTREAM BUTONU ---
            AddOptionButton(
                vector      = AddIconServer,
                title       = "XTREAM CODES",
                subtitle    = domText(language, DomTextKey.XTREAM_API_DESCRIPTION),
                baseColor   = Color(0xFF0E1A30),
                borderColor = Color(0xFF00E5FF),
                glowColor   = Color(0xFF00E5FF),
                modifier    = Modifier
                    .focusRequester(xtreamFocusRequester)
                    .focusProperties {
                        // Up leads to the back button and down to M3U. Left and right point back
                        // at this button, so horizontal D-pad presses keep focus here instead of
                        // searching the layout geometrically.
                        up    = backFocusRequester
                        down  = m3uFocusRequester
                        left  = xtreamFocusRequester
                        right = xtreamFocusRequester
                    }
                    .onFocusChanged { if (it.isFocused) lastFocusedButton.value = "xtream" },
                onClick     = onXtreamClick
            )

            // Fixed gap between the two 80dp buttons. A focused button's 1.04 scale grows it
            // visually by only 1.6dp at top and bottom (80 × 0.04 / 2), so the buttons never touch
            // at this gap.
            Spacer(modifier = Modifier.height(20.dp))

            // --- M3U BUTONU ---
            AddOptionButton(
                vector      = AddIconLink,
                title       = domText(language, DomTextKey.M3U_LINK_TITLE),
                subtitle    = domText(language, DomTextKey.M3U_IMPORT_DESCRIPTION),
                baseColor   = Color(0xFF161224),
                borderColor = Color(0xFF8A2BE2),
                glowColor   = Color(0xFFB066FF),
                modifier    = Modifier
                    .focusRequester(m3uFocusRequester)
                    .focusProperties {
                        // Down, left and right all point at M3U itself. At the bottom of the
                        // graph, only up, to Xtream, moves focus away.
                        up    = xtreamFocusRequester
                        down  = m3uFocusRequester
                        left  = m3uFocusRequester
                        right = m3uFocusRequester
                    }
                    .onFocusChanged { if (it.isFocused) lastFocusedButton.value = "m3u" },
                onClick     = onM3UClick
            )

            // Dinamik alt boşluk
            Spacer(modifier = Modifier.weight(1f))

            // --- YASAL UYARI NOTU ---
            Row(
                modifier = Modifier
                    .width(720.dp)
                    .background(Color(0xFF131A2A).copy(alpha = 0.85f), RoundedCornerShape(16.dp))
                    .border(1.dp, Color.White.copy(alpha = 0.1f), RoundedCornerShape(16.dp))
                    .padding(horizontal = 24.dp, vertical = 16.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // No content description is given because the text beside it carries the notice.
                // The orange tint recolours the white-filled glyph.
                Icon(AddIconInfo, null, Modifier.size(26.dp), tint = Color(0xFFFF9800))
                Spacer(modifier = Modifier.width(16.dp))
                // The row is a fixed 720dp. After 48dp of horizontal padding, the 26dp icon and
                // the 16dp spacer, the notice wraps within about 630dp.
                Text(
                    text  = domText(language, DomTextKey.PLAYLIST_LEGAL_NOTICE),
                    color = Color.White.copy(alpha = 0.8f),
                    fontSize   = 13.sp,
                    lineHeight = 18.sp
                )
            }
        }
    }

}

/**
 * Draws one option as a 480×80dp row. The caller's modifier comes first in the chain, so its
 * focusRequester, focusProperties and onFocusChanged bind to the focus target set up further down
 * this chain.
 */
@Composable
private fun AddOptionButton(
    vector:       ImageVector,
    title:        String,
    subtitle:     String,
    baseColor:    Color,
    borderColor:  Color,
    glowColor:    Color,
    modifier:     Modifier = Modifier,
    onClick:      () -> Unit
) {
    // Local focus flag, set by onFocusChanged below and read by every colour, border, tint and
    // scale choice. It is separate from the caller's lastFocusedButton tracking.
    val isFocused         = remember { mutableStateOf(false) }
    val interactionSource = remember { MutableInteractionSource() }
    // Shared with clickable, so isPressed is true only while a press on this row is in progress.
    val isPressed         = interactionSource.collectIsPressedAsState()
    // Press wins over focus: a pressed button animates to 0.96, a focused one to 1.04 and any
    // other to 1.0. Scale affects only drawing, so the 480dp layout width never changes and
    // neighbours do not shift.
    val scale             = animateFloatAsState(if (isPressed.value) 0.96f else if (isFocused.value) 1.04f else 1f, label = "btnScale")

    // When focused, the background is a gradient from baseColor on the left to glowColor at 40%
    // alpha on the right; otherwise it is flat baseColor. Both are Brush values, so one background
    // call handles either case.
    val bgBrush = if (isFocused.value)
        Brush.horizontalGradient(colors = listOf(baseColor, glowColor.copy(alpha = 0.4f)))
    else SolidColor(baseColor)

    // Modifier order matters here. Scale comes before background and border, so the fill and
    // outline grow and shrink together. Padding comes last, so only the content is inset by 22dp
    // while the fill covers the full 480×80dp.
    Row(
        modifier = modifier
            .width(480.dp)
            .height(80.dp)
            .scale(scale.value)
            .onFocusChanged { isFocused.value = it.isFocused }
            .background(bgBrush, RoundedCornerShape(16.dp))
            .border(
                width = if (isFocused.value) 3.dp else 1.dp,
                color = if (isFocused.value) glowColor else borderColor,
                shape = RoundedCornerShape(16.dp)
            )
            .clickable(interactionSource = interactionSource, indication = null, onClick = onClick)
            .focusable()
            .padding(horizontal = 22.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // On focus, the icon tint, chevron tint and subtitle colour all switch to glowColor,
        // matching the 3dp border. When unfocused they use white at fixed alpha levels of 0.8, 0.3
        // and 0.5.
        Icon(vector, null, modifier = Modifier.size(32.dp), tint = if (isFocused.value) glowColor else Color.White.copy(alpha = 0.8f))
        Spacer(modifier = Modifier.width(18.dp))
        // The weight gives the text column whatever width is left. 480dp minus 44dp padding, the
        // 32dp icon, the 18dp and 16dp spacers and the 24dp chevron leaves 346dp, within which the
        // title and subtitle are centred.
        Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
            Text(title, color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = 1.sp, textAlign = TextAlign.Center)
            Spacer(modifier = Modifier.height(2.dp))
            Text(subtitle, color = if (isFocused.value) glowColor.copy(alpha = 0.9f) else Color.White.copy(alpha = 0.5f), fontSize = 12.sp, textAlign = TextAlign.Center)
        }
        Spacer(modifier = Modifier.width(16.dp))
        Icon(AddIconChevron, null, modifier = Modifier.size(24.dp), tint = if (isFocused.value) glowColor else Color.White.copy(alpha = 0.3f))
    }
}
