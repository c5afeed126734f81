/*
 * Drives a row of quick-input keys shown above a URL-style EditText. Five word keys insert their
 * trimmed label at the cursor, and two arrow areas move the cursor one character left or right. A
 * tap on an arrow moves once on release. Holding it starts a Handler loop: message 0 fires after
 * 500 ms and message 1 then repeats every 100 ms until ACTION_UP removes both.
 * changeAssistInputWord swaps the labels between prefix choices and suffix choices. All views are
 * looked up in the owning Activity, so its content view must be set before construction.
 */
package extend.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import io.dcloud.common.adapter.util.Logger;
import io.dcloud.streamapps.R;

/**
 * 输入法辅助输入控制类。
 */
public class AssistInputView implements Handler.Callback,View.OnClickListener {
	
	private static String TAG = "AssistInputView";
	private Activity activity = null;
	private View assistInputLayout = null;
	private EditText editText = null;
	private TextView wordOneView = null;
	private TextView wordTwoView = null;
	private TextView wordThreeView = null;
	private TextView wordFourView = null;
	private TextView wordFiveView = null;
	
	// 长按事件
	private boolean longPressed = false;
	/**
	 * Handler messages: 0 is the long-press timer and 1 is a repeat step, and both carry the
	 * direction Integer in obj. The field above, longPressed, records whether the timer fired
	 * before the finger lifted.
	 */
	private Handler handler = null;
	
	/**
	 * 构造函数，需要输入Activity接口。
	 * 
	 */
	public AssistInputView(Activity activity, EditText editText) {
		Logger.e(TAG, "AssistInputView.AssistInputView(Activity activity,Callback callback)");
		this.activity = activity;
		this.editText = editText;
		// Handler(Callback) binds to the calling thread's Looper, so the constructor must run on a
		// thread that has one, such as the UI thread.
		handler = new Handler(this);
		initUI();
	}

