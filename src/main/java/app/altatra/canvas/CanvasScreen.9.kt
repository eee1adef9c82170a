package app.altatra.canvas

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.altatra.R
import app.altatra.designsystem.GlassPanel
import app.altatra.designsystem.Ink
import app.altatra.designsystem.UiText

@Composable
private fun EmptyHint(prompt: String?) {
    val t = Ink.tokens
    GlassPanel(shape = CircleShape, contentPadding = PaddingValues(6.dp, 6.dp, 16.dp, 6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Image(
                painter = painterResource(R.drawable.mascot),
                contentDescription = null,
                modifier = Modifier.size(32.dp).clip(CircleShape).background(Color.White),
            )
            Spacer(Modifier.width(10.dp))
            UiText(
                if (prompt != null) "Let's draw: $prompt ✨" else "Blank page, big dreams! ✨",
                color = t.text, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

@Composable
private fun PromptInput(
    onGenerate: (String) -> Unit,
    onClose: () -> Unit,
    canGenerate: Boolean,
    generating: Boolean,
) {
    var text by remember { mutableStateOf("") }
    val t = Ink.tokens
    val focus = remember { FocusRequester() }
    // Focus is requested once, on first composition, so the keyboard opens when the input appears.
    // A failure to take focus is swallowed rather than crashing the screen.
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
    // Whitespace-only input is ignored. On a real prompt the trimmed text is sent and the input
    // closes itself, so a prompt can never be sent twice from one open input.
    val send = {
        val v = text.trim()
        if (v.isNotEmpty()) { onGenerate(v); onClose() }
    }
    val shape = RoundedCornerShape(18.dp)
    // When canGenerate is false the field is disabled, so neither typing nor the Go action can
    // reach send. The weaker shadow and the sign-in placeholder mark this state.
    BasicTextField(
        value = text,
        onValueChange = { text = it },
        singleLine = true,
        enabled = canGenerate,
        cursorBrush = SolidColor(t.accent),
        textStyle = TextStyle(color = t.text, fontSize = 15.sp),
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Go),
        keyboardActions = KeyboardActions(onGo = { send() }),
        modifier = Modifier.fillMaxWidth().focusRequester(focus),
        decorationBox = { inner ->
            Box(
                Modifier.animateContentSize()
                    .shadow(if (canGenerate) 8.dp else 2.dp, shape,
                        spotColor = t.glow.copy(alpha = if (canGenerate) 0.30f else 0.05f),
                        ambientColor = t.glow.copy(alpha = if (canGenerate) 0.30f else 0.05f))
                    .clip(shape)
                    .background(t.glass)
                    .border(Hairline, t.glassBorder, shape)
                    .padding(horizontal = 14.dp, vertical = 12.dp),
                contentAlignment = Alignment.CenterStart,
            ) {
                // The placeholder shows only while the field is truly empty. A single space hides
                // it, even though send would still ignore that text.
                if (text.isEmpty()) {
                    UiText(
                        if (canGenerate) "Describe your art…" else "Describe + sign in to generate",
                        color = t.textDisabled, fontSize = 15.sp,
                    )
                }
                // The inner field is drawn after the placeholder, so typed text and the cursor sit
                // on top of it in the same box.
                inner()
            }
        },
    )
}
