package com.miberix.miberix

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Box children paint in order, so the three glow layers go first and the Column paints on top of
 * them. When showParentalHero is true, iconRes is not used and the fixed parental hero drawable is
 * shown instead.
 */
@Composable
private fun LegacyPremiumSettingsDetailPanel(
    title: String,
    description: String,
    iconRes: Int,
    showParentalHero: Boolean,
    neonCyan: Color,
    modifier: Modifier = Modifier
) {
    val panelShape = RoundedCornerShape(18.dp)

    // Shadow comes before the background so it is cast from the rounded shape, and clip=false lets
    // it spread past the panel edges. Clip comes last so the glow layers below are cut to the
    // rounded corners.
    Box(
        modifier = modifier
            .shadow(elevation = 12.dp, shape = panelShape, clip = false)
            .background(
                brush = Brush.verticalGradient(
                    colors = listOf(
                        Color(0xF424103E),
                        Color(0xF2170C30),
                        Color(0xF20C091F),
                        Color(0xF2060613)
                    )
                ),
                shape = panelShape
            )
            .border(
                width = 1.2.dp,
                color = Color(0xB48B55AD),
                shape = panelShape
            )
            .clip(panelShape)
    ) {
        // Center and radius are raw pixels, not dp, so the glow sits in a different place on each
        // screen density. Anything past the panel bounds is clipped away.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    brush = Brush.radialGradient(
                        colors = listOf(
                            neonCyan.copy(alpha = 0.16f),
                            Color(0x2D6F2B8C),
                            Color(0x161B0D33),
                            Color.Transparent
                        ),
                        center = Offset(760f, 210f),
                        radius = 980f
                    )
                )
        )

        // A 320dp circle pinned to the bottom-right corner. The part outside the panel is clipped.
        Box(
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .size(320.dp)
                .background(
                    brush = Brush.radialGradient(
                        colors = listOf(
                            Color(0x363D1056),
                            Color.Transparent
                        )
                    ),
                    shape = CircleShape
                )
        )

        // A 145dp full-height strip that fades from the left edge into the panel.
        Box(
            modifier = Modifier
                .align(Alignment.CenterStart)
                .width(145.dp)
                .fillMaxHeight()
                .background(
                    brush = Brush.horizontalGradient(
                        colors = listOf(
                            Color(0x281E0E35),
                            Color.Transparent
                        )
                    )
                )
        )

        // Content is centred both ways inside the padding, so a short description leaves equal
        // space above and below.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 38.dp, vertical = 26.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            if (showParentalHero) {
                // The halo is 16dp wider and 8dp taller than the image inside it, so the glow
                // shows as an 8dp rim on each side and a 4dp rim top and bottom.
                Box(
                    modifier = Modifier
                        .width(372.dp)
                        .height(264.dp)
                        .background(
                            brush = Brush.radialGradient(
                                colors = listOf(
                                    neonCyan.copy(alpha = 0.23f),
                                    Color(0x333E145D),
                                    Color.Transparent
                                )
                            ),
                            shape = CircleShape
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    androidx.compose.foundation.Image(
                        painter = painterResource(id = R.drawable.settings_parental_hero),
                        contentDescription = title,
                        modifier = Modifier
                            .width(356.dp)
                            .height(256.dp),
                        contentScale = ContentScale.Fit
                    )
                }
            } else {
                // Outer ring 232dp, inner disc 156dp, icon 132dp. The icon keeps a 12dp margin
                // inside the disc on every side.
                Box(
                    modifier = Modifier.size(232.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(
                                brush = Brush.radialGradient(
                                    colors = listOf(
                                        neonCyan.copy(alpha = 0.18f),
                                        Color(0x6A2F0D48),
                                        Color.Transparent
                                    )
                                ),
                                shape = CircleShape
                            )
                            .border(
                                width = 1.3.dp,
                                color = Color(0xC7D069FF),
                                shape = CircleShape
                            )
                    )

                    Box(
                        modifier = Modifier
                            .size(156.dp)
                            .background(
                                brush = Brush.radialGradient(
                                    colors = listOf(Color(0x773B1557), Color(0xE40A0718))
                                ),
                                shape = CircleShape
                            )
                            .border(
                                width = 1.dp,
                                color = neonCyan.copy(alpha = 0.48f),
                                shape = CircleShape
                            ),
                        contentAlignment = Alignment.Center
                    ) {
                        // The icon is fitted to 132dp whatever the drawable's own size is, keeping
                        // its aspect ratio.
                        androidx.compose.foundation.Image(
                            painter = painterResource(id = iconRes),
                            contentDescription = title,
                            modifier = Modifier.size(132.dp),
                            contentScale = ContentScale.Fit
                        )
                    }
                }
            }

            Spacer(modifier = Modifier.height(14.dp))

            // Longer titles get a smaller font and tighter letter spacing.
            val titleFontSize = when {
                // Worked sizes: a 40-character title gets 21.sp with 2.3.sp spacing. A
                // 30-character title gets 23.sp but keeps 3.2.sp spacing. A 10-character title
                // gets 25.sp.
                title.length >= 34 -> 21.sp
                title.length >= 25 -> 23.sp
                else -> 25.sp
            }

            val titleLetterSpacing = when {
                title.length >= 34 -> 2.3.sp
                else -> 3.2.sp
            }

            // Text past two lines is cut off, so the size steps above are what keep long titles
            // readable.
            Text(
                text = title,
                color = Color(0xFFF2D8FF),
                fontSize = titleFontSize,
                fontWeight = FontWeight.SemiBold,
                letterSpacing = titleLetterSpacing,
                textAlign = TextAlign.Center,
                maxLines = 2
            )

            Spacer(modifier = Modifier.height(17.dp))

            Box(
                modifier = Modifier
                    .width(210.dp)
                    .height(2.dp)
                    .background(
                        brush = Brush.horizontalGradient(
                            colors = listOf(
                                Color.Transparent,
                                neonCyan.copy(alpha = 0.45f),
                                Color(0xFFF8DFFF),
                                Color(0xFFE66BFF),
                                neonCyan.copy(alpha = 0.45f),
                                Color.Transparent
                            )
                        )
                    )
            )

            Spacer(modifier = Modifier.height(22.dp))

            // Limited to four lines at a 23.sp line height. Longer descriptions are cut off.
            Text(
                text = description,
                color = Color(0xFFD9D1E1),
                fontSize = 16.sp,
                fontWeight = FontWeight.Normal,
                textAlign = TextAlign.Center,
                lineHeight = 23.sp,
                maxLines = 4
            )
        }
    }
}
