package app.altatra.brushes

import org.junit.Assert.assertEquals
import org.junit.Test

class BrushCatalogTest {
    @Test
    fun idsAreUniqueAndTheCatalogueSetsOpacityColourAndFallback() {
        val ids = BrushCatalog.all.map { it.id }
        assertEquals(ids.size, ids.toSet().size)
        // The catalogue's opacity scales the alpha, its colour replaces the one asked for.
        assertEquals(102, BrushCatalog.get("highlighter").brush(0xFF336699.toInt(), 10f).colorIntArgb ushr 24)
        assertEquals(0xFFFF3B6B.toInt(), BrushCatalog.get("rainbow").brush(0xFF336699.toInt(), 10f).colorIntArgb)
        // An unknown id falls back to ink.
        assertEquals("ink", BrushCatalog.get("removed-brush").id)
    }
}
