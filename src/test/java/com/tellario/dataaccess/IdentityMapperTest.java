/*
 * Unit tests for IdentityMapper's pairs of conversions between account-side ids and process-engine
 * names. Each pair is checked to round-trip, and several outputs are checked character for
 * character, so any change to a naming scheme breaks these asserts. A second test shows that
 * engine ids too short to slice are rejected.
 */
package com.tellario.dataaccess;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class IdentityMapperTest {

    private static final String ID = "01234567-89ab-cdef-0123-456789abcdef";
    private static final String ACCOUNT = "fedcba98-7654-3210-fedc-ba9876543210";

    @Test
    void eachMappingIsReversedByItsCounterpart() {
        assertEquals("BPM" + ID, IdentityMapper.mapIkonProcessIdToProcessEngineProcessId(ID));
        assertEquals(ID, IdentityMapper.mapProcessEngineProcessIdToIkonProcessId(IdentityMapper.mapIkonProcessIdToProcessEngineProcessId(ID)));
        // The collection name is the BPM prefix followed by the id with its dashes removed, 32 hex
        // characters.
        assertEquals("BPM0123456789abcdef0123456789abcdef", IdentityMapper.mapIkonProcessIdToProcessCollection(ID));
        assertEquals(ID, IdentityMapper.mapProcessCollectionNameToIkonProcessId(IdentityMapper.mapIkonProcessIdToProcessCollection(ID)));
        String engineGroupId = IdentityMapper.mapIkonGroupIdToProcessEngineGroupId(ID, ACCOUNT);
        // The group id followed by the account id, each without dashes: 32 plus 32 gives 64
        // characters.
        assertEquals("0123456789abcdef0123456789abcdeffedcba9876543210fedcba9876543210", engineGroupId);
        assertEquals(ID, IdentityMapper.mapProcessEngineGroupIdToIkonGroupId(engineGroupId));
        // The V2 form is read back by the same reverse mapping that reads the first form.
        assertEquals(ID, IdentityMapper.mapProcessEngineGroupIdToIkonGroupId(IdentityMapper.mapIkonGroupIdToProcessEngineGroupIdV2(ID, ACCOUNT)));
        assertEquals(ID, IdentityMapper.mapProcessEngineUserIdToIkonUserId(IdentityMapper.mapIkonUserIdToProcessEngineUserId(ID, ACCOUNT)));
        assertEquals("BPMfedcba9876543210fedcba9876543210", IdentityMapper.mapAccountIdToProcessDatabase(ACCOUNT));
        // An account id and a software id given the same value map to the same database name.
        assertEquals("BPMfedcba9876543210fedcba9876543210", IdentityMapper.mapSoftwareIdToProcessDatabase(ACCOUNT));
    }

    @Test
    void shortInputIsRefused() {
        // A 16-character id is too short for the slicing, so substring throws.
        assertThrows(StringIndexOutOfBoundsException.class, () -> IdentityMapper.mapProcessEngineGroupIdToIkonGroupId("0123456789abcdef"));
        assertThrows(StringIndexOutOfBoundsException.class, () -> IdentityMapper.mapProcessEngineUserIdToIkonUserId("0123456789abcdef"));
        // The collection mapping throws IllegalArgumentException instead for a name too short to
        // hold an id.
        assertThrows(IllegalArgumentException.class, () -> IdentityMapper.mapProcessCollectionNameToIkonProcessId("BPM0123456789abcdef"));
    }
}
