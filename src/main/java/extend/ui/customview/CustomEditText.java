/*
 * Reports edits that come through the input method by wrapping the InputConnection the keyboard
 * talks to. setText and other changes made in code don't pass through that connection, so they
 * never fire the callback.
 */
package extend.ui.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.EditText;

/**
 * 输入框：用户通过输入法输入或删除文字时回调，代码中 setText 不回调。
 */
public class CustomEditText extends EditText {

	public interface CallBack {
		void onCustomEditTextChanged();
	}

	private CallBack callback;

	public CustomEditText(Context context) {
		super(context);
	}

	public CustomEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomEditText(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public void setCallback(CallBack callback) {
		this.callback = callback;
	}

	private void userChanged() {
		if (callback != null) {
			callback.onCustomEditTextChanged();
		}
	}

	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
		InputConnection target = super.onCreateInputConnection(outAttrs);
		// super can return null, and then there is nothing to wrap. Each wrapped method calls
		// userChanged before it delegates, so the callback runs while the text still holds its old
		// value.
		return target == null ? null : new InputConnectionWrapper(target, true) {
			@Override
			public boolean commitText(CharSequence text, int newCursorPosition) {
				userChanged();
				return super.commitText(text, newCursorPosition);
			}

			@Override
			public boolean setComposingText(CharSequence text, int newCursorPosition) {
				// Composing text, such as pinyin still being typed, also counts, so one typed word
				// can fire several callbacks.
				userChanged();
				return super.setComposingText(text, newCursorPosition);
			}

			@Override
			public boolean deleteSurroundingText(int beforeLength, int afterLength) {
				userChanged();
				return super.deleteSurroundingText(beforeLength, afterLength);
			}

			@Override
			public boolean sendKeyEvent(KeyEvent event) {
				// Only the down half of a key event, such as a hardware Backspace, fires, so each
				// key press reports once.
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					userChanged();
				}
				return super.sendKeyEvent(event);
			}
		};
	}
}
