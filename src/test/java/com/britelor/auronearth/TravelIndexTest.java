/*
 * Checks the chunk index. observe merges flags with OR, counts visits, keeps the latest visit time
 * and bumps the revision only when something changes; at the size limit it sets overflow instead
 * of adding. explicit toggles its own bit only on an indexed chunk. save and load round-trip
 * through a temp file and reject foreign bytes. hold picks the first reason that keeps a chunk, in
 * a fixed order.
 */
package com.britelor.auronearth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TravelIndexTest {
    private static final UUID WORLD = UUID.randomUUID();
    private static final TravelIndex.Key A = new TravelIndex.Key(WORLD, 3, -4), B = new TravelIndex.Key(WORLD, 5, 6);

    @Test
    void observeMergesFlagsCountsVisitsAndStopsAtTheLimit() {
        // The limit is one entry.
        TravelIndex index = new TravelIndex(1);
        index.observe(A, 100, true, false, 0);
        // The revision moves only when observe adds or changes something.
        long revision = index.revision.get();
        index.observe(A, 200, false, false, 0);  // nothing new
        assertEquals(revision, index.revision.get());
        index.observe(A, 300, false, true, 1);
        index.observe(A, 400, false, true, 8);
        TravelIndex.Entry entry = index.entries.get(A);
        // Flags merge by OR: 0 | 1 | 8 = 9.
        assertEquals(9, entry.flags());
        // Only the two calls with the fourth argument true count as visits; created stays true
        // from the first call.
        assertEquals(2, entry.visits());
        assertEquals(400, entry.lastVisit());
        assertTrue(entry.created());
        assertFalse(index.overflow);
        index.observe(B, 500, true, true, 0);
        // B would be a second entry over the limit of one, so it is dropped and overflow is set.
        assertTrue(index.overflow);
        assertEquals(1, index.entries.size());
    }

    @Test
    void explicitChangesOnlyItsOwnBitOfAnIndexedChunk() {
        TravelIndex index = new TravelIndex(8);
        // An unindexed chunk cannot be made explicit.
        assertFalse(index.explicit(A, true));
        index.observe(A, 100, true, true, 1 | 4);
        assertTrue(index.explicit(A, true));
        assertEquals("explicit", TravelIndex.hold(index.entries.get(A), 0, false));
        assertTrue(index.explicit(A, false));
        // Clearing explicit leaves the observed flags 1 | 4 as they were.
        assertEquals(1 | 4, index.entries.get(A).flags());
    }

    @Test
    void savesAndLoadsTheIndexAtomicallyAndRefusesForeignFiles(@TempDir Path folder) throws IOException {
        Path file = folder.resolve("travel-cleanup").resolve("index.bin");
        TravelIndex empty = new TravelIndex(8);
        empty.load(file);
        assertTrue(empty.entries.isEmpty());
        TravelIndex index = new TravelIndex(8);
        index.observe(A, 100, true, true, 0x10);
        index.observe(B, 200, false, false, 0);
        index.explicit(B, true);
        index.save(file);
        // Saving leaves no temp file behind.
        assertFalse(Files.exists(file.resolveSibling("index.bin.tmp")));
        TravelIndex loaded = new TravelIndex(8);
        loaded.load(file);
        assertEquals(index.entries, loaded.entries);
        assertFalse(loaded.overflow);
        // Loading into a one-entry index keeps one entry and flags overflow.
        TravelIndex smaller = new TravelIndex(1);
        smaller.load(file);
        assertEquals(1, smaller.entries.size());
        assertTrue(smaller.overflow);
        // Eight bytes that are not the index format make load throw.
        Files.write(file, new byte[] {1, 2, 3, 4, 5, 6, 7, 8});
        assertThrows(IOException.class, () -> new TravelIndex(8).load(file));
    }

    @Test
    void holdNamesTheFirstReasonOrTheReviewLabel() {
        long cutoff = 1_000;
        // With the last argument true, near-player is named before any flag.
        assertEquals("near-player", TravelIndex.hold(new TravelIndex.Entry(A, 1, true, 1, 0), cutoff, true));
        String[] reasons = {"modified", "entity", "claim", "spawn", "foreign-data"};
        // Each single flag bit maps to its reason, in the order hold checks them.
        int[] bits = {1, 8, TravelIndex.CLAIM, 4, 0x10};
        for (int i = 0; i < bits.length; i++) {
            assertEquals(reasons[i], TravelIndex.hold(new TravelIndex.Entry(A, bits[i], true, 1, 0), cutoff, false));
        }
        // 0x3d includes bit 1, so modified wins over the other set bits.
        assertEquals("modified", TravelIndex.hold(new TravelIndex.Entry(A, 0x3d, true, 1, 0), cutoff, false));
        assertEquals("not-created-while-tracked", TravelIndex.hold(new TravelIndex.Entry(A, 0, false, 1, 0), cutoff, false));
        // A last visit at the cutoff still counts as recent; one tick earlier makes the chunk a
        // review candidate.
        assertEquals("recent-visit", TravelIndex.hold(new TravelIndex.Entry(A, 0, true, 1, cutoff), cutoff, false));
        assertEquals("review-candidate", TravelIndex.hold(new TravelIndex.Entry(A, 0, true, 1, cutoff - 1), cutoff, false));
    }
}
