/*
 * CardAlphabet.init(20, 30) builds Letters, a map from glyph to Letter, which places NumCards
 * cards by x, y and rotation. The test checks that each glyph's three arrays hold one entry per
 * card and that every position lies inside the lettersWidth by lettersHeight cell.
 */
package com.quabetra.freecell.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Map;

public class CardAlphabetTest {

    @Test
    public void everyGlyphHasAPlaceInItsCellForEachOfItsCards() {
        CardAlphabet.init(20, 30);

        assertEquals(39, CardAlphabet.Letters.size());
        for (Map.Entry<String, Letter> glyph : CardAlphabet.Letters.entrySet()) {
            Letter letter = glyph.getValue();
            // The glyph's key is the failure message, naming the glyph that breaks the check.
            assertEquals(glyph.getKey(), letter.NumCards, letter.CardPosX.length);
            assertEquals(glyph.getKey(), letter.NumCards, letter.CardPosY.length);
            assertEquals(glyph.getKey(), letter.NumCards, letter.CardRotations.length);
            for (int i = 0; i < letter.NumCards; i++) {
                assertTrue(glyph.getKey(), letter.cardPositionXForIndex(i) >= 0 && letter.cardPositionXForIndex(i) <= CardAlphabet.lettersWidth);
                assertTrue(glyph.getKey(), letter.cardPositionYForIndex(i) >= 0 && letter.cardPositionYForIndex(i) <= CardAlphabet.lettersHeight);
            }
        }
        // The I is one upright stroke; the cards of the T's bar lie across it.
        assertEquals(0, CardAlphabet.Letters.get("I").cardPositionRotationForIndex(2), 1e-6);
        // Rotations are in radians; PI / 2 is a quarter turn, and abs accepts either direction.
        assertEquals(Math.PI / 2, Math.abs(CardAlphabet.Letters.get("T").cardPositionRotationForIndex(1)), 1e-6);
    }
}
