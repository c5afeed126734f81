/*
 * Shares plain text through the system share chooser. The title becomes both the subject and the
 * chooser heading, and the content and href are joined into the body text. The manager passed to
 * the constructor is not used.
 */
package io.dcloud.appstream.share;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import org.json.JSONObject;

import io.dcloud.appstream.StreamAppManager;

/**
 * 流应用分享：交给系统的分享选择框。
 */
public class Streamapp_Share {

	/** @param manager 流应用管理，分享本身不需要它，可为 null */
	public Streamapp_Share(StreamAppManager manager) {
	}

	/**
	 * 分享文字：title 作标题，content 与 href 作正文（thumbs、flag 不随文字发出）。
	 */
	public void sendShare(Activity activity, JSONObject spec) {
		String title = spec.optString("title");
		String text = spec.optString("content");
		String href = spec.optString("href");
		// With content "Hi" and href H the body becomes "Hi H". With empty content the body is H
		// alone. With empty href the content is sent unchanged.
		if (!TextUtils.isEmpty(href)) {
			text = TextUtils.isEmpty(text) ? href : text + " " + href;
		}
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		send.putExtra(Intent.EXTRA_SUBJECT, title);
		send.putExtra(Intent.EXTRA_TEXT, text);
		// Opens the system chooser and does not target a particular app. The same title is reused
		// as the chooser heading.
		activity.startActivity(Intent.createChooser(send, title));
	}
}
