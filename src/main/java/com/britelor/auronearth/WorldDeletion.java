/*
 * Resolves world folders for deletion and deletes them only if they stay inside a given container.
 * `checked` normalizes a target, rebases it onto the container's real path, and rejects the
 * container itself, paths outside it and symbolic links on the way up. `erase` runs `checked`,
 * then walks the tree, deleting files before their directories. `targets` builds the list of up to
 * three folders for one world name, each passed through `checked`.
 */
package com.britelor.auronearth;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.LinkedHashSet;
import java.util.List;

final class WorldDeletion {
    static Path checked(Path root, Path target) throws IOException {
        Path containerReal = root.toRealPath();
        Path normalized = target.toAbsolutePath().normalize();
        // The container may be reached through a link: rebase the target on its real path.
        for (Path up = normalized; up != null; up = up.getParent()) {
            if (Files.exists(up) && up.toRealPath().equals(containerReal)) {
                normalized = containerReal.resolve(up.relativize(normalized));
                break;
            }
        }
        if (normalized.equals(containerReal) || !normalized.startsWith(containerReal)) {
            throw new IOException("World path is outside the world container");
        }
        Path current = normalized;
        // Stops at the container, so links above it are allowed. Each ancestor below it must be a
        // real directory that resolves inside the container.
        while (current != null && !current.equals(containerReal)) {
            if (Files.isSymbolicLink(current)) {
                throw new IOException("Linked world paths cannot be deleted");
            }
            if (Files.exists(current, LinkOption.NOFOLLOW_LINKS)
                    && !current.toRealPath().startsWith(containerReal)) {
                throw new IOException("World path leaves the world container");
            }
            current = current.getParent();
        }
        return normalized;
    }

    static void erase(Path root, Path target) throws IOException {
        Path normalized = checked(root, target);
        if (!Files.exists(normalized, LinkOption.NOFOLLOW_LINKS)) return;
        Files.walkFileTree(normalized, new SimpleFileVisitor<>() {
            @Override
            public FileVisitResult preVisitDirectory(Path directory,
                    BasicFileAttributes attributes) throws IOException {
                // Compared against the checked target, so a directory that resolves elsewhere
                // stops the walk before anything inside it is removed.
                if (!directory.toRealPath().startsWith(normalized)) {
                    throw new IOException("Linked directory inside world; deletion stopped");
                }
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attributes)
                    throws IOException {
                // The walk does not follow links, so a link reached here is deleted itself and not
                // what it points to.
                Files.delete(file);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path directory, IOException error)
                    throws IOException {
                // A failure while visiting the directory's contents is rethrown, so a partly
                // emptied directory is not deleted.
                if (error != null) throw error;
                Files.delete(directory);
                return FileVisitResult.CONTINUE;
            }
        });
    }

    static List<Path> targets(Path container, String worldName, Path committed,
            Path serverRoot) throws IOException {
        // The name pattern keeps separators and dots out of every path built from it below.
        if (!worldName.matches("[A-Za-z0-9_-]{1,40}")) {
            throw new IOException("Invalid world name");
        }
        // Keeps insertion order and drops duplicates, so a committed folder equal to the default
        // path appears only once.
        LinkedHashSet<Path> result = new LinkedHashSet<>();
        result.add(checked(container, container.resolve(worldName)));
        if (committed != null) {
            if (!committed.getFileName().toString().equals(worldName)) {
                throw new IOException("Unexpected world storage path");
            }
            result.add(checked(container, committed));
        }
        if (serverRoot != null) {
            // This path must also lie inside the container; otherwise `checked` throws and no list
            // is returned.
            result.add(checked(container, serverRoot.resolve("dimensions/minecraft")
                    .resolve(worldName)));
        }
        return List.copyOf(result);
    }
}
