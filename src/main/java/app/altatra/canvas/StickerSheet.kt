/*
 * Shows a bottom sheet where the user picks an emoji from one of several named packs and places it
 * on the canvas. A row of chips chooses a pack index, which is kept in saveable state. The grid
 * below re-splits the chosen pack's string into single emojis whenever that index changes. Tapping
 * a grid cell calls vm.addSticker and then onDismiss, in that order.
 */
package app.altatra.canvas

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.altatra.designsystem.Ink
import app.altatra.designsystem.PolishedSheet
import app.altatra.designsystem.UiText
import app.altatra.designsystem.pressable

/**
 * Sticker picker. Each tapped emoji is added to the canvas as a sticker
 * and the sheet is dismissed.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StickerSheet(vm: CanvasViewModel, onDismiss: () -> Unit) {
    val t = Ink.tokens
    // Index of the selected pack, starting at 0. rememberSaveable keeps it across configuration
    // changes. Only chip taps set it, and each chip passes its own index from
    // StickerPacks.indices, so it stays in range.
    var pack by rememberSaveable { mutableIntStateOf(0) }
    PolishedSheet(onDismiss = onDismiss, containerColor = t.panelStrong) {
        Column(Modifier.padding(horizontal = 18.dp).padding(bottom = 24.dp)) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                UiText("Stickers", Modifier.weight(1f), color = t.text, fontSize = 22.sp,
                    fontWeight = FontWeight.Black)
            }
            UiText("Tap to add. Then drag, pinch and turn it.", color = t.textDim, fontSize = 13.sp)
            Spacer(Modifier.height(12.dp))

            LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // The range of indices is turned into a list so the List overload of items
                // applies. Each chip's position i is the value it writes into pack.
                items(StickerPacks.indices.toList()) { i ->
                    val sel = i == pack
                    UiText(StickerPacks[i].first,
                        Modifier.clip(CircleShape)
                            .background(if (sel) t.accent else t.accentSoft)
                            .pressable(scaleDown = 0.9f) { pack = i }
                            .padding(horizontal = 14.dp, vertical = 7.dp),
                        color = if (sel) t.onAccent else t.text, fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold)
                }
            }

            Spacer(Modifier.height(12.dp))
            // Adaptive(64.dp) fits as many columns of at least 64dp as the width allows, so wider
            // screens get more columns. heightIn caps the grid at 320dp, and taller content
            // scrolls inside it.
            LazyVerticalGrid(
                columns = GridCells.Adaptive(64.dp),
                modifier = Modifier.heightIn(max = 320.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Each pack is one space-separated string, so split(' ') yields one cell per
                // emoji, 16 per pack here. Emojis made of several code points, such as "‼️", stay
                // whole because only spaces divide them.
                items(StickerPacks[pack].second.split(' ')) { sticker ->
                    Box(Modifier.aspectRatio(1f).pressable(scaleDown = 0.85f) {
                        // The sticker reaches the view model before the sheet is dismissed.
                        vm.addSticker(sticker); onDismiss()
                    }, contentAlignment = Alignment.Center) {
                        UiText(sticker, fontSize = 34.sp)
                    }
                }
            }
        }
    }
}

/**
 * Each pair is a pack label, shown on its chip, and an emoji string, split for the grid. List
 * order sets the chip order, and index 0 is the pack shown first.
 */
private val StickerPacks = listOf(
    "Reactions" to "😂 😭 🥺 😍 🤩 😎 🤯 😱 🥳 😤 🙄 😴 🤔 😇 👀 💀",
    "Comic FX" to "💥 💢 💫 💨 💦 💤 ❗ ❓ ‼️ ⁉️ 💬 💭 🗯️ ✔️ ❌ ➡️",
    "Sparkle" to "✨ ⭐ 🌟 💖 💕 💗 💜 🩵 🔥 🌈 ☁️ 🌙 ☀️ ⚡ ❄️ 🫧",
    "Cute" to "🐱 🐶 🐰 🐻 🐼 🦊 🐸 🦄 🐧 🦋 🌸 🌷 🍓 🍰 🧋 🎀",
    "Stuff" to "🎧 🎮 📱 🎨 ✏️ 📚 🎸 🛹 👑 💎 🎁 🎈 🍕 🍩 🚀 🏆",
)
