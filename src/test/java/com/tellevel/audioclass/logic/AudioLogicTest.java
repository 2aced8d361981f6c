/*
 * Checks AudioLogic's URL handling. A URL encrypted by ServiceStub.encrypt must decipher back
 * unchanged. decodeUrlPath must percent-encode a non-ASCII file name as UTF-8 and keep the scheme,
 * host and slashes. A hex string not made with the key must throw.
 */
package com.tellevel.audioclass.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.tellevel.audioclass.stub.ServiceStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioLogicTest {

	@Test
	public void decryptsAUrlEncryptedWithTheMatchingPublicKey() throws Exception {
		String url = "http://127.0.0.1:8080/audio/101.wav";
		assertEquals(url, AudioLogic.getInstance().decipheringURL(ServiceStub.encrypt(url)));
		assertEquals("http://h/a/%E7%AC%AC1%E8%AE%B2.mp3", AudioLogic.decodeUrlPath("http://h/a/第1讲.mp3"));
		try {
			AudioLogic.getInstance().decipheringURL("00ff00ff");
			fail("a text not encrypted with the key opened");
		} catch (Exception expected) {
		}
	}
}
