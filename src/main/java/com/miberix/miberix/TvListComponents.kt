/*
 * Compose pieces for a TV-style IPTV list UI: a side-menu entry, category rows, channel rows and a
 * modal programme-guide dialog. The row composables keep no selection state of their own: callers
 * pass selected, focused or playing flags, and each row picks its colours, border, font weight and
 * scale animation from them. The menu entry draws a blinking envelope on a Canvas when it has
 * unread notifications, over the icon when the menu is collapsed or after the label when it is
 * expanded. EpgDialog owns its own focus and scroll state: it focuses the close button shortly
 * after opening, turns up/down keys into list scrolling, and dismisses on confirm keys, click or
 * back.
 */
package com.miberix.miberix

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.compose.AsyncImage
import com.miberix.miberix.ui.theme.white
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun IPTVMenuIcon(
    iconRes: Int? = null, 
    iconVector: ImageVector? = null, 
    text: String, 
    selected: Boolean,
    menuExpanded: Boolean,
    notificationCount: Int = 0
) {
    // Selection grows the whole row to 1.08x on a medium-bouncy spring, so it briefly overshoots
    // before settling. If selection flips mid-animation, the spring retargets from the current
    // value instead of restarting.
    val scale by animateFloatAsState(if (selected) 1.08f else 1.0f, spring(Spring.DampingRatioMediumBouncy, Spring.StiffnessMedium), label = "ZoomAnimation")
    // When not selected, the border is 0.dp wide and transparent, so nothing is drawn. When
    // selected, the row gets a 0.2-alpha blue fill and a 1.dp blue outline in the same 8.dp
    // rounded shape.
    Row(Modifier.scale(scale).fillMaxWidth().height(40.dp).background(if (selected) Color(0xFF0A84FF).copy(alpha = 0.2f) else Color.Transparent, RoundedCornerShape(8.dp)).border(if (selected) 1.dp else 0.dp, if (selected) Color(0xFF0A84FF) else Color.Transparent, RoundedCornerShape(8.dp)).padding(horizontal = 12.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        Box(modifier = Modifier.size(24.dp), contentAlignment = Alignment.Center) {
            // Icon precedence: iconRes wins, then iconVector, then a dim 6.dp dot as a
            // placeholder. If both are passed, iconVector is ignored.
            if (iconRes != null) Image(painter = painterResource(iconRes), contentDescription = text, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
            else if (iconVector != null) Icon(imageVector = iconVector, contentDescription = text, modifier = Modifier.fillMaxSize(), tint = Color.White)
            else Box(Modifier.size(6.dp).background(Color.White.copy(alpha = 0.4f), CircleShape))

            // In the collapsed menu, the envelope sits on the icon box's right edge, pushed 7.dp
            // outward so it pokes past the 24.dp icon. In the expanded menu it moves after the
            // label instead, so it never shows twice.
            if (!menuExpanded && notificationCount > 0) {
                BlinkingUnreadEnvelope(
                    Modifier
                        .align(Alignment.CenterEnd)
                        .offset(x = 7.dp)
                        .size(width = 18.dp, height = 14.dp)
                )
            }
        }
        // The label and the trailing envelope appear only when the menu is expanded; a collapsed
        // menu shows the icon alone.
        if (menuExpanded) {
            Spacer(Modifier.width(8.dp))
            Text(text, color = Color.White, fontSize = 15.sp, fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal, maxLines = 1)
            if (notificationCount > 0) {
                Spacer(Modifier.width(8.dp))
                BlinkingUnreadEnvelope(Modifier.size(width = 20.dp, height = 15.dp))
            }
        }
    }
}

@Composable
private fun BlinkingUnreadEnvelope(modifier: Modifier = Modifier) {
    // Alpha runs from 1 down to 0.32 over 680 ms, then reverses, so one full fade-out-and-back
    // blink takes 1360 ms and repeats forever.
    val blinkTransition = rememberInfiniteTransition(label = "UnreadEnvelopeBlink")
    val blinkAlpha by blinkTransition.animateFloat(
        initialValue = 1f,
        targetValue = 0.32f,
        animationSpec = infiniteRepeatable(
            animation = tween(680),
            repeatMode = RepeatMode.Reverse
        ),
        label = "UnreadEnvelopeAlpha"
    )
    val unreadRed = Color(0xFFFF3B4D)

    // The blink alpha applies to the whole canvas, so the outline and both flap lines fade
    // together.
    Canvas(modifier.alpha(blinkAlpha)) {
        val stroke = 1.8.dp.toPx()
        // Edges are inset by half the stroke width because a Stroke is centred on its path.
        // Without the inset, half of the outline would be clipped at the canvas bounds.
        val left = stroke / 2f
        val top = stroke / 2f
        val right = size.width - stroke / 2f
        val bottom = size.height - stroke / 2f
        // The two flap lines meet at 58% of the height. For the 14.dp collapsed badge that is
        // about 8.1.dp down; for the 15.dp expanded one, 8.7.dp.
        val flapY = size.height * 0.58f
        drawRoundRect(
            color = unreadRed,
            topLeft = Offset(left, top),
            size = Size(right - left, bottom - top),
            cornerRadius = CornerRadius(2.dp.toPx(), 2.dp.toPx()),
            style = Stroke(width = stroke)
        )
        // Each flap line starts one stroke width inside a top corner, so it begins clear of the
        // rounded outline, and runs to the horizontal centre at flapY to form the V of the
        // envelope flap.
        drawLine(unreadRed, Offset(left + stroke, top + stroke), Offset(size.width / 2f, flapY), stroke)
        drawLine(unreadRed, Offset(right - stroke, top + stroke), Offset(size.width / 2f, flapY), stroke)
    }
}

@Composable
fun IPTVCategory(title: String, count: String, selected: Boolean, isFocused: Boolean = false, showIndicator: Boolean = false) {
    // Unlike the menu icon, the zoom follows isFocused rather than selected, so only the row under
    // the D-pad cursor grows.
    val scale by animateFloatAsState(if (isFocused) 1.08f else 1.0f, spring(Spring.DampingRatioMediumBouncy, Spring.StiffnessMedium), label = "CategoryScale")
    Row(
        modifier = Modifier
            .scale(scale)
            .fillMaxWidth()
            .padding(vertical = 2.dp)
            .background(
                when {
                    // Focus takes precedence over selection: a focused row gets a 0.5-alpha fill,
                    // a selected but unfocused row 0.2. Either state draws the 1.dp blue border.
                    isFocused -> Color(0xFF0A84FF).copy(alpha = 0.5f)
                    selected -> Color(0xFF0A84FF).copy(alpha = 0.2f)
                    else -> Color.Transparent
                },
                RoundedCornerShape(8.dp)
            )
            .border(
                if (isFocused || selected) 1.dp else 0.dp, 
                if (isFocused || selected) Color(0xFF0A84FF) else Color.Transparent, 
                RoundedCornerShape(8.dp)
            )
            .padding(horizontal = 10.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.SpaceBetween, 
            verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives the title side all width left after the count, so long titles ellipsize
        // while the count stays visible at the far end.
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.weight(1f)) {
            // The optional 3.dp by 22.dp bar is an accent drawn before the title, followed by an
            // 8.dp gap; with showIndicator false, the title starts flush left.
            if (showIndicator) {
                Box(Modifier.width(3.dp).height(22.dp).background(Color(0xFF0A84FF), RoundedCornerShape(2.dp)))
                Spacer(Modifier.width(8.dp))
            }
            // A focused title uses Color.White; other states use the imported theme white.
            Text(
                title, 
                color = if (isFocused) Color.White else white, 
                fontSize = 12.sp, 
                fontWeight = if (selected || isFocused) FontWeight.Bold else FontWeight.Normal, 
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }
        // A count string equal to the single character "●" is treated as a marker rather than a
        // number: it is shown green and bold instead of dimmed.
        val isDot = count == "●"
        Text(
            text = count, 
            modifier = Modifier.padding(start = 8.dp), 
            color = if (isDot) Color(0xFF4CAF50) else white.copy(alpha = 0.85f), 
            fontSize = 12.sp, 
            fontWeight = if (isDot || selected || isFocused) FontWeight.Bold else FontWeight.Normal
        )
    }
}

@Composable
fun IPTVChannel(
    number: String,
    title: String,
    iconUrl: String?,
    isFocused: Boolean,
    isPlaying: Boolean,
    isFavorite: Boolean = false
) {
    // Background precedence is focused (0.4 alpha) over playing (0.15 alpha) over transparent.
    // Only focus draws a border, so a playing but unfocused row is marked by fill and green title
    // alone.
    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 1.dp).background(if (isFocused) Color(0xFF0A84FF).copy(alpha = 0.4f) else if (isPlaying) Color(0xFF0A84FF).copy(alpha = 0.15f) else Color.Transparent, RoundedCornerShape(6.dp)).border(if (isFocused) 1.dp else 0.dp, if (isFocused) Color(0xFF0A84FF) else Color.Transparent, RoundedCornerShape(6.dp)).padding(horizontal = 8.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        // The number column has a fixed 30.dp width, so logos and titles line up across rows
        // whatever the digit count.
        Text(number, Modifier.width(30.dp), color = white.copy(alpha = 0.5f), fontSize = 12.sp)
        Box(Modifier.padding(end = 8.dp).size(width = 28.dp, height = 18.dp), contentAlignment = Alignment.Center) {
            // The URL is trimmed before building the request. The request is remembered per URL
            // and application context, so it is rebuilt only when one of these changes, not on
            // every recomposition or focus change.
            val url = iconUrl?.trim()
            val applicationContext = LocalContext.current.applicationContext
            val request = remember(url, applicationContext) {
                domCachedImageRequest(applicationContext, url)
            }
            // The faint outline icon is drawn first in the same Box, so the AsyncImage is layered
            // above it. When domCachedImageRequest returns null, only this placeholder shows,
            // because the let below skips AsyncImage.
            Icon(cyberLiveOutline, null, Modifier.size(17.dp, 13.dp), tint = white.copy(alpha = 0.2f))
            request?.let {
                AsyncImage(
                    model = it,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Fit
                )
            }
        }
        // The title takes all space between the logo and the optional star and is cut to one line.
        // A playing channel is marked by a green colour; playing or focused rows are bold.
        Text(title, Modifier.weight(1f), color = if (isPlaying) Color(0xFF53D769) else white, fontSize = 12.sp, fontWeight = if (isPlaying || isFocused) FontWeight.Bold else FontWeight.Normal, maxLines = 1)
        // The favourite star's description comes from domUiLabel with a fallback text, so the icon
        // stays labelled if no localized string is found.
        if (isFavorite) {
            Icon(
                cyberStar,
                domUiLabel(DomTextKey.FAVORITES_LABEL, "Favori"),
                Modifier.size(12.dp),
                tint = Color.Yellow
            )
        }
    }
}

@Composable
fun EpgDialog(channelName: String, epgList: List<XtreamEpgListing>, formatTimeFn: (String?) -> String, onDismiss: () -> Unit) {
    val closeBtnFocusRequester = remember { FocusRequester() }
    val epgListState = rememberLazyListState()
    val coroutineScope = rememberCoroutineScope()
    // The close button's own focus flag drives its fill alpha and border colour below.
    var isCloseFocused by remember { mutableStateOf(false) }

    // Back presses are routed to onDismiss here, and also through the dialog's dismissOnBackPress.
    BackHandler(onBack = onDismiss)

    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(dismissOnBackPress = true, dismissOnClickOutside = false, usePlatformDefaultWidth = false)
    ) {
        // Runs once when the dialog content enters composition. After a 50 ms wait, focus goes to
        // the close button, so D-pad keys reach this dialog rather than the screen behind it.
        LaunchedEffect(Unit) { 
            delay(50)
            closeBtnFocusRequester.requestFocus() 
        }

        val compactShape = rememberPremiumDialogShape()
        // Up/down keys scroll the programme list
        val epgListKeyHandler = remember(coroutineScope, epgListState, epgList) {
            { event: KeyEvent ->
                if (event.type != KeyEventType.KeyDown || epgList.isEmpty()) {
                    // Key-up events and an empty list return false, so those events continue to
                    // the focused close button; this is how its KeyUp confirm handler still sees
                    // Enter.
                    false
                } else {
                    when (event.key) {
                        // Down scrolls to the item after the first visible one, clamped to the
                        // last index. With 10 items and item 9 at the top, next stays 9. Returning
                        // true consumes the key, so focus does not leave the close button.
                        Key.DirectionDown -> {
                            val next = (epgListState.firstVisibleItemIndex + 1).coerceAtMost(epgList.lastIndex)
                            // animateScrollToItem suspends, so it runs in the composition-scoped
                            // coroutine scope. Each press launches a new scroll based on the
                            // current first visible index.
                            coroutineScope.launch { epgListState.animateScrollToItem(next) }
                            true
                        }
                        Key.DirectionUp -> {
                            // Up scrolls one item back from the first visible one, clamped at 0,
                            // so pressing Up at the top re-requests item 0 and still consumes the
                            // key.
                            val previous = (epgListState.firstVisibleItemIndex - 1).coerceAtLeast(0)
                            coroutineScope.launch { epgListState.animateScrollToItem(previous) }
                            true
                        }
                        else -> false
                    }
                }
            }
        }
        // The handler sits on the full-screen root as a preview handler. Preview events pass from
        // ancestors to the focused node, so this box sees arrow keys before the close button and
        // before focus movement.
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.30f))
                .onPreviewKeyEvent(epgListKeyHandler),
            contentAlignment = Alignment.Center
        ) {
            // The panel takes 42% of the width, capped at 460.dp, and 70% of the height, capped at
            // 370.dp. On a 960 by 540 dp window this gives 403.2.dp by 370.dp: 378 is capped. At
            // 1280.dp width, 537.6 is capped to 460.
            val boxWidth = (maxWidth * 0.42f).coerceAtMost(460.dp)
            val boxHeight = (maxHeight * 0.70f).coerceAtMost(370.dp)
            
            Box(
                modifier = Modifier
                    .width(boxWidth)
                    .height(boxHeight)
                    .premiumDialogSurface(compactShape)
                    .padding(start = 18.dp, top = 18.dp, end = 18.dp, bottom = 14.dp),
                contentAlignment = Alignment.TopStart
            ) {
                Column(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // A 34.dp rounded badge with a violet radial gradient and a faint white
                        // border holds the calendar icon beside the title.
                        Box(
                            modifier = Modifier
                                .size(34.dp)
                                .background(
                                    brush = Brush.radialGradient(listOf(premiumDialogLightViolet, premiumDialogViolet)),
                                    shape = RoundedCornerShape(10.dp)
                                )
                                .border(1.dp, Color.White.copy(alpha = 0.20f), RoundedCornerShape(10.dp)),
                            contentAlignment = Alignment.Center
                        ) {
                            Icon(
                                imageVector = cyberCalendar,
                                contentDescription = null,
                                tint = Color.White,
                                modifier = Modifier.size(18.dp)
                            )
                        }
                        Spacer(Modifier.width(10.dp))
                        // weight(1f) lets the title column take the rest of the header row, so a
                        // long channel name ellipsizes on one line.
                        Column(
                            modifier = Modifier.weight(1f),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start
                        ) {
                            Text(
                                domUiLabel(DomTextKey.TV_GUIDE_EPG, "GUIDE TV"),
                                color = Color(0xFFF8F6FB),
                                fontSize = 18.sp,
                                fontWeight = FontWeight.SemiBold,
                                letterSpacing = 1.1.sp
                            )
                            Text(
                                text = channelName,
                                color = Color.White.copy(alpha = 0.72f),
                                fontSize = 13.sp,
                                fontWeight = FontWeight.Medium,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1
                            )
                        }
                    }
                    // Spacers around the divider set the gap between the header and the programme
                    // list.
                    Spacer(Modifier.height(7.dp))
                    PremiumDialogTitleDivider()
                    Spacer(Modifier.height(9.dp))
                    // weight(1f) makes the programme card fill all height left between the header
                    // and the close button. The clip after the background and border keeps
                    // scrolled items inside the rounded corners.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .weight(1f)
                            .background(premiumDialogCard.copy(alpha = 0.76f), RoundedCornerShape(12.dp))
                            .border(1.dp, Color.White.copy(alpha = 0.07f), RoundedCornerShape(12.dp))
                            .clip(RoundedCornerShape(12.dp))
                            .padding(horizontal = 12.dp, vertical = 10.dp),
                        contentAlignment = Alignment.TopStart
                    ) {
                        // With no listings, a centred message replaces the list. The key handler
                        // above also ignores arrows in that case.
                        if (epgList.isNotEmpty()) {
                            LazyColumn(
                                state = epgListState,
                                modifier = Modifier.fillMaxSize(),
                                verticalArrangement = Arrangement.spacedBy(8.dp)
                            ) {
                                // Each listing becomes a card with a time range, a title of up to
                                // two lines and an optional description; the index is unused.
                                itemsIndexed(epgList) { _, item ->
                                    Column(
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .background(Color.White.copy(alpha = 0.045f), RoundedCornerShape(10.dp))
                                            .border(1.dp, Color.White.copy(alpha = 0.055f), RoundedCornerShape(10.dp))
                                            .padding(horizontal = 11.dp, vertical = 9.dp)
                                    ) {
                                        // Both ends of the range go through the caller-supplied
                                        // formatTimeFn, which receives the raw nullable timestamp
                                        // strings and returns the text to show.
                                        Text(
                                            text = "${formatTimeFn(item.start_timestamp)} - ${formatTimeFn(item.stop_timestamp)}",
                                            color = Color(0xFF8DD8FF),
                                            fontSize = 12.sp,
                                            fontWeight = FontWeight.ExtraBold,
                                            letterSpacing = 0.7.sp
                                        )
                                        Spacer(Modifier.height(4.dp))
                                        Text(
                                            text = item.getDecodedTitle(),
                                            color = Color.White,
                                            fontSize = 13.sp,
                                            fontWeight = FontWeight.Bold,
                                            maxLines = 2,
                                            overflow = TextOverflow.Ellipsis
                                        )
                                        // The description block and its spacer appear only when
                                        // the decoded description is non-empty, so title-only
                                        // listings give shorter cards.
                                        if (item.getDecodedDescription().isNotEmpty()) {
                                            Spacer(Modifier.height(6.dp))
                                            Text(
                                                text = item.getDecodedDescription(),
                                                color = Color.White.copy(alpha = 0.72f),
                                                fontSize = 11.5.sp,
                                                lineHeight = 15.sp,
                                                maxLines = 3,
                                                overflow = TextOverflow.Ellipsis
                                            )
                                        }
                                    }
                                }
                            }
                        } else {
                            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                                Text(
                                    text = domUiLabel(DomTextKey.NO_PROGRAM_INFO, "Aucun programme disponible pour cette chaîne"),
                                    color = Color.White.copy(alpha = 0.56f),
                                    fontSize = 13.sp,
                                    textAlign = TextAlign.Center
                                )
                            }
                        }
                    }
                    Spacer(Modifier.height(10.dp))
                    // Confirm keys on the close button dismiss the dialog
                    val dismissKeyHandler = remember(onDismiss) {
                        { event: KeyEvent ->
                            if (event.type == KeyEventType.KeyUp &&
                                (event.key == Key.DirectionCenter || event.key == Key.Enter || event.key == Key.NumPadEnter)
                            ) {
                                // Dismissal fires on KeyUp of centre, Enter or numpad Enter. The
                                // matching KeyDown returns false here and passes on unconsumed.
                                onDismiss()
                                true
                            } else {
                                false
                            }
                        }
                    }
                    // The close button is the focus target requested on open. It is aligned right
                    // within the column, and clickable also dismisses, so touch or mouse input
                    // works too.
                    Box(
                        modifier = Modifier
                            .align(Alignment.End)
                            .width(142.dp)
                            .height(40.dp)
                            .focusRequester(closeBtnFocusRequester)
                            .onFocusChanged { isCloseFocused = it.isFocused }
                            .onPreviewKeyEvent(dismissKeyHandler)
                            .background(
                                brush = Brush.horizontalGradient(
                                    listOf(
                                        premiumDialogViolet.copy(alpha = if (isCloseFocused) 0.88f else 0.62f),
                                        Color(0xFF6D28D9).copy(alpha = if (isCloseFocused) 0.88f else 0.62f)
                                    )
                                ),
                                shape = RoundedCornerShape(10.dp)
                            )
                            .border(
                                width = if (isCloseFocused) 2.dp else 1.dp,
                                color = if (isCloseFocused) Color(0xFF5FCB8E) else premiumDialogLightViolet.copy(alpha = 0.54f),
                                shape = RoundedCornerShape(10.dp)
                            )
                            .clip(RoundedCornerShape(10.dp))
                            .clickable { onDismiss() },
                        contentAlignment = Alignment.Center
                    ) {
                        // The button label comes from domUiLabel with a fallback text when no
                        // localized string is found.
                        Text(
                            domUiLabel(DomTextKey.CLOSE, "FERMER"),
                            color = Color.White,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.ExtraBold,
                            letterSpacing = 0.8.sp
                        )
                    }
                }
            }
        }
    }
}
