/*
 * Defines the live effect brushes as sixteen hand-written v1 specs and a v2 copy of each. The v1
 * specs split evenly between FunnyLive and SchoolLive, and each has size 40, an effect key and a
 * stock marker family. The v2 copies are derived rather than written out, so editing a v1 entry
 * also changes its copy. No family is built here, because each spec creates its marker family only
 * on first use through its own lazy factory.
 */
package app.altatra.brushes

import androidx.ink.brush.StockBrushes

/**
 * The lists are created once, when the object is first accessed, and only specs is visible
 * outside. Copying keeps the name, blurb, category, size, colour and alpha scale, and rewrites two
 * keys: "fx_pack_googly_v1" becomes "fx_pack_googly_v2", and effect "pack_googly" becomes
 * "pack_googly_v2". Each copy passes its own factory, so its family and stabilizer cache are
 * separate from the v1 spec's.
 */
object LivePacks {

    /**
     * This must stay declared above specs, because object properties initialise in source order
     * and specs maps over this list. Each entry sets only effect, live and familyFactory by name,
     * so fixedColor stays null and alphaScale stays 1, leaving colour and opacity to the caller.
     * In specs all sixteen v1 entries come first, then the copies in the same order, so entry i
     * has its copy at i + 16.
     */
    private val legacy: List<BrushSpec> = listOf(

        BrushSpec(
            "fx_pack_googly_v1", "Googly Parade",
            "Curious eyes follow a bouncing trail",
            BrushCategory.FunnyLive, 40f,
            effect = "pack_googly", live = true,
            familyFactory = { StockBrushes.marker() },
        ),
        BrushSpec(
            "fx_pack_jelly_v1", "Jelly Bounce",
            "Squishy jelly creatures wobble and stretch",
            BrushCategory.FunnyLive, 40f,
            effect = "pack_jelly", live = true,
            familyFactory = { StockBrushes.marker() },
        ),
        BrushSpec(
            "fx_pack_ghost_v1", "Boo Crew",
            "Little ghosts float and wave",
            BrushCategory.FunnyLive, 40f,
            effect = "pack_ghost", live = true,
            familyFactory = { StockBrushes.marker() },
        ),
        BrushSpec(
            "fx_pack_worm_v1", "Wiggle Worms",
            "Cheeky worms wiggle with tiny eyes",
            BrushCategory.FunnyLive, 40f,
            effect = "pack_worm", live = true,
            familyFactory = { StockBrushes.marker() },
        ),
        BrushSpec(
            "fx_pack_ufo_v1", "Tiny UFOs",
            "Flying saucers hover with glowing beams",
            BrushCategory.FunnyLive, 40f,
            effect = "pack_ufo", live = true,
            familyFactory = { StockBrushes.marker() },
        ),
        BrushSpec(
            "fx_pack_popcorn_v1", "Popcorn Party",
            "Golden popcorn hops along your line",
            BrushCategory.FunnyLive, 40f,
            effect = "pack_popcorn", live = true,
            familyFactory = { StockBrushes.marker() },
        ),
        BrushSpec(
            "fx_pack_balloon_v1", "Balloon Carnival",
            "Glossy balloons sway on curling strings",
            BrushCategory.FunnyLive, 40f,
            effect = "pack_balloon", live = true,
            familyFactory = { StockBrushes.marker() },
        ),
        BrushSpec(
            "fx_pack_smile_v1", "Giggle Faces",
            "Colourful faces blink and grin",
            BrushCategory.FunnyLive, 40f,
            effect = "pack_smile", live = true,
            familyFactory = { StockBrushes.marker() },
        ),

        BrushSpec(
            "fx_pack_abc_v1", "Alphabet Dance",
            "Letters bounce in an ABC parade",
            BrushCategory.SchoolLive, 40f,
            effect = "pack_abc", live = true,
            familyFactory = { StockBrushes.marker() },
        ),
        BrushSpec(
            "fx_pack_digits_v1", "Number Hop",
            "Counting digits hop along your stroke",
            BrushCategory.SchoolLive, 40f,
            effect = "pack_digits", live = true,
            familyFactory = { StockBrushes.marker() },
        ),
        BrushSpec(
            "fx_pack_math_v1", "Math Magic",
            "Plus minus and equals dance together",
            BrushCategory.SchoolLive, 40f,
            effect = "pack_math", live = true,
            familyFactory = { StockBrushes.marker() },
        ),
        BrushSpec(
            "fx_pack_atom_v1", "Atom Orbit",
            "Electrons orbit colourful little nuclei",
            BrushCategory.SchoolLive, 40f,
            effect = "pack_atom", live = true,
            familyFactory = { StockBrushes.marker() },
        ),
        BrushSpec(
            "fx_pack_geometry_v1", "Geometry Spin",
            "Triangles squares and circles turn together",
            BrushCategory.SchoolLive, 40f,
            effect = "pack_geometry", live = true,
            familyFactory = { StockBrushes.marker() },
        ),
        BrushSpec(
            "fx_pack_ruler_v1", "Rainbow Rulers",
            "Mini rulers rock with crisp measurement ticks",
            BrushCategory.SchoolLive, 40f,
            effect = "pack_ruler", live = true,
            familyFactory = { StockBrushes.marker() },
        ),
        BrushSpec(
            "fx_pack_notebook_v1", "Notebook Buddies",
            "Tiny notebooks flutter their ruled pages",
            BrushCategory.SchoolLive, 40f,
            effect = "pack_notebook", live = true,
            familyFactory = { StockBrushes.marker() },
        ),
        BrushSpec(
            "fx_pack_plane_v1", "Paper Plane Fleet",
            "Folded paper planes glide and bank",
            BrushCategory.SchoolLive, 40f,
            effect = "pack_plane", live = true,
            familyFactory = { StockBrushes.marker() },
        ),
    )

    // Every legacy pack plus a _v2 copy with its own id, effect and family instance.
    val specs: List<BrushSpec> = legacy + legacy.map { spec ->
        BrushSpec(
            spec.id.removeSuffix("_v1") + "_v2",
            spec.name,
            spec.blurb,
            spec.category,
            spec.defaultSize,
            spec.fixedColor,
            spec.alphaScale,
            spec.effect + "_v2",
            true,
            familyFactory = { StockBrushes.marker() },
        )
    }
}
