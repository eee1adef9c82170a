/*
 * Checks string translation and the appearance sheet against shared singletons: AppStrings holds
 * the current language, and ActionNames holds a setting stored through the context. Each test
 * loads the strings first, and it puts the language back at the end, along with the action-name
 * switch in the second test, because later tests see the same objects.
 */
package app.altatra.designsystem

import android.content.Context
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import app.altatra.withComponentActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DesignSystemTest {
    private val compose = createComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()

    @get:Rule val rules: RuleChain = withComponentActivity(compose)

    @Test
    fun appStringsTranslateExactKeysTemplatesAndMarkedTexts() {
        AppStrings.load(context)
        // Covers an exact key, a template with a count, a text with a number and a unit, a marked
        // prefix, and two texts with no translation, one of them marked, which are expected back
        // unchanged.
        val cases = listOf("Cancel", "3 selected", "One pixel layer: 2.5 MB", "✨ Skip", "Nothing like this", "★ Nothing")
        val expected = mapOf(
            AppLanguage.English to cases,
            AppLanguage.French to listOf("Annuler", "3 sélectionné(s)", "Un calque de pixels : 2.5 Mo", "✨ Passer", "Nothing like this", "★ Nothing"),
            AppLanguage.Spanish to listOf("Cancelar", "3 seleccionado(s)", "Una capa de píxeles: 2.5 MB", "✨ Omitir", "Nothing like this", "★ Nothing"),
        )
        for ((language, texts) in expected) {
            AppStrings.setLanguage(language)
            // The language is set before mapping, so each tr() call reads the language that is
            // current at that moment.
            assertEquals(texts, cases.map { it.tr() })
        }
        AppStrings.setLanguage(AppLanguage.English)
    }

    @Test
    fun appearanceSettingsSwitchThemeAndLanguageAndPersistActionNames() {
        AppStrings.load(context)
        compose.setContent {
            var theme by remember { mutableStateOf(InkTheme.Studio) }
            var language by remember { mutableStateOf(AppLanguage.English) }
            // Called during composition, so when the sheet changes the remembered language, the
            // recomposition switches strings before the new labels are read.
            AppStrings.setLanguage(language)
            // Appearance carries the current theme and language plus setters that write the
            // remembered state, so clicks in the sheet recompose everything inside.
            CompositionLocalProvider(LocalAppearance provides Appearance(theme, language, { theme = it }, { language = it })) {
                AltatraTheme(theme) { AppearanceButton() }
            }
        }
        compose.onNodeWithContentDescription("Appearance & language").performClick()
        compose.onNodeWithContentDescription("Français").performClick()
        compose.onNodeWithText("Réglages").assertExists()
        compose.onNodeWithContentDescription("Français").assertIsSelected()
        compose.onNodeWithContentDescription("Minuit").performScrollTo().performClick()
        compose.onNodeWithContentDescription("Minuit").assertIsSelected()

        // The first toggle is expected to be the action-name switch; turning it off clears
        // ActionNames.enabled, and reloading from context shows the off value was stored.
        compose.onAllNodes(isToggleable()).onFirst().performScrollTo().performClick()
        compose.onAllNodes(isToggleable()).onFirst().assertIsOff()
        assertFalse(ActionNames.enabled)
        ActionNames.load(context)
        assertFalse(ActionNames.enabled)
        compose.onAllNodesWithText("Terminé").onFirst().performClick()
        compose.onNodeWithText("Réglages").assertDoesNotExist()
        AppStrings.setLanguage(AppLanguage.English)
        // Restores the stored setting, since it outlives this test.
        ActionNames.setEnabled(context, true)
    }
}