	/**
	 * 初始化界面控件。
	 * 
	 */
	private void initUI() {
		Logger.e(TAG, "AssistInputView.initUI()");

		// None of these lookups is null-checked, so every id must exist in the Activity's current
		// content view or the listener calls below throw.
		assistInputLayout = this.activity.findViewById(R.id.assistInputLayout);
		View assistInputPreviousLayout = this.activity.findViewById(R.id.assistInputPreviousLayout);
		ImageView assistInputPrevious = (ImageView)this.activity.findViewById(R.id.assistInputPrevious);
		View assistInputNextLayout = this.activity.findViewById(R.id.assistInputNextLayout);
		ImageView assistInputNext = (ImageView)this.activity.findViewById(R.id.assistInputNext);
		wordOneView = (TextView)this.activity.findViewById(R.id.assistInputWordOne);
		wordTwoView = (TextView)this.activity.findViewById(R.id.assistInputWordTwo);
		wordThreeView = (TextView)this.activity.findViewById(R.id.assistInputWordThree);
		wordFourView = (TextView)this.activity.findViewById(R.id.assistInputWordFour);
		wordFiveView = (TextView)this.activity.findViewById(R.id.assistInputWordFive);
		
		wordOneView.setOnClickListener(this);
		wordTwoView.setOnClickListener(this);
		wordThreeView.setOnClickListener(this);
		wordFourView.setOnClickListener(this);
		wordFiveView.setOnClickListener(this);
		
		// The outer layouts take touches, while the arrow images inside are disabled and not
		// clickable, so presses on an image reach the layout's touch listener.
		assistInputPreviousLayout.setEnabled(true);
		assistInputPreviousLayout.setClickable(true);
		assistInputPreviousLayout.setLongClickable(true);
		assistInputPrevious.setEnabled(false);
		assistInputPrevious.setClickable(false);
		assistInputPrevious.setLongClickable(false);
		assistInputNextLayout.setEnabled(true);
		assistInputNextLayout.setClickable(true);
		assistInputNextLayout.setLongClickable(true);
		assistInputNext.setEnabled(false);
		assistInputNext.setClickable(false);
		assistInputNext.setLongClickable(false);
		assistInputPreviousLayout.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			@SuppressLint("ClickableViewAccessibility")
			public boolean onTouch(View v, MotionEvent event) {
				// Returning true consumes the whole gesture, so the ACTION_UP that ends a tap or a
				// hold is delivered here too.
				handleTouch(event, -1);
				return true;
			}
		});
		assistInputNextLayout.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			@SuppressLint("ClickableViewAccessibility")
			public boolean onTouch(View v, MotionEvent event) {
				handleTouch(event, 1);
				return true;
			}
		});
	}
	
	/**
	 * 设置辅助输入框界面可视性。
	 * 
	 * @param visibility 辅助输入框界面可视性。0:View.Visible;4:View.INVISIBLE;8:View.GONE;
	 */
	public void setLayoutVisibility(int visibility) {
		// Values other than the three View visibility constants are ignored, and the view is left
		// alone if it already has that visibility.
		if (0 == visibility || 4 == visibility || 8 == visibility) {
			if (null != this.assistInputLayout && this.assistInputLayout.getVisibility() != visibility) {
				assistInputLayout.setVisibility(visibility);
			}
		}
	}
	
	/**
	 * 改变快速输入词汇。
	 * 
	 * @param isEmpty 地址输入框是否为空。true为空，false为非空。
	 */
	public void changeAssistInputWord(boolean isEmpty) {
		Logger.e(TAG, "AssistInputView.changeAssistInputWord(boolean isEmpty)");
		// Both branches change the labels only while the bar is visible. While it is hidden, the
		// old labels stay.
		if (isEmpty) {
			if (null != assistInputLayout && assistInputLayout.getVisibility() == View.VISIBLE) {
				wordOneView.setText("http:// ");
				wordTwoView.setText("https://");
				wordThreeView.setText("www. ");
				wordFourView.setText("   m.   ");
				// With an empty field only four keys show, and the fifth key and its divider are
				// hidden.
				wordFiveView.setVisibility(View.INVISIBLE);
				this.activity.findViewById(R.id.assistInputLastSplitLine).setVisibility(View.INVISIBLE);
			}
		}else {
			if (null != assistInputLayout && assistInputLayout.getVisibility() == View.VISIBLE) {
				wordOneView.setText("    .    ");
				wordTwoView.setText("    /    ");
				wordThreeView.setText(".com");
				wordFourView.setText("  .cn  ");
				wordFiveView.setText(".net");
				wordFiveView.setVisibility(View.VISIBLE);
				this.activity.findViewById(R.id.assistInputLastSplitLine).setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * 处理辅助输入前进/后退长按和单击操作。
	 * 
	 * @param event 触摸事件
	 * @param cursor 0：不移动；-1：向前移动；1：向后移动；
	 */
	private void handleTouch(MotionEvent event, int cursor) {
		switch (event.getAction()) {
		// If UP arrives within 500 ms, removeMessages(0) cancels this timer, longPressed stays
		// false, and the cursor moves once on release.
		case MotionEvent.ACTION_DOWN:
			longPressed = false;
			Message msg = Message.obtain();
			msg.what = 0;
			msg.obj = cursor;
			handler.sendMessageDelayed(msg, 500L);
			break;
		case MotionEvent.ACTION_UP:
			// Removing both message kinds stops the repeat loop. Resetting longPressed keeps the
			// next tap from being read as a long press.
			handler.removeMessages(0);
			handler.removeMessages(1);
			if (!longPressed) {
				// After a hold, the release adds no extra step beyond those already made by the
				// loop.
				handleAssistUrlAddressEditCursor(cursor);
			}
			longPressed = false;
			break;

		default:
			break;
		}
	}
	
	/**
	 * 处理辅助输入前进/后退操作辅助输入转向光标。
	 * 
	 * @param cursorUpdate 光标遍历方向，-1为左向，1为右向。
	 */
	private void handleAssistUrlAddressEditCursor(int cursorUpdate) {
		Logger.e(TAG, "BrowserActivity.handleAssistUrlAddressEditCursor(int cursorUpdate)");
		Logger.e(TAG, "cursorUpdate=" + cursorUpdate);
		if (null != editText && editText.isFocused()) {
			String str = editText.getText().toString();
			if (!TextUtils.isEmpty(str)) {
				// The selection end serves as the cursor. For "abc" with the cursor at 3, a -1
				// moves it to 2. At 0 a left move does nothing, and at the text length a right
				// move does nothing.
				int selection = editText.getSelectionEnd();
				if (-1 == cursorUpdate) {
					if (selection != 0) {
						editText.setSelection(selection-1);
					}
				}else if (1 == cursorUpdate) {
					if (str.length() != selection) {
						editText.setSelection(selection+1);
					}
				}
			}
		}
	}
	
	/**
	 * 处理辅助输入文字并插入到输入框中。
	 * 
	 * @param text 需要插入的文字。
	 */
	private void handleAssistUrlAddressEditText(String text) {
		Logger.e(TAG, "BrowserActivity.handleAssistUrlAddressEditText(String text)");
		Logger.e(TAG, "text="+text);
		// Nothing happens unless the field has focus.
		if (null != editText && editText.isFocused()) {
			String str = editText.getText().toString();
			String urlInput = "";
			int selection = 0;
			// Example: for "abc" with the cursor at 1 and ".com", the result is "a.combc" with the
			// cursor at 5. At the end it is "abc.com" with the cursor at 7, and at 0 it is
			// ".comabc" with the cursor at 4.
			if (!TextUtils.isEmpty(str)) {
				selection = editText.getSelectionEnd();
				if (str.length() == selection) {
					urlInput = str + text;
					selection = urlInput.length();
				}else if (selection == 0) {
					urlInput = text + str;
					selection = text.length();
				} else {
					String strbefore = str.substring(0,selection);
					String strlast = str.substring(selection,str.length());
					urlInput = strbefore + text + strlast;
					selection = (strbefore + text).length();
				}
			} else {
				urlInput = text;
				selection = text.length();
			}
			// An empty result leaves the field untouched. setText replaces the whole content, so
			// the cursor is then restored explicitly.
			if (!TextUtils.isEmpty(urlInput)) {
				editText.setText(urlInput);
				
				//TextView 重新设置文字后总是会把光标移到最前面,重新设置下
				if(selection <= urlInput.length())
					editText.setSelection(selection);
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Each word key passes its own label, trimmed of its padding spaces.
		switch (v.getId()) {
		case R.id.assistInputWordOne:
			handleAssistUrlAddressEditText(wordOneView.getText().toString().trim());
			break;
		case R.id.assistInputWordTwo:
			handleAssistUrlAddressEditText(wordTwoView.getText().toString().trim());
			break;
		case R.id.assistInputWordThree:
			handleAssistUrlAddressEditText(wordThreeView.getText().toString().trim());
			break;
		case R.id.assistInputWordFour:
			handleAssistUrlAddressEditText(wordFourView.getText().toString().trim());
			break;
		case R.id.assistInputWordFive:
			handleAssistUrlAddressEditText(wordFiveView.getText().toString().trim());
			break;

		default:
			break;
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		// The hold has lasted 500 ms. This marks it as a long press and schedules the first step
		// 100 ms later, so the cursor first moves at about 600 ms.
		case 0:
			longPressed = true;
			Message msgLong = Message.obtain();
			msgLong.what = 1;
			msgLong.obj = msg.obj;
			handler.sendMessageDelayed(msgLong, 100L);
			break;
		case 1:
			// Each step moves the cursor and schedules the next, until ACTION_UP clears
			// longPressed and removes the pending message.
			if (longPressed) {
				if (msg.obj instanceof Integer) {
					handleAssistUrlAddressEditCursor((Integer)msg.obj);
				}
				Message msgNext = Message.obtain();
				msgNext.what = 1;
				msgNext.obj = msg.obj;
				handler.sendMessageDelayed(msgNext, 100L);
			}
			break;

		default:
			break;
		}
		// Returning false lets the Handler run its own handleMessage as well, which does nothing
		// for a plain Handler.
		return false;
	}
}
