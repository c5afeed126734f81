/*
 * Tests QrCodeHandler with a rule set read from JSON. handleScanResult tries the rules in order.
 * It skips a rule whose type list excludes the barcode type. It accepts a rule if any of its
 * patterns matches. It returns the rule's result with $n replaced by the match's groups, or null
 * if no rule matches.
 */
package io.dcloud.appstream.qrcode;

import static org.junit.Assert.*;

import android.app.Activity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import io.dcloud.appstream.qrcode.rule.RuleSet;

@RunWith(RobolectricTestRunner.class)
public class QrCodeHandlerTest {
	/** A rule for other barcode types is passed over for the next one; any of a rule's patterns matches. */
	@Test
	public void rulesMatchByTheirBarcodeTypesAndAnyOfTheirPatterns() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		QrCodeHandler rules = new QrCodeHandler(activity);
		// The first rule applies only to EAN_13 codes that start with 69 followed by 11 digits,
		// and it shows the whole match ($0). The second rule has no type list and two patterns,
		// and it shows group 1.
		rules.setRuleSet(RuleSet.fromJson(new JSONObject("{\"version\":\"1\",\"data\":["
				+ "{\"action\":\"toast\",\"toast\":\"商品 $0\",\"type\":[\"EAN_13\"],\"match\":[\"^69\\\\d{11}$\"]},"
				+ "{\"action\":\"toast\",\"toast\":\"编号 $1\",\"match\":[\"^no:(\\\\d+)$\",\"^(\\\\d+)$\"]}]}")));
		// As an EAN_13 code the text matches the first rule, so the toast is "商品" followed by the
		// whole code.
		assertEquals("商品 6901234567892", rules.handleScanResult(activity, "6901234567892", "EAN_13", null).getToast());
		// As a QR_CODE the same text skips the first rule, and the second rule's plain-digits
		// pattern puts the whole number in group 1.
		assertEquals("编号 6901234567892", rules.handleScanResult(activity, "6901234567892", "QR_CODE", null).getToast());
		// The "no:" pattern captures only the digits, 42.
		assertEquals("编号 42", rules.handleScanResult(activity, "no:42", "QR_CODE", null).getToast());
		// No rule matches "abc", so the handler returns null.
		assertNull(rules.handleScanResult(activity, "abc", "QR_CODE", null));
	}
}
