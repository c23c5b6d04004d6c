/*
 * Feeds HttpGetTool a reply with =" and no closing quote and checks that the broadcast tagvalue is
 * everything after the quote.
 */
package com.drabelix.camerasearch;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HttpGetToolTest {
	@Test
	public void tagValueWithoutClosingQuoteRunsToTheEnd() {
		Application app = RuntimeEnvironment.getApplication();
		new HttpGetTool(app, "reply").onPostExecute("=\"VMI113");
		assertEquals("VMI113", shadowOf(app).getBroadcastIntents().get(0).getStringExtra("tagvalue"));
	}
}
