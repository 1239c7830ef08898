/*
 * Checks under Robolectric that each R field whose name the built resources know resolves to the
 * same id, and requires over 400 such matches.
 */
package com.obvotix.ble.mydo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourceIdsTest {

	@Test
	public void builtResourcesKeepTheIdsOfRJava() throws Exception {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		int checked = 0;
		for (Class<?> type : R.class.getClasses()) {
			// R.styleable holds attribute arrays and indexes rather than resource ids, so its
			// fields are not looked up.
			if (type.getSimpleName().equals("styleable")) {
				continue;
			}
			for (Field f : type.getFields()) {
				int id = res.getIdentifier(f.getName(), type.getSimpleName(), "com.obvotix.ble.mydo");
				// getIdentifier answers 0 for an unknown name; such fields are skipped, not
				// failed.
				if (id != 0) {
					assertEquals(type.getSimpleName() + "/" + f.getName(), f.getInt(null), id);
					checked++;
				}
			}
		}
		// Without this floor, a lookup that found nothing would pass with zero checks.
		assertTrue("only " + checked + " resources found", checked > 400);
	}
}
