/*
 * Decides whether a world folder exists under a container. It looks directly under the container,
 * then in a dimensions/minecraft folder of the dimension path or of any of its parents up to the
 * container.
 */
package com.britelor.auronearth;

import java.nio.file.Files;
import java.nio.file.Path;

/** Checks whether a saved world exists in a container or along a dimension path inside it. */
final class SavedWorldFiles {
    static boolean inContainer(Path container, Path dimension, String relative) {
        Path root = container.toAbsolutePath().normalize();
        if (present(root.resolve(relative))) return true;
        for (Path current = dimension == null ? null
                : dimension.toAbsolutePath().normalize();
             current != null && current.startsWith(root); current = current.getParent()) {
            if (present(current.resolve("dimensions/minecraft").resolve(relative))) return true;
            // Stops at the container itself, so folders above it are never checked; a null
            // dimension skips the walk entirely.
            if (current.equals(root)) break;
        }
        return false;
    }

    static boolean present(Path unit) {
        return Files.isRegularFile(unit.resolve("level.dat"))
                || Files.isRegularFile(unit.resolve("paper-world.yml"));
    }
}
