package com.miberix.miberix

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.nativeKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// ─────────────────────────── TV Screen ───────────────────────────

@Composable
private fun M3uTvTextField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    imeAction: ImeAction,
    modifier: Modifier = Modifier,
    focusRequester: FocusRequester,
    onNextFocus: () -> Unit = {},
    onMoveUp: () -> Unit = {},
    onMoveDown: () -> Unit = {},
    onMoveLeft: () -> Unit = {},
    onMoveRight: () -> Unit = {}
) {
    // isFocused only drives the outer Box's scale, shadow, gradient and border.
    var isFocused by remember { mutableStateOf(false) }
    var isEditing by remember { mutableStateOf(false) }
    val keyboard = LocalSoftwareKeyboardController.current

    // Back only leaves editing mode while a field is being edited. When disabled, Back falls
    // through to outer handlers, so the screen can still be left.
    BackHandler(enabled = isEditing) {
        keyboard?.hide()
        isEditing = false
    }
    LaunchedEffect(isEditing) {
        if (isEditing) {
            // Waiting one frame lets the recomposition with readOnly turned off apply before the
            // keyboard is asked to show.
            withFrameNanos {}
            keyboard?.show()
        }
    }

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(60.dp)
            .scale(if (isFocused) 1.012f else 1f)
            .shadow(
                elevation = if (isFocused) 12.dp else 2.dp,
                shape = RoundedCornerShape(13.dp),
                clip = false
            )
            .background(
                brush = if (isFocused)
                    Brush.horizontalGradient(listOf(Color(0xFF32164E), Color(0xFF1A132B)))
                else
                    Brush.verticalGradient(listOf(Color(0xFF1B172A), Color(0xFF11101C))),
                shape = RoundedCornerShape(13.dp)
            )
            .border(
                width = if (isFocused) 2.dp else 1.dp,
                color = if (isFocused) Color(0xFFB066FF) else Color(0xFF51465F),
                shape = RoundedCornerShape(13.dp)
            ),
        contentAlignment = Alignment.CenterStart
    ) {
        // The caller's modifier goes on the inner text field, not on the outer Box. Its own border
        // and container colors are transparent, so the Box draws all focus styling.
        OutlinedTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = modifier
                .fillMaxSize()
                .focusRequester(focusRequester)
                .onFocusChanged {
                    isFocused = it.isFocused
                    // Losing focus always ends editing, so coming back to the field starts in
                    // navigation mode.
                    if (!it.isFocused) isEditing = false
                }
                .onPreviewKeyEvent(
                    // D-pad keys move between fields until the field is put into editing mode
                    remember<(KeyEvent) -> Boolean>(onMoveUp, onMoveDown, onMoveLeft, onMoveRight) {
                    {
                        // While editing, every key reaches the text field, so the D-pad moves the
                        // cursor. Back or an IME action is the way out.
                        if (isEditing) {
                            false
                        } else if (it.type == KeyEventType.KeyDown) {
                            // Only KeyDown is handled. KeyUp and other events return false and
                            // pass through.
                            when (it.nativeKeyEvent.keyCode) {
                                android.view.KeyEvent.KEYCODE_DPAD_UP    -> { onMoveUp(); true }
                                android.view.KeyEvent.KEYCODE_DPAD_DOWN  -> { onMoveDown(); true }
                                android.view.KeyEvent.KEYCODE_DPAD_LEFT  -> { onMoveLeft(); true }
                                android.view.KeyEvent.KEYCODE_DPAD_RIGHT -> { onMoveRight(); true }
                                // Center and Enter are consumed here to switch into editing, so
                                // the read-only field never receives them.
                                android.view.KeyEvent.KEYCODE_DPAD_CENTER,
                                android.view.KeyEvent.KEYCODE_ENTER     -> { isEditing = true; true }
                                else -> false
                            }
                        } else false
                    }
                }
                ),
            readOnly = !isEditing,
            isError = false,
            visualTransformation = VisualTransformation.None,
            keyboardOptions = KeyboardOptions(imeAction = imeAction),
            keyboardActions = KeyboardActions(
                onAny = remember<KeyboardActionScope.() -> Unit>(keyboard, onNextFocus) {
                    { isEditing = false; keyboard?.hide(); onNextFocus() }
                }
            ),
            singleLine = false,
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor        = Color.White,
                focusedBorderColor      = Color.Transparent,
                unfocusedBorderColor    = Color.Transparent,
                focusedContainerColor   = Color.Transparent,
                unfocusedContainerColor = Color.Transparent
            )
        )

        // The placeholder is drawn over the field inside the Box. It hides as soon as editing
        // starts, even if the value is still empty.
        if (value.isEmpty() && !isEditing) {
            Text(
                text = placeholder,
                modifier = Modifier.padding(horizontal = 18.dp),
                color = Color.White.copy(alpha = 0.30f),
                fontSize = 16.sp,
                maxLines = 1
            )
        }
    }
}
