package com.miberix.miberix

import androidx.annotation.DrawableRes
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Image
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Reading the State here during composition subscribes the caller, so every animation frame of the
 * scale recomposes the action box.
 */
private fun panelScale(scale: State<Float>): Float = scale.value

private fun isPanelFocused(focused: MutableState<Boolean>): Boolean = focused.value

private fun isPanelPressed(pressed: State<Boolean>): Boolean = pressed.value

/**
 * Extension helpers that set the left and up focus targets inside a focusProperties block.
 */
private fun FocusProperties.onLeft(focusRequester: FocusRequester) { this.left = focusRequester }

private fun FocusProperties.onUp(focusRequester: FocusRequester) { this.up = focusRequester }

/**
 * Updates the local focus flag before notifying the caller, so both agree on the new value when
 * the callback runs.
 */
private fun handlePanelFocus(
    onFocusChange: (Boolean) -> Unit,
    focused: MutableState<Boolean>,
    state: androidx.compose.ui.focus.FocusState,
) {
    focused.value = state.isFocused
    onFocusChange(state.isFocused)
}

@Composable
private fun PremiumSettingsDetailPanel(
    title: String,
    description: String,
    @DrawableRes iconRes: Int,
    neonCyan: Color,
    focusWhite: Color,
    accentViolet: Color,
    glassBg: Color,
    glassBorder: Color,
    focusRequester: FocusRequester,
    focusEnabled: Boolean = true,
    leftFocusRequester: FocusRequester,
    upFocusRequester: FocusRequester,
    modifier: Modifier = Modifier,
    onFocusChange: (Boolean) -> Unit,
    onOpen: () -> Unit,
) {
    val panelShape = RoundedCornerShape(17.dp)
    val actionShape = RoundedCornerShape(12.dp)
    // Starts unfocused and survives recomposition. onFocusChanged keeps it current.
    val focused = remember { mutableStateOf(false) }
    // The same source is passed to clickable below, so isPressed tracks presses on the action box.
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed = interactionSource.collectIsPressedAsState()

    // Pressed takes precedence over focused. A press shrinks the action box to 99% and focus grows
    // it to 100.6%, so the change stays slight.
    val actionScale = animateFloatAsState(
        targetValue = when {
            isPanelPressed(isPressed) -> 0.99f
            isPanelFocused(focused) -> 1.006f
            else -> 1f
        },
        label = "settingsDetailActionScale"
    )

    // Shadow comes before clip so it is drawn outside the rounded shape. The final clip keeps the
    // inner glow boxes inside the panel corners.
    Box(
        modifier
            .shadow(14.dp, panelShape)
            .background(
                Brush.verticalGradient(
                    listOf(
                        Color(0xE90A151F),
                        glassBg,
                        Color(0xF203080D)
                    )
                ),
                panelShape
            )
            .border(1.dp, glassBorder.copy(alpha = 0.88f), panelShape)
            .clip(panelShape)
    ) {
        // Subtle cyan corner wash.
        Box(
            Modifier
                .fillMaxSize()
                .background(
                    Brush.radialGradient(
                        listOf(
                            neonCyan.copy(alpha = 0.075f),
                            Color.Transparent
                        ),
                        center = androidx.compose.ui.geometry.Offset(1030f, 80f),
                        radius = 980f
                    )
                )
        )
        // Soft violet glow in the bottom-start corner. With no center given, the radial gradient
        // is centered in this 360×220 dp box.
        Box(
            Modifier
                .align(Alignment.BottomStart)
                .width(360.dp)
                .height(220.dp)
                .background(
                    Brush.radialGradient(
                        listOf(
                            accentViolet.copy(alpha = 0.07f),
                            Color.Transparent
                        )
                    )
                )
        )

        // The 100 dp top padding pushes the header well below the panel's top edge.
        Column(
            Modifier
                .fillMaxSize()
                .padding(start = 34.dp, end = 34.dp, top = 100.dp, bottom = 28.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    Modifier
                        .size(48.dp)
                        .background(Color(0x9A08141C), CircleShape)
                        .border(1.dp, neonCyan.copy(alpha = 0.45f), CircleShape),
                    contentAlignment = Alignment.Center
                ) {
                    // The title doubles as the icon's content description, so the icon needs no
                    // separate label.
                    Image(
                        painter = painterResource(iconRes),
                        contentDescription = title,
                        modifier = Modifier.size(40.dp),
                        contentScale = ContentScale.Fit
                    )
                }
                Spacer(Modifier.width(17.dp))
                Text(
                    text = title,
                    color = Color(0xFFF5F7F9),
                    fontSize = when {
                        // Longer titles get smaller text so two lines at a 31 sp line height can
                        // still hold them. A 40-character title uses 22 sp, a 30-character title
                        // 24 sp, and anything up to 28 characters 28 sp.
                        title.length > 38 -> 22.sp
                        title.length > 28 -> 24.sp
                        else -> 28.sp
                    },
                    lineHeight = 31.sp,
                    fontWeight = FontWeight.Medium,
                    maxLines = 2
                )
            }

            Spacer(Modifier.height(28.dp))

            // Modifier order matters here. focusRequester, focusProperties and onFocusChanged must
            // sit before clickable, because they attach to the focus target that clickable creates
            // further down the chain. Clip comes before clickable so the press indication stays
            // inside the rounded shape. Scale comes first so shadow, border and background all
            // grow and shrink together.
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(106.dp)
                    .scale(panelScale(actionScale))
                    .shadow(if (isPanelFocused(focused)) 14.dp else 2.dp, actionShape)
                    .focusRequester(focusRequester)
                    .focusProperties {
                        // When focusEnabled is false, no left or up overrides are set and default
                        // focus traversal applies. The box itself stays focusable through
                        // clickable.
                        if (focusEnabled) {
                            onLeft(leftFocusRequester)
                            onUp(upFocusRequester)
                        }
                    }
                    .onFocusChanged { state ->
                        handlePanelFocus(onFocusChange, focused, state)
                    }
                    .background(
                        if (isPanelFocused(focused)) {
                            Brush.horizontalGradient(
                                listOf(
                                    Color(0xF10B1C27),
                                    Color(0xF007131C),
                                    Color(0xEE061017)
                                )
                            )
                        } else {
                            Brush.horizontalGradient(
                                listOf(
                                    Color(0xE90B151E),
                                    Color(0xEA070E14)
                                )
                            )
                        },
                        actionShape
                    )
                    .border(
                        if (isPanelFocused(focused)) 1.5.dp else 0.9.dp,
                        if (isPanelFocused(focused)) focusWhite else glassBorder.copy(alpha = 0.72f),
                        actionShape
                    )
                    .clip(actionShape)
                    .clickable(
                        interactionSource = interactionSource,
                        indication = LocalIndication.current,
                        onClick = onOpen
                    )
            ) {
                // The violet-white accent bar on the start edge is drawn only while the action box
                // is focused.
                if (isPanelFocused(focused)) {
                    Box(
                        Modifier
                            .align(Alignment.CenterStart)
                            .width(3.dp)
                            .height(72.dp)
                            .background(
                                Brush.verticalGradient(
                                    listOf(
                                        accentViolet,
                                        focusWhite,
                                        accentViolet
                                    )
                                ),
                                RoundedCornerShape(
                                    topStart = 0.dp,
                                    bottomStart = 0.dp,
                                    topEnd = 3.dp,
                                    bottomEnd = 3.dp
                                )
                            )
                    )
                }

                Row(
                    Modifier
                        .fillMaxSize()
                        .padding(horizontal = 28.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The weight gives the description all remaining width, so the chevron always
                    // stays at the end edge. Text beyond three lines is cut.
                    Text(
                        text = description,
                        modifier = Modifier.weight(1f),
                        color = if (isPanelFocused(focused)) Color(0xFFF1F5F8) else Color(0xFFC8D0D7),
                        fontSize = 16.sp,
                        lineHeight = 22.sp,
                        fontWeight = FontWeight.Normal,
                        maxLines = 3
                    )
                    Spacer(Modifier.width(24.dp))
                    Text(
                        text = "›",
                        color = if (isPanelFocused(focused)) focusWhite else Color(0xFFDCE4EA),
                        fontSize = 38.sp,
                        fontWeight = FontWeight.Light
                    )
                }
            }

            // Divider that fades from cyan through the border tint to transparent toward the end
            // edge.
            Spacer(Modifier.height(18.dp))
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(1.dp)
                    .background(
                        Brush.horizontalGradient(
                            listOf(
                                neonCyan.copy(alpha = 0.18f),
                                glassBorder.copy(alpha = 0.28f),
                                Color.Transparent
                            )
                        )
                    )
            )
        }
    }
}
