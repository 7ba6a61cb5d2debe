/*
 * Checks ConfigUpdate.equivalentWorldSignature on pipe-separated world signatures. Two signatures
 * match when the only difference is the order of entries inside the braced settings map. Any
 * changed value, dropped entry, changed token, missing trailing part or changed scale makes them
 * differ.
 */
package com.britelor.auronearth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class ConfigUpdateTest {
    @Test
    void equivalentSignaturesDifferOnlyInSettingsMapOrder() {
        String saved = "Projection[metresPerBlock=500.0]|63|{caves=true, ores=true, sea-level=63}|"
                + "Options[enabled=true]|ab12|universal-earth-v2|";
        assertTrue(ConfigUpdate.equivalentWorldSignature(saved, saved));
        assertTrue(ConfigUpdate.equivalentWorldSignature(saved, saved.replace(
                "{caves=true, ores=true, sea-level=63}", "{sea-level=63, caves=true, ores=true}")));
        // Each variant changes exactly one thing, so a failure message (the rebuilt string) points
        // to the part that was not detected.
        for (String rebuilt : List.of(saved.replace("caves=true", "caves=false"),
                saved.replace(", ores=true", ""), saved.replace("ab12", "ab13"),
                saved.replace("universal-earth-v2|", ""), saved.replace("500.0", "1000.0")))
            assertFalse(ConfigUpdate.equivalentWorldSignature(saved, rebuilt), rebuilt);
    }
}
