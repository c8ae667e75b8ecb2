/*
 * Checks PalFarmReceiptRules.recover, which picks a Recovery from a flag and a witness count.
 */
package com.evbeza.common.base;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.evbeza.common.base.PalFarmReceiptRules.Recovery;
import org.junit.jupiter.api.Test;

class PalFarmReceiptRulesTest {
    @Test
    void oneWitnessRecoversCommittedWithoutWitnessRetiresElseBlocked() {
        // One witness and a false flag commit once.
        assertEquals(Recovery.COMMIT_ONCE, PalFarmReceiptRules.recover(false, 1));
        assertEquals(Recovery.CLEAN_WITNESS, PalFarmReceiptRules.recover(true, 1));
        // A true flag with no witness retires.
        assertEquals(Recovery.RETIRE_COMMITTED, PalFarmReceiptRules.recover(true, 0));
        assertEquals(Recovery.BLOCKED, PalFarmReceiptRules.recover(false, 0));
        // Two witnesses are blocked whatever the flag.
        assertEquals(Recovery.BLOCKED, PalFarmReceiptRules.recover(true, 2));
    }
}
