package com.britelor.auronearth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigUpdateTest {
    @TempDir Path temp;

    private static String resource(String name) throws Exception {
        try (InputStream in = ConfigUpdateTest.class.getResourceAsStream("/" + name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    void reloadAddsMissingSettingsAppliesReloadableOnesAndKeepsRestartOnlyOnesForLater() throws Exception {
        String bundled = resource("config.yml");
        YamlConfiguration definitions = new YamlConfiguration(), source = new YamlConfiguration();
        definitions.loadFromString(resource("advanced-defaults.yml"));
        source.loadFromString(bundled);
        for (String key : SimpleSettings.leaves(source)) definitions.set(key, source.get(key));
        YamlConfiguration active = new YamlConfiguration();
        active.loadFromString(bundled);
        active.setDefaults(definitions);
        Path file = temp.resolve("config.yml");
        // Two settings missing, structures off and the old elevation/height spellings (reloadable),
        // another world name (restart only).
        String edited = bundled.replace("  auto-import: true\n", "").replace("  prepare-spawn: false\n", "")
                .replace("in new worlds.\n    enabled: true", "in new worlds.\n    enabled: false")
                .replace("resolution: auto", "resolution: legacy").replace("style: current\n  elevation", "style: mcstyle\n  elevation")
                .replace("world-name: earth", "world-name: mars");
        Files.writeString(file, edited);
        ConfigUpdate.Result result = ConfigUpdate.reload(file, active, new StringReader(bundled));
        assertEquals(new ConfigUpdate.Result(2, List.of("world-name"), true), result);
        assertFalse(active.getBoolean("terrain.structures.enabled", true));
        assertEquals("standard", active.getString("terrain.elevation.resolution"));
        assertEquals("earthmofte", active.getString("terrain.heights.style"));
        assertEquals("earth", active.getString("world-name"));
        assertEquals(edited, Files.readString(temp.resolve("config.yml.bak")));
        YamlConfiguration saved = new YamlConfiguration();
        saved.loadFromString(Files.readString(file));
        assertEquals("mars", saved.getString("world-name"));
        assertEquals("mcstyle", saved.getString("terrain.heights.style"));
        assertTrue(saved.getBoolean("multiverse.auto-import", false) && saved.isSet("world-loading.prepare-spawn"));
        // Unchanged file: nothing written, the restart-only change still waits.
        assertEquals(new ConfigUpdate.Result(0, List.of("world-name"), false),
                ConfigUpdate.reload(file, active, new StringReader(bundled)));
        // An invalid value is refused before anything changes.
        String invalid = Files.readString(file).replace("style: mcstyle", "style: tall"), activeText = active.saveToString();
        Files.writeString(file, invalid);
        assertTrue(assertThrows(IllegalArgumentException.class, () -> ConfigUpdate.reload(file, active,
                new StringReader(bundled))).getMessage().contains("terrain.heights.style"));
        assertEquals(activeText, active.saveToString());
        assertEquals(invalid, Files.readString(file));
        assertEquals(edited, Files.readString(temp.resolve("config.yml.bak")));
    }

    @Test
    void equivalentSignaturesDifferOnlyInSettingsMapOrder() {
        String saved = "Projection[metresPerBlock=500.0]|63|{caves=true, ores=true, sea-level=63}|"
                + "Options[enabled=true]|ab12|universal-earth-v2|";
        assertTrue(ConfigUpdate.equivalentWorldSignature(saved, saved));
        assertTrue(ConfigUpdate.equivalentWorldSignature(saved, saved.replace(
                "{caves=true, ores=true, sea-level=63}", "{sea-level=63, caves=true, ores=true}")));
        for (String rebuilt : List.of(saved.replace("caves=true", "caves=false"),
                saved.replace(", ores=true", ""), saved.replace("ab12", "ab13"),
                saved.replace("universal-earth-v2|", ""), saved.replace("500.0", "1000.0")))
            assertFalse(ConfigUpdate.equivalentWorldSignature(saved, rebuilt), rebuilt);
    }
}
