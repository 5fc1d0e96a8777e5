/*
 * Checks that CkItemMapping, read from an inline XML stream, gives one item's MM fields and
 * channel, and null for a missing item, SDK type or entry; and that PBAESUtils encryption repeats,
 * reverses with the same key, and rejects non-cipher text.
 */
package com.garlelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import com.garlelia.payment.PaymentSdkType;
import com.garlelia.util.CkItemMapping;
import com.garlelia.util.PBAESUtils;

import java.io.ByteArrayInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilRulesTest {

	@Test
	public void itemMappingGivesNullForMissingItemOrSdkEntry() throws Exception {
		CkItemMapping m = new CkItemMapping(new ByteArrayInputStream(("<itemMapper><item itemCode='1' itemName='A'"
				+ " itemPrice='5' itemNumber='2'><MM channel='7' mm_code='9'/></item></itemMapper>").getBytes()));
		// A TreeMap sorts the keys, so the expected string doesn't depend on the returned map's
		// order; channel is absent here and is read by getPaySDKChannel instead.
		assertEquals("{itemName=A, itemNumber=2, itemPrice=5, mm_code=9}",
				new java.util.TreeMap<>(m.getPaySDKInfo("1", PaymentSdkType.MM_TYPE)).toString());
		assertEquals("7", m.getPaySDKChannel("1", PaymentSdkType.MM_TYPE));
		assertNull(m.getPaySDKInfo("1", PaymentSdkType.PB_TYPE));
		assertNull(m.getPaySDKInfo("2", PaymentSdkType.MM_TYPE));
		assertNull(m.getPaySDKInfo("1", PaymentSdkType.UNKNOWN));
		assertNull(m.getPaySDKChannel("1", PaymentSdkType.PB_TYPE));
		assertNull(m.getPaySdkItemInfo("2"));
	}

	@Test
	public void aesIsDeterministicAndRejectsPlainText() {
		String enc = PBAESUtils.encrypt("key", "46000");
		assertEquals(enc, PBAESUtils.encrypt("key", "46000"));
		assertNotEquals("46000", enc);
		assertEquals("46000", PBAESUtils.decrypt("key", enc));
		// Plain XML is not ciphertext, so decrypt must give null rather than throw.
		assertNull(PBAESUtils.decrypt("key", "<plugins></plugins>"));
	}
}
