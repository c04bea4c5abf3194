/*
 * Checks how PlateFormat normalises reads, enforces region tails and formats plates for display.
 */
package ru.evnefen.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class PlateFormatTest {
    @Test fun cleanFixesAtMostOneLookAlikeAndOnlyInRussianFormats() {
        // Lower case, spaces and hyphens are normalised to Latin capitals. One O read in place of
        // a zero is corrected, but two look-alikes reject the read. With the second argument true,
        // a letters-digits-letters form is accepted.
        assertEquals("A123BC77", PlateFormat.clean("а123вс 77"))
        assertEquals("A120BC77", PlateFormat.clean("A12OBC77"))
        assertNull(PlateFormat.clean("AI2OBC77"))
        assertEquals("07123ABC", PlateFormat.clean("07123ABC"))
        assertNull(PlateFormat.clean("O7123ABC"))
        assertEquals("AB12CD", PlateFormat.clean("ab-12 cd", true))
        assertNull(PlateFormat.clean("ABCDEF", true))
    }

    @Test fun regionTails() {
        assertNull(PlateFormat.clean("A123BC00"))
        assertEquals("A123BC777", PlateFormat.clean("A123BC777"))
        assertNull(PlateFormat.clean("A123BC377"))
        assertNull(PlateFormat.clean("12123ABC"))
        assertEquals("1234AD", PlateFormat.clean("1234AD"))
        assertNull(PlateFormat.clean("1234AB"))
    }

    @Test fun display() {
        // pretty returns Cyrillic letters grouped with spaces. toCyrillic leaves a string in no
        // known format unchanged.
        assertEquals("А 123 ВС 77", PlateFormat.pretty("A123BC77"))
        assertEquals("АВ 1234 77", PlateFormat.pretty("AB123477"))
        assertEquals("123CD477", PlateFormat.toCyrillic("123CD477"))
        assertEquals("07 123 ABC", PlateFormat.pretty("07123ABC"))
        assertEquals("РФ, прицеп", PlateFormat.title("AB123477"))
        assertEquals("Европа", PlateFormat.title("AB12CD"))
        assertNull(PlateFormat.title("ABC"))
    }
}
