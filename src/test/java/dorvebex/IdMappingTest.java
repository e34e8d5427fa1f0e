/*
 * Checks the two id mappings against expected numbers: profile names take the lowest free cloud id
 * and keep it through later calls and a save/load round trip, and component names take ids from
 * their profile's block.
 */
package dorvebex;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class IdMappingTest {

    @Test
    void profilesTakeTheLowestFreeIdAndTheMappingSurvivesSaveAndLoad() throws ConversionException {
        final ProfileIdMapping mapping = new ProfileIdMapping();
        assertTrue(mapping.ensureCompleteMapping(List.of("A", "B", "C")));
        // B is dropped here, so D is expected to reuse B's freed id 2; the next call changes
        // nothing and returns false.
        assertTrue(mapping.ensureCompleteMapping(List.of("C", "D", "A")));
        assertFalse(mapping.ensureCompleteMapping(List.of("A", "C", "D")));

        final ProfileIdMapping loaded = new ProfileIdMapping();
        loaded.load(mapping.save());
        assertEquals(List.of(1, 2, 3), List.of(loaded.mapToCloud("A"), loaded.mapToCloud("D"), loaded.mapToCloud("C")));
        assertEquals("D", loaded.mapToVehicle(2));
        assertNull(loaded.mapToVehicle(4));
        // B left in the second call, so it no longer maps.
        assertThrows(ConversionException.class, () -> loaded.mapToCloud("B"));
    }

    @Test
    void componentsTakeIdsFromTheBlockOfTheirProfile() throws ConversionException {
        final DependentIdMapping mapping = new DependentIdMapping(3);
        mapping.ensureCompleteMapping(Map.of(1, List.of("t1", "t2"), 3, List.of("t3")));
        // With blocks of 3, profile 3 owns ids 7 to 9, so t3 gets 7.
        assertEquals(List.of(1, 2, 7), List.of(mapping.mapToCloud("t1"), mapping.mapToCloud("t2"), mapping.mapToCloud("t3")));

        assertTrue(mapping.ensureCompleteMapping(Map.of(1, List.of("t2", "t4"), 3, List.of("t3", "t5"))));
        // t1 is dropped, so t4 takes its freed id 1 while t2 keeps 2, and t5 takes 8, the next id
        // in profile 3's block.
        assertEquals(List.of(1, 2, 7, 8), List.of(mapping.mapToCloud("t4"), mapping.mapToCloud("t2"), mapping.mapToCloud("t3"), mapping.mapToCloud("t5")));
        assertNull(mapping.mapToVehicle(3));
    }
}
