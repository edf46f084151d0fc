package com.miberix.miberix

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * A menu row: icon, title, the current value on the right and an optional trailing chip (an
 * on/off kind of choice). The chip shows trailingAccent when given, otherwise accentBlue when
 * trailingSelected and accentRed when not; it is clickable only with onTrailingSelected. Player
 * control rows are the compact form.
 */
@Composable
fun ClipboardMenuRow(
    selected: Boolean,
    iconName: String,
    title: String,
    trailingValue: String?,
    trailingLabel: String?,
    onTrailingSelected: (() -> Unit)?,
    trailingSelected: Boolean,
    trailingAccent: Color?,
    textPrimary: Color,
    textSecondary: Color,
    cardBackground: Color,
    accentBlue: Color,
    accentRed: Color,
    modifier: Modifier = Modifier,
    playerControlsRow: Boolean = false,
    onClick: () -> Unit,
) {
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(12.dp)
    val highlighted = focused || selected
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(if (playerControlsRow) 50.dp else 58.dp)
            .onFocusChanged { focused = it.isFocused }
            .background(if (highlighted) cardBackground else Color.Transparent, shape)
            .border(if (focused) 2.dp else 1.dp, if (focused) accentBlue else textSecondary.copy(alpha = 0.18f), shape)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(text = iconName, color = textPrimary, fontSize = if (playerControlsRow) 18.sp else 20.sp)
        Spacer(Modifier.width(12.dp))
        Text(
            text = title,
            modifier = Modifier.weight(1f),
            color = textPrimary,
            fontSize = if (playerControlsRow) 15.sp else 16.sp,
            fontWeight = if (highlighted) FontWeight.Bold else FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        if (!trailingValue.isNullOrBlank()) {
            Spacer(Modifier.width(10.dp))
            Text(text = trailingValue, color = textSecondary, fontSize = 13.sp, maxLines = 1)
        }
        if (!trailingLabel.isNullOrBlank()) {
            val chipColor = trailingAccent ?: if (trailingSelected) accentBlue else accentRed
            Spacer(Modifier.width(10.dp))
            Box(
                modifier = Modifier
                    .background(chipColor.copy(alpha = if (trailingSelected) 0.22f else 0.10f), RoundedCornerShape(8.dp))
                    .border(1.dp, chipColor.copy(alpha = 0.7f), RoundedCornerShape(8.dp))
                    .then(if (onTrailingSelected != null) Modifier.clickable(onClick = onTrailingSelected) else Modifier)
                    .padding(horizontal = 10.dp, vertical = 4.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(text = trailingLabel, color = chipColor, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}
