/*
 * Writes a 20000-byte part into memory and checks the listener's counts. There must be several of
 * them, each larger than the one before. The last must equal the entity's content length, and so
 * must the number of bytes written.
 */
package com.drabelix.camerasearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.junit.Test;

public class CustomMultiPartEntityTest {
	@Test
	public void progressCountsEveryByteUpToTheContentLength() throws Exception {
		List<Long> counts = new ArrayList<Long>();
		CustomMultiPartEntity entity = new CustomMultiPartEntity(HttpMultipartMode.BROWSER_COMPATIBLE, counts::add);
		entity.addPart("filename", new ByteArrayBody(new byte[20000], "firmware.bin"));
		ByteArrayOutputStream sent = new ByteArrayOutputStream();
		entity.writeTo(sent);

		assertTrue(counts.size() > 1);
		for (int i = 1; i < counts.size(); i++) {
			assertTrue(counts.get(i) > counts.get(i - 1));
		}
		// The last count reaches the full length only if each byte is counted exactly once.
		assertEquals(entity.getContentLength(), (long) counts.get(counts.size() - 1));
		assertEquals(sent.size(), entity.getContentLength());
	}
}
