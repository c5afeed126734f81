// Stand-in for the repackaged zxing (com.dcloud.zxing.Result): the text and format of a zxing core decode.
package com.dcloud.zxing;

import com.google.zxing.BarcodeFormat;

public final class Result {
	private final String text;
	private final BarcodeFormat format;

	public Result(com.google.zxing.Result result) {
		this.text = result.getText();
		this.format = result.getBarcodeFormat();
	}

	public String getText() {
		return text;
	}

	public BarcodeFormat getBarcodeFormat() {
		return format;
	}
}
