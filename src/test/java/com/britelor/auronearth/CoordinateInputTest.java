/*
 * Checks CoordinateInput.parse, which reads a latitude and longitude from the arguments starting
 * at the given index. Index 1 is used here, after the "tp" word. A pair may be joined by a comma,
 * split by spaces, or split by a separate "," token. A value out of range still parses. Anything
 * that is not exactly two plain decimals throws IllegalArgumentException.
 */
package com.britelor.auronearth;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class CoordinateInputTest {
    @Test
    void acceptsCommaOrSpaceSeparatedPairsAndRefusesEverythingElse() {
        assertArrayEquals(new double[] {48.85, 2.35}, CoordinateInput.parse(new String[] {"tp", "48.85,", "2.35"}, 1));
        assertArrayEquals(new double[] {48.85, 2.35}, CoordinateInput.parse(new String[] {"tp", "48.85", "2.35"}, 1));
        assertArrayEquals(new double[] {48.85, 2.35}, CoordinateInput.parse(new String[] {"tp", "48.85,2.35"}, 1));
        assertArrayEquals(new double[] {-33.9, -70.5}, CoordinateInput.parse(new String[] {"tp", "-33.9", ",", "-70.5"}, 1));
        // Out of range is still a pair of numbers: the caller refuses it by coverage.
        assertArrayEquals(new double[] {95, 0}, CoordinateInput.parse(new String[] {"tp", "95", "0"}, 1));
        // Refused in turn: no numbers, a word, one number, three numbers, a word after a comma,
        // decimal commas, a doubled comma, and exponent notation.
        for (String[] refused : new String[][] {{"tp"}, {"tp", "north"}, {"tp", "48.85"}, {"tp", "1", "2", "3"},
                {"tp", "48.85,", "east"}, {"tp", "48,85", "2,35"}, {"tp", "48.85,,2.35"}, {"tp", "1e3", "2"}}) {
            assertThrows(IllegalArgumentException.class, () -> CoordinateInput.parse(refused, 1), String.join(" ", refused));
        }
    }
}
