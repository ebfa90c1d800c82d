/*
 * Checks ResultValue.toString: each public static int constant must map back to its own field
 * name, found by reflection, and a code with no constant prints in hex.
 */
package ts.car.someip.sdk.common;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResultValueTest {

    @Test
    public void everyDefinedCodeHasItsName() throws Exception {
        for (Field field : ResultValue.class.getFields()) {
            // Only static int fields are checked. Two constants sharing a value would fail here,
            // since one name comes back for both.
            if (Modifier.isStatic(field.getModifiers()) && field.getType() == int.class) {
                assertEquals(field.getName(), ResultValue.toString(field.getInt(null)));
            }
        }
        assertEquals("OVERDUE", ResultValue.toString(ResultValue.OVERDUE));
    }

    @Test
    public void unknownCodePrintsInHex() {
        // 16 has no constant, so it prints as "Unrecognized code 0x10".
        assertEquals("Unrecognized code 0x10", ResultValue.toString(16));
    }
}
