/*
 * Walks every nested class of R by reflection. For each field whose value resolves to a resource,
 * it checks that the runtime name is package:type/field. Values that resolve to nothing are
 * skipped, and a final count keeps the test from passing when almost nothing resolved.
 */
package com.telnelin.widgets.onoffpack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The compiled resources keep the ids that the committed R.java gives them. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    @Test
    public void everyResolvingIdCarriesItsOwnTypeAndName() throws Exception {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        int resolved = 0;
        for (Class<?> type : R.class.getClasses()) {
            for (Field field : type.getFields()) {
                try {
                    // getInt(null) reads the static field, and getResourceName turns its value
                    // back into the full name that the compiled table holds.
                    String name = res.getResourceName(field.getInt(null));
                    assertEquals("com.telnelin.widgets.onoffpack:" + type.getSimpleName() + "/" + field.getName(), name);
                    resolved++;
                } catch (Resources.NotFoundException e) {
                    // not every R.java name has a resource
                }
            }
        }
        // If no ids resolved, the loop would assert nothing, so more than 100 must match for the
        // test to mean anything.
        assertTrue(resolved > 100);
    }
}
