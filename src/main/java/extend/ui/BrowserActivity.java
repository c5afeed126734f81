/*
 * Hosts a combined search box, in-app WebView browser and press-to-talk voice search. Typed text
 * goes through handleSchemeUrl, then tryLoadUrl, then the selected SearchRule. Voice events reach
 * the main-thread Handler as messages, and a recognised sentence becomes a semantics request. Its
 * answer returns through onSuccess or onFail and either lists stream apps, launches one, or falls
 * back to searchOrLoad. pageMode (0 search page, 1 web page) is set only by switchPage and gates
 * most WebView callbacks. Keyboard visibility is measured by a global layout listener and drives
 * the suggestion panel and the result list height.
 */
package extend.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.ArrowKeyMovementMethod;
import android.util.Pair;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.GeolocationPermissions;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationListener;
import com.android.launcher3.Utilities;

import extend.assist.AuditManager;
import extend.assist.VoiceHelpManager;
import extend.bean.AIStreamAppBean;
import extend.bean.Environment;
import extend.bean.TreeNode;
import extend.voice.recognizer.AddressLocator;
import extend.voice.params.ApiParams;
import extend.voice.params.impl.DefaultApiParams;
import extend.launch.AddressHelper;
import extend.launch.DialogHelper;
import extend.launch.ShareHelper;
import extend.launch.StatusBarUtils;
import extend.launcher.SearchLogRunnable;
import extend.launcher.SemanticsQueryRunnable;
import extend.launcher.StreamSearchRunnable;
import extend.net.CallbackHandler;
import extend.net.ResultListener;
import extend.net.bean.BaseResponse;
import extend.net.bean.SemanticsRequestResponse;
import extend.net.bean.StreamSearchResponse;
import extend.ui.customview.CustomEditText;
import extend.ui.customview.VolumeView;

import io.dcloud.appstream.BaseSysEventDispatchActivity;
import io.dcloud.appstream.StreamAppManager;
import io.dcloud.appstream.StreamSideBar;
import io.dcloud.appstream.StreamAppUtils;
import io.dcloud.appstream.rules.RulesManager;
import io.dcloud.appstream.searchrules.model.SearchRule;
import io.dcloud.appstream.share.Streamapp_Share;
import io.dcloud.common.DHInterface.ISysEventListener;
import io.dcloud.common.adapter.io.DHFile;
import io.dcloud.common.adapter.util.DeviceInfo;
import io.dcloud.common.adapter.util.DownloadUtil;
import io.dcloud.common.adapter.util.Logger;
import io.dcloud.common.adapter.util.MobilePhoneModel;
import io.dcloud.common.adapter.util.PlatformUtil;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.common.util.NetTool;
import io.dcloud.common.util.PdrUtil;
import io.dcloud.common.util.ThreadPool;
import io.dcloud.js.geolocation.amap.AMapGeoManager;
import io.dcloud.nineoldandroids.animation.ValueAnimator;
import io.dcloud.qapp.cache.AppManager;
import io.dcloud.streamapps.R;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.ref.SoftReference;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * 流应用浏览器。
 */
@SuppressWarnings("deprecation")
public class BrowserActivity extends BaseSysEventDispatchActivity implements View.OnClickListener, ResultListener, WebViewExt.TouchCallback,
		StreamAppAdapter.ItemClickListener, CustomEditText.CallBack, StreamSearchAdapter.SearchItemClickListener, StreamSideBar.SideBarListener {

	/**
	 * 常量。
	 */
	public static final String WEB_URL = "WebUrl";
	/**
	 * Intent extra keys read in handleIntent: AI_SEARCH_KEY_WORD alone opens a web search for the
	 * keyword, together with AI_SEARCH_APPLIST it shows the supplied app list, and CLOSE_ANIM
	 * picks the exit animation used by finish.
	 */
	public static final String AI_SEARCH_KEY_WORD = "AI_SEARCH_KEY_WORD";
	public static final String AI_SEARCH_APPLIST = "AiSearchAppList";
	public static final String AI_SEARCH_ENV = "AiSearchENV";
	public static final String CLOSE_ANIM = "CLOSE_ANIM";

	private View webViewBottomTip;
	private TextView askFriendText;
	private LinearLayout closeTipLayout;
	private PopupWindow sharePopup;
	private View shareView;
	/**
	 * 0 means the search page is shown and 1 means the web page is shown; only switchPage writes
	 * it, and the WebView and back-key handlers act only when it is 1.
	 */
	private int pageMode;
	/**
	 * Query text is appended to this prefix exactly as given, both for keyword searches and for
	 * fallback searches of text that could not be opened any other way.
	 */
	private String baiduSearchUrl = "http://m.baidu.com/s?from=BAIDU_FROM_ID&wd=";
	private View rootView;
	private Toast toast = null;
	/**
	 * Run on every onResume while non-null; onOpenAssistSetting and the address dialog's OK button
	 * store work here so it happens after the user returns, and onItemClick clears it.
	 */
	private Runnable pendingRunnable;
	private View statusBarView;
	private View aiResultLayout = null;
	private AssistInputView inputController = null;

	/**
	 * 流浏览。
	 */
	private TextView goBackButton;
	private TextView goForwardButton;
	private CustomEditText urlEditText;
	private View buttonLayout;
	private LinearLayout deleteLayout;
	private WebViewExt webView;
	private ProgressBarView progressView;
	private FrameLayout webContainer;

	private int iconSize;
	/**
	 * Records whether the forward button was animated open, so onPageFinished only starts a width
	 * animation when canGoForward actually changes.
	 */
	private boolean forwardVisible;

	private LinearLayout searchLayout;

	private LinearLayout searchEngineLayout;

	// 生活
	private TextView weatherButton;
	private TextView trafficButton;
	private TextView violationButton;
	private TextView expressButton;

	// 搜索引擎切换布局
	private List<LinearLayout> engineItemsList = null;
	// 当前选中的搜索引擎
	private SearchRule currentEngine = null;

	/**
	 * urlPattern is the last test in tryLoadUrl for text without a dot; a find of hidePattern in
	 * the box text hides the assist input layout in showSearchPanel and updateSuggestions.
	 */
	private Pattern urlPattern = Pattern.compile("");
	private Pattern hidePattern = Pattern.compile("");

	/**
	 * Launcher tags passed with each stream app start: browserType for links opened from the
	 * browser, enginesType for search engine launches and speechType for voice results;
	 * streamAppPrefix is thirdPrefix followed by "streamapp".
	 */
	private String browserType = "browser";
	private String enginesType = "engines";
	private String speechType = "speech";
	private String thirdPrefix = "third:";
	private String streamAppPrefix = thirdPrefix + "streamapp";

	/**
	 * Filled in onCreate; a URL whose lowercase form starts with one of these entries plus ":" is
	 * opened directly with ACTION_VIEW instead of going through the confirmation dialog.
	 */
	public ArrayList<String> mAppStreamSchemeWhiteDefaultList = new ArrayList<>();

	/**
	 * 语音。
	 */
	private boolean textChangedFlag = false;
	
	/**
	 * Set before a new navigation so the next onProgressChanged resets the progress bar instead of
	 * keeping the previous page's progress, which only ever grows.
	 */
	private boolean pendingUrlLoad = false;

	private View voiceTipLayout;
	private ImageView voiceTipIcon;
	private TextView voiceTipText;
	protected AddressLocator myRecognizer;
	private View voiceTipButton;
	private FrameLayout webViewContent;
	private View voiceDialogRoot;
	private View voiceDialogCancelButton;
	private View voiceDialogContent;
	private TextView voiceDialogTitle;
	private View voiceAnimationLayout;
	private VolumeView volumeView;
	private ImageView voiceDialogAnimation;
	private TextView voiceDialogTip;
	private View voiceDialogHelp;
	private TextView voiceHelpMsgA;
	private TextView voiceHelpMsgB;
	private TextView voiceHelpMsgC;
	private LinearLayout listLayout;
	private ListView listView;

	private StreamAppAdapter aiSearchAdapter;
	private StreamSearchAdapter streamSearchAdapter;

	/**
	 * -1 means the keyboard-mode list height was never computed; heightDirty forces
	 * updateAiListHeight to recompute it on its next call.
	 */
	private int aiListHeight = -1;
	private boolean heightDirty = false;
	/**
	 * lastUrl and historyDelta record the page the user last touched and how many history entries
	 * were added after it; onRestart uses both to step back once a link has launched a stream app.
	 */
	private String lastUrl = null;
	private int historyDelta = 0;
	private boolean streamAppLaunched = false;
	/**
	 * ignoreHistory and backFromWeb keep shouldOverrideUrlLoading from relaunching a stream app
	 * while this activity itself is navigating back through history.
	 */
	private boolean ignoreHistory = false;
	private boolean backFromWeb = false;
	private boolean clearHistoryPending = false;
	private StreamSideBar gestureHelper = null;
	/**
	 * Animation resource from the CLOSE_ANIM extra; -1 makes finish use the default
	 * slide-right-out animation.
	 */
	private int closeAnimation = -1;
	/**
	 * True when the activity was opened for a given URL or keyword; back then finishes from the
	 * result list instead of only clearing it.
	 */
	private boolean finishOnBack = false;

	private Animation rotateAnimation;
	private boolean voiceHelpOpened = false;
	/**
	 * Set when the voice help screen returns text; the next showSearchPanel reopens the voice
	 * dialog with the loading animation for that text.
	 */
	private boolean voiceResultPending = false;
	private boolean fromStreamApp = false;
	// 语音搜索完返回时是否需要刷新
	private boolean resumeRefresh = false;
	/**
	 * The final recognition result and the finger release can arrive in either order; whichever
	 * comes second sends the semantics request, since ACTION_UP needs voiceHasResult and
	 * handleVoiceFinalResult needs voiceTouchUp.
	 */
	private boolean voiceHasResult = false;
	private boolean voiceTouchUp = false;
	protected ApiParams apiParams;
	private CallbackHandler netRequest = null;
	private SemanticsQueryRunnable semanticsTask = null;
	/**
	 * True from finger down until release, timeout or opening help; it gates the 10-second
	 * no-voice message and the retry after error code 1.
	 */
	private boolean voiceListening = false;
	private int touchSlop;
	private float touchDownX;
	private float touchDownY;

	private AMapLocationClient locationClient;
	private AMapLocationListener locationListener;

	/**
	 * Set by onCustomEditTextChanged and by the delete button, cleared at the end of
	 * afterTextChanged; only while it is set does a text change update suggestions or start a
	 * stream search.
	 */
	private boolean urlTextChanged = false;
	private boolean resumed = false;
	private FocusRequester focusRunnable;

	/**
	 * Last measured keyboard height in pixels, -1 until the layout listener first sees the
	 * keyboard; showSearchPanel does nothing while it is -1.
	 */
	private int keyboardHeight = -1;
	private boolean keyboardShown = false;
	/**
	 * 主线程。
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 204://部分识别结果
					if (msg.obj instanceof String) {
						showVoicePartialResult((String) msg.obj);
					}
					break;
				case 205://最终识别结果
					if (msg.obj instanceof String) {
						handleVoiceFinalResult((String) msg.obj);
					}
					break;
				// Posted 10 seconds after finger down and removed on release, error or help; if
				// nothing was recognised by then, the dialog switches to random help phrases.
				case 101://超过10秒未检测到声音
					if (voiceListening) {
						voiceListening = false;
						if (TextUtils.isEmpty(voiceText)) {
							voiceDialogTitle.setText("没听清，试试说");
							hideVoiceLoading();
							hideLoadingAnimation();
							showVoiceHelp();
						}
					}
					break;
				// Raw volume is not drawn here: sendVoiceVolume converts it to a level and reposts
				// it as message 102 after 50 ms.
				case 209://实时音量反馈
					if (msg.obj instanceof Integer) {
						sendVoiceVolume((Integer) msg.obj);
					}
					break;
				case 207://错误
					if (msg.obj instanceof Pair) {
						Pair<Integer, String> data = (Pair<Integer, String>) msg.obj;
						handleVoiceError(data.first, data.second);
					}
					break;
				case 102:// 处理音量加载
					if (msg.obj instanceof Integer) {
						int volume = (Integer) msg.obj;
						// Levels below 1 are skipped, so the volume view keeps its last level
						// during silence.
						if (1 <= volume) {
							try {
								volumeView.setCurrentVolume(volume);
							} catch (Exception e) {
							}
						}
					}
					break;
				default:
					break;
			}
		}
	};

	/**
	 * True while the finger has been dragged out of the voice button area; releasing in that state
	 * cancels the recording instead of submitting it.
	 */
	private boolean cancelVoiceSlide = false;
	private String voiceText = null;
	/**
	 * Guards against a second semantics request while one is running; cleared on response, on
	 * failure, on back and on each new press.
	 */
	private boolean semanticsRequesting = false;

	/**
	 * 系统。
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		netRequest = new CallbackHandler(this);
		finishOnBack = false;
		setContentView(R.layout.browser_layout);
		// Scaled touch slop in pixels, used by handleVoiceTouch to tell drags from jitter.
		touchSlop = ViewConfiguration.get(that).getScaledTouchSlop();
		mAppStreamSchemeWhiteDefaultList.add("weixin");
		mAppStreamSchemeWhiteDefaultList.add("alipay");
		mAppStreamSchemeWhiteDefaultList.add("alipays");
		mAppStreamSchemeWhiteDefaultList.add("alipayqr");
		// Views must exist before AssistInputView, the status bar, voice, side bar and intent
		// handling run, since all of them read fields set here.
		initViews();

		inputController = new AssistInputView(that, urlEditText);
		setupStatusBar();
		initVoice();
		initGestureHelper();
		handleIntent();
	}

	/**
	 * Creates the side bar once and keeps it hidden; switchPage(1) shows it and switchPage(0)
	 * hides it again.
	 */
	private void initGestureHelper(){
		if(gestureHelper == null){
			gestureHelper = new StreamSideBar(this);
			gestureHelper.attach((FrameLayout)null);
			gestureHelper.setBarVisibility(View.INVISIBLE);
			gestureHelper.setListener(this);
		}
	}
	
	/**
	 * Picks one of three launch modes from the extras. Each successful mode sets finishOnBack and
	 * clears focus, and cancels any queued focus request so the keyboard does not pop up over the
	 * loaded content.
	 */
	private void handleIntent(){
		Intent intent = getIntent();
		if (intent != null) {
			if (intent.hasExtra(WEB_URL)) {
				String stringExtra = intent.getStringExtra(WEB_URL);
				// When handleSchemeUrl consumes the URL (a stream app or external app), nothing is
				// loaded here and the search page stays.
				if (!TextUtils.isEmpty(stringExtra) && !handleSchemeUrl(stringExtra)) {
					finishOnBack = true;
					setUrlFocus(false);
					switchPage(1);
					webView.loadUrl(stringExtra);
					if (focusRunnable != null) {
						focusRunnable.setCancelled(true);
					}
				}
			} else if (intent.hasExtra(AI_SEARCH_KEY_WORD) && !intent.hasExtra(AI_SEARCH_APPLIST)) {
				// 百度搜索
				String key = intent.getStringExtra(AI_SEARCH_KEY_WORD);
				// Without an app list the keyword becomes a web search; voiceText keeps it so the
				// share buttons can reuse it.
				if (!TextUtils.isEmpty(key)) {
					voiceText = key;
					finishOnBack = true;
					setUrlFocus(false);
					switchPage(1);
					webView.loadUrl(baiduSearchUrl + key);
					showBottomTip();

					if (focusRunnable != null) {
						focusRunnable.setCancelled(true);
					}
				}
			} else if (intent.hasExtra(AI_SEARCH_KEY_WORD) && intent.hasExtra(AI_SEARCH_APPLIST)) {
				// Any malformed extra throws into the empty catch, leaving the plain search page
				// shown.
				try {
					List<AIStreamAppBean> datas = intent.getParcelableArrayListExtra(AI_SEARCH_APPLIST);
					HashMap<String, Environment> envMap = (HashMap<String, Environment>) intent.getSerializableExtra(AI_SEARCH_ENV);
					String key = intent.getStringExtra(AI_SEARCH_KEY_WORD);

					if (!TextUtils.isEmpty(key) && datas != null && !datas.isEmpty()) {
						voiceText = key;
						finishOnBack = true;
						setUrlFocus(false);
						searchBoxSetText(key);

						if (focusRunnable != null) {
							focusRunnable.setCancelled(true);
						}
						// Keeps onResume from refocusing the box and raising the keyboard over the
						// app list, even though pageMode is still 0.
						fromStreamApp = true;
						showAiSearchResult(datas, envMap);
					}
				} catch (Exception e) {
				}
			}

			// Read after all three branches, so a close animation applies whichever mode was used.
			if (getIntent().hasExtra(CLOSE_ANIM)) {
				closeAnimation = getIntent().getIntExtra(CLOSE_ANIM, -1);
			}
		}
	}
	
	/**
	 * Only when the isImmersive resource is true: API 21 and up gets immersive mode, API 19 to 20
	 * a translucent bar, and the placeholder view is sized to the status bar height; below API 19
	 * statusBarView stays null.
	 */
	private void setupStatusBar() {
		Logger.e("BrowserActivity","BrowserActivity.changeSystemStatusBarColor()");
		// 针对沉浸式状态栏的代码
		if (getResources().getBoolean(R.bool.isImmersive)) {
			if (Build.VERSION_CODES.LOLLIPOP <= Build.VERSION.SDK_INT) {
				StatusBarUtils.setImmersive(that, true);
				// 获取到状态栏
				statusBarView = findViewById(R.id.statusBarView);
			} else if (Build.VERSION_CODES.KITKAT <= Build.VERSION.SDK_INT && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				StatusBarUtils.setTranslucent(that);
				// 获取到状态栏
				statusBarView = findViewById(R.id.statusBarView);
			}
			if (statusBarView != null) {
				statusBarView.setVisibility(View.VISIBLE);
				ViewGroup.LayoutParams lp = statusBarView.getLayoutParams();
				// 获取系统状态栏高度
				lp.height = StatusBarUtils.getStatusBarHeight(that);
				statusBarView.setLayoutParams(lp);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		resumed = true;
		voiceHelpOpened = false;
		// On the search page the box is refocused and the keyboard reopened 50 ms after resume;
		// the earlier requester is cancelled first so at most one is pending.
		if (0 == pageMode && !fromStreamApp) {
			fromStreamApp = false;
			setUrlFocus(true);
			if (focusRunnable != null) {
				focusRunnable.setCancelled(true);
			}
			focusUrlDelayed(50);
		}

		// 语音搜索完返回时自动聚焦、显示输入法面板
		if (resumeRefresh) {
			// Set after returning from voice help or a stream app, so the box regains focus and
			// the keyboard even when the page check above did not apply.
			resumeRefresh = false;
			setUrlFocus(true);
			if (focusRunnable != null) {
				focusRunnable.setCancelled(true);
			}
			focusUrlDelayed(50);
		}
		// Not cleared after running, so the stored work repeats on every later resume until
		// something replaces or clears it.
		if(pendingRunnable != null){
			pendingRunnable.run();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		resumed = false;
	}

	/**
	 * 初始化视图。
	 */
	private void initViews() {
		rootView = findViewById(R.id.rootView);
		searchLayout = (LinearLayout) findViewById(R.id.searchLayout);
		searchEngineLayout = (LinearLayout) findViewById(R.id.searchEngineLayout);

		buttonLayout = findViewById(R.id.buttonLayout);
		weatherButton = (TextView) findViewById(R.id.tianqi);
		trafficButton = (TextView) findViewById(R.id.xianxing);
		violationButton = (TextView) findViewById(R.id.weizhang);
		expressButton = (TextView) findViewById(R.id.kuaidi);
	
		weatherButton.setOnClickListener(this);
		trafficButton.setOnClickListener(this);
		violationButton.setOnClickListener(this);
		expressButton.setOnClickListener(this);

		// 添加搜索引擎列表
		List<SearchRule> rules = RulesManager.getInstance(that).getSearchEngines();
		if (rules != null && rules.size() > 0) {
			// At most the first four search rules get an item, and the first rule starts out
			// selected; with no rules currentEngine stays null and typed text is only tried as a
			// scheme or URL.
			engineItemsList = new ArrayList<LinearLayout>();
			// 只显示4个
			for (int i = 0; i < 4 && i < rules.size(); i++) {
				LinearLayout item = createEngineItem(rules.get(i), i);
				if (item != null) {
					engineItemsList.add(item);
					searchEngineLayout.addView(item);
				}
			}
			selectEngine(rules.get(0));
		}

		/* 浏览 */
		goBackButton = (TextView) findViewById(R.id.goBack);
		goForwardButton = (TextView) findViewById(R.id.goForward);
		// Full width in pixels that the forward button is animated to and from.
		iconSize = PdrUtil.pxFromDp(27, getResources().getDisplayMetrics());
		goForwardButton.setVisibility(View.GONE);
		urlEditText = (CustomEditText) findViewById(R.id.urlAddress);
		urlEditText.setCallback(this);
		urlEditText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		urlEditText.setFocusableInTouchMode(true);
		urlEditText.setTextIsSelectable(true);
		urlEditText.setFocusable(true);
		urlEditText.setClickable(true);
		urlEditText.setLongClickable(true);
		urlEditText.setMovementMethod(ArrowKeyMovementMethod.getInstance());
		urlEditText.setOnClickListener(this);
		urlEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// With the keyboard already up the suggestion panel is shown at once; otherwise a
				// posted FocusRequester requests focus and opens the IME.
				if (hasFocus) {
					if (keyboardShown) {
						if (aiResultLayout != null && aiResultLayout.getVisibility() != View.VISIBLE) {
							showSearchPanel();
						}
					} else {
						focusUrlDelayed(0);

					}
					// In web mode, focusing the box replaces the page title with the current URL
					// for editing, unless a result list is shown.
					if (1 == pageMode && listLayout.getVisibility() != View.VISIBLE && webView != null && !TextUtils.isEmpty(webView.getUrl())) {
						String url = webView.getUrl();
						try {
							// Percent-escapes are decoded as UTF-8 so the URL reads as text; if
							// decoding fails the raw URL stays.
							url = URLDecoder.decode(webView.getUrl(), "utf-8");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						urlEditText.setText(url);
					}

				} else {
					// Losing focus in web mode puts the page title back in place of whatever was
					// typed.
					if (1 == pageMode) {// urleditor not focus
						String curcontent = urlEditText.getText().toString();
						String url = webView.getTitle();
						if (TextUtils.isEmpty(curcontent)) {
							urlEditText.setText(url);
						} else if (!curcontent.equals(url)) {
							urlEditText.setText(url);
						}

					}

					// The panel is hidden but kept in layout (INVISIBLE) so it can come back
					// without a new measure.
					if (keyboardShown &&aiResultLayout!= null) {
						if(View.INVISIBLE != aiResultLayout .getVisibility() ) {
							aiResultLayout.setVisibility(View.INVISIBLE);
						}
					}
				}
			}
		}
		);

		// Both onTextChanged and afterTextChanged toggle the clear button, so it follows every
		// edit including programmatic setText calls.
		urlEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (start > 0) {
					textChangedFlag = true;
				}
				if (!TextUtils.isEmpty(urlEditText.getText())) {
					deleteLayout.setVisibility(View.VISIBLE);
				} else {
					deleteLayout.setVisibility(View.INVISIBLE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (textChangedFlag) {
				}
				textChangedFlag = false;
				if (!TextUtils.isEmpty(urlEditText.getText())) {
					deleteLayout.setVisibility(View.VISIBLE);
				} else {
					deleteLayout.setVisibility(View.INVISIBLE);
				}
				// afterTextChanged refreshes suggestions, swaps the assist words for empty or
				// non-empty text, then requests a stream search; both of these read
				// urlTextChanged, so it is cleared only afterwards.
				updateSuggestions();

				inputController.changeAssistInputWord(TextUtils.isEmpty(urlEditText.getText()));

				// 请求快应用搜索
				requestStreamSearch(urlEditText.getText().toString());
				urlTextChanged = false;
			}
		});
		// Handles the keyboard's send, done and search keys. Whitespace-only text shows a toast.
		// Otherwise the text is logged with the engine id, then tried as an app scheme, then as a
		// URL, then sent to the current engine.
		urlEditText
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId,
												  KeyEvent event) {
						if (actionId == EditorInfo.IME_ACTION_SEND
								|| actionId == EditorInfo.IME_ACTION_DONE
								|| actionId == EditorInfo.IME_ACTION_SEARCH) {
							String str = urlEditText.getText().toString();
							if (str != null) {
								// 过滤掉空格
								String trimStr = str.trim();
								// Returning true here keeps the IME from performing its default
								// action for empty input.
								if (trimStr.length() == 0) {
									Toast.makeText(that, "搜索内容不能为空", Toast.LENGTH_SHORT).show();
									return true;
								}
							}

							hideKeyboard();

							hideAiSearchResult();
							// 搜索日志
							ThreadPool.self().addThreadTask(
									new SearchLogRunnable(str,
											currentEngine == null ? "" : currentEngine.getId()));

							// The bottom tip is hidden on every path that leaves the page, because
							// it only belongs with keyword searches.
							if (handleSchemeUrl(str)) {
								hideBottomTip();
								return true;
							}
							if (tryLoadUrl(str)) {
								hideBottomTip();
								switchPage(1);
								setUrlFocus(false);
								return true;
							}

							// The engine's action decides the route: "browser" builds a URL in the
							// web page, "app" uses the engine's rich URL parameters.
							if (currentEngine != null) {
								if ("browser".equals(currentEngine.getAction())) {
									switchPage(1);
									setUrlFocus(false);
									if (webView != null && !TextUtils.isEmpty(str)) {
										String searchUrl = currentEngine.getUrl();
										if (searchUrl != null) {
											// "$0" in the engine URL is replaced by the query; for
											// example a template ending in "?q=$0" with "abc"
											// becomes "?q=abc".
											searchUrl = searchUrl.replace("$0", str);
											hideBottomTip();
											webView.loadUrl(searchUrl);
										}
										// Set even when the template is null, so the next progress
										// report still resets the bar.
										pendingUrlLoad = true;
									}
									return true;
								} else if ("app".equals(currentEngine.getAction())) {// 流应用搜索引擎的类型
									switchPage(0);
									// 应用ID
									String appid = currentEngine.getAppId();
									SearchRule.SearchRuleParameters ps = currentEngine.getParameters();
									hideBottomTip();
									// Only the "richurl" parameter type is handled; with audit on
									// the URL starts the engine's stream app with a third-party
									// source tag, otherwise the WebView loads it.
									if ("richurl".equals(ps.getType())) {// 参数类型为url
										try {
											String richUrl = ps.getRichUrl();
											richUrl = richUrl.replace("$0", str);

											if (AuditManager.getInstance(that).isAudit()) {
												startStreamAppWithSource(appid, null, richUrl, null, null, 9, enginesType, thirdPrefix + currentEngine.getId());
											} else {
												webView.loadUrl(richUrl);
											}
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								}
							}
						}

						// False for other IME actions or an unmatched engine action, leaving the
						// event to the system.
						return false;
					}
				});
		deleteLayout = (LinearLayout) findViewById(R.id.delete);
		webContainer = (FrameLayout) findViewById(R.id.content);
		// The WebView is created in code and inserted at index 0 so the container's XML children
		// stay drawn above it.
		webView = new WebViewExt(that);
		webView.setActivity(that);
		webView.setTouchListener(this); // 历史对比
		progressView = new ProgressBarView(that);

		webViewContent = (FrameLayout) findViewById(R.id.webViewContent);
		webViewContent.addView(webView, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		setupWebView(webView);
		int textSize = PdrUtil.pxFromDp(23,
				getResources().getDisplayMetrics());
		goBackButton.setText("");
		// Back and forward are text views drawn with the bundled icon font at 23dp instead of
		// images.
		Typeface font = Typeface.createFromAsset(getAssets(), "fonts/dcloud_iconfont.ttf");
		goBackButton.setTypeface(font);
		goBackButton.getPaint().setTextSize(textSize);
		goForwardButton.setText("");
		goForwardButton.setTypeface(font);
		goForwardButton.getPaint().setTextSize(textSize);
		deleteLayout.setOnClickListener(this);
		findViewById(R.id.goBackLayout).setOnClickListener(this);
		goForwardButton.setOnClickListener(this);

		// 语音识别
		listLayout = (LinearLayout) findViewById(R.id.listLayout);
		listView = (ListView) findViewById(R.id.listView);
		listLayout.setOnClickListener(this);
		aiResultLayout = findViewById(R.id.extendContentLayout);
		voiceTipLayout = findViewById(R.id.voiceTipLayout);
		voiceTipButton = findViewById(R.id.voiceTipButton);
		// Without a network a toast is shown and false is returned, so no further events of that
		// gesture reach handleVoiceTouch; with a network every event is consumed and handled.
		voiceTipButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean consume = false;
				if (!NetTool.isNetworkAvailable(that)) {
					// no network yet
					AddressHelper.showNetworkErrorToast(that);
				} else {
					handleVoiceTouch(event);
					consume = true;
				}
				return consume;
			}
		});
		voiceTipIcon = (ImageView) findViewById(R.id.voiceTipLayoutIcon);
		voiceTipText = (TextView) findViewById(R.id.voiceTipLayoutTip);
		voiceDialogRoot = findViewById(R.id.voiceDialogRootView);
		voiceDialogCancelButton = findViewById(R.id.voiceDialogCancel);
		voiceDialogContent = findViewById(R.id.voiceDialogContent);
		voiceDialogTitle = (TextView) findViewById(R.id.voiceDialogTitle);
		voiceAnimationLayout = findViewById(R.id.voiceToTextAnimationLayout);
		volumeView = (VolumeView) findViewById(R.id.voiceToTextAnimationIV);
		// Integer division, so the volume view's maximum is 7.
		volumeView.setMaxVolume(15 / 2);
		volumeView.setVolumeColor(Color.parseColor(""));
		voiceDialogAnimation = (ImageView) findViewById(R.id.voiceDialogAnimation);
		voiceDialogTip = (TextView) findViewById(R.id.voiceDialogTip);
		voiceDialogHelp = findViewById(R.id.voiceDialogHelp);
		voiceHelpMsgA = (TextView) findViewById(R.id.voiceDialogHelpMsgA);
		voiceHelpMsgB = (TextView) findViewById(R.id.voiceDialogHelpMsgB);
		voiceHelpMsgC = (TextView) findViewById(R.id.voiceDialogHelpMsgC);
		voiceDialogRoot.setOnClickListener(this);

		webViewBottomTip = findViewById(R.id.webViewBottomTipLayout);
		askFriendText = (TextView) findViewById(R.id.webViewBottomTipAskFriend);
		closeTipLayout = (LinearLayout) findViewById(R.id.webViewBottomTipCloseLayout);
		askFriendText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);

		webViewBottomTip.setOnClickListener(this);
		askFriendText.setOnClickListener(this);
		closeTipLayout.setOnClickListener(this);

		// Two full turns every 2 seconds, repeated until hideLoadingAnimation cancels it.
		rotateAnimation = new RotateAnimation(0f, 720f, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		rotateAnimation.setInterpolator(new LinearInterpolator());
		rotateAnimation.setDuration(2000);
		rotateAnimation.setRepeatCount(Animation.INFINITE);
		rotateAnimation.setRepeatMode(Animation.RESTART);

		// 根据可见区域判断软键盘是否显示
		rootView.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					private int heightDiff;

					@Override
					public void onGlobalLayout() {
						// Ignored while paused, so layout passes of a hidden activity cannot
						// change the keyboard state.
						if (resumed) {
							Rect r = new Rect();
							rootView.getWindowVisibleDisplayFrame(r);
							int screenHeight = rootView.getRootView().getHeight();
							if (PdrUtil.isNavigationBarShow(that)) {
								screenHeight -= PdrUtil.getNavigationBarHeight(that);
							}
							// The keyboard height is the screen height minus the visible frame's
							// bottom; for example a 1920 px screen with no navigation bar and
							// r.bottom of 1100 gives 820.
							int keyboardHeight = screenHeight - r.bottom;
							heightDiff = keyboardHeight;
							// A covered area of at least a quarter of the screen counts as a
							// keyboard; in the example, 820 is at least 480, so it is shown.
							if (heightDiff >= (screenHeight / 4)) {
								keyboardShown = true;
								if (urlEditText.isFocused()) {
									// The panel is repositioned only when the height changes or
									// the panel is hidden, avoiding a new layout on every pass.
									if (heightDiff != BrowserActivity.this.keyboardHeight || aiResultLayout.getVisibility() != View.VISIBLE) {
										BrowserActivity.this.keyboardHeight = heightDiff;
										showSearchPanel();
										updateAiListHeight();
									}
								} else {
									aiResultLayout.setVisibility(View.INVISIBLE);
								}
							} else {
								// When the keyboard closes, the list goes back to wrap-content
								// height through updateAiListHeight.
								keyboardShown = false;
								aiResultLayout.setVisibility(View.INVISIBLE);
								// 键盘隐藏时重置列表高度
								updateAiListHeight();
							}
						}
					}
				});
	}
	
	// 侧滑栏滑动响应事件
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// The side bar sees every touch before the children do but never consumes it, so normal
		// dispatch always follows.
		if(gestureHelper != null){
			gestureHelper.handleTouchEvent(event);
		}
			return super.dispatchTouchEvent(event);
	}
	
	/**
	 * 初始化语音识别。
	 */
	private void initVoice() {
		myRecognizer = AddressHelper.getLocator(that,handler);
		apiParams = createApiParams();
	}

	/**
	 * 语音相关。
	 */
	private ApiParams createApiParams() {
		return new DefaultApiParams(this);
	}

	/**
	 * 开始语音识别。
	 */
	private void startRecognition() {
		// Recognition parameters come from the default shared preferences through apiParams.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		Map<String, Object> params = apiParams.fetchParams(prefs);
		myRecognizer.start(params);
	}

	/**
	 * 取消录音
	 */
	private void cancelRecording() {
		myRecognizer.cancel();
	}

	/**
	 * 停止录音。
	 */
	private void stopRecording() {
		myRecognizer.stop();
	}

	/**
	 * 显示搜索界面
	 */
	private void showSearchPanel() {
		// Anchors the suggestion panel just above the keyboard by setting its bottom margin to
		// keyboardHeight, with brand-specific navigation bar corrections.
		if (-1 != keyboardHeight) {
			int bottom = keyboardHeight;
			if (PdrUtil.isNavigationBarShow(that)) {
				// On this brand with API 22 and up the bar height is added, then subtracted again
				// when a status bar placeholder exists, so the net change is zero in immersive
				// mode.
				if (MobilePhoneModel.SONY.equalsIgnoreCase(android.os.Build.BRAND)) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
						bottom += PdrUtil.getNavigationBarHeight(that);
						if (statusBarView != null) {
							bottom -= PdrUtil.getNavigationBarHeight(that);
						}
					}
				}
				// On this brand with API 19 and up the navigation bar height is always added to
				// the margin.
				if (MobilePhoneModel.HUAWEI.equalsIgnoreCase(android.os.Build.BRAND)) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
						bottom += PdrUtil.getNavigationBarHeight(that);
					}
				}
			}

			// requestLayout makes the new margin and bottom gravity take effect before the panel
			// becomes visible.
			FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) aiResultLayout.getLayoutParams();
			lp.bottomMargin = bottom;
			lp.gravity = Gravity.BOTTOM;

			aiResultLayout.requestLayout();

			aiResultLayout.setVisibility(View.VISIBLE);

			// The assist input row is hidden whenever hidePattern is found in the current box
			// text.
			if (hidePattern.matcher(urlEditText.getText().toString()).find()) {
				inputController.setLayoutVisibility(View.GONE);
			} else {
				inputController.setLayoutVisibility(View.VISIBLE);
			}
			voiceTipLayout.setVisibility(View.VISIBLE);

			inputController.changeAssistInputWord(TextUtils.isEmpty(urlEditText.getText()));
			// Voice help returned text while the panel was away; the voice dialog is reopened with
			// the loading animation showing that text while its semantics request runs.
			if (voiceResultPending) {
				voiceResultPending = false;
				voiceTipText.setText("");
				voiceDialogTip.setText("向上滑动可取消搜索");
				voiceTipButton.setSelected(true);
				showLoadingAnimation(voiceText);
				voiceDialogRoot.setVisibility(View.VISIBLE);
			}

		}
	}

	/**
	 * Acts only on user-driven edits (urlTextChanged) and marks the list height dirty so the
	 * keyboard-mode height is recomputed.
	 */
	private void updateSuggestions() {
		if (urlTextChanged) {
			if (hidePattern.matcher(urlEditText.getText().toString()).find()) {
				inputController.setLayoutVisibility(View.GONE);
			} else {
				inputController.setLayoutVisibility(View.VISIBLE);
			}
			heightDirty = true;
			updateAiListHeight();

		}
	}

	/**
	 * 重置语音对话框
	 */
	private void resetVoiceDialog() {
		// Puts the dialog in listening state: volume indicator on, spinner off, help phrases
		// cleared.
		voiceDialogTip.setText("向上滑动可取消搜索");
		voiceDialogTitle.setText("");
		showVoiceLoading();
		hideLoadingAnimation();
		hideVoiceHelp();
	}

	/**
	 * 显示加载的声音
	 */
	private void showVoiceLoading() {
		if (voiceAnimationLayout != null) {
			voiceAnimationLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 隐藏加载的声音
	 */
	private void hideVoiceLoading() {
		if (voiceAnimationLayout != null) {
			voiceAnimationLayout.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * 显示加载的动画
	 *
	 * @param message
	 * 	文字
	 */
	private void showLoadingAnimation(String message) {
		// An empty message keeps the current title, so partial results stay on screen under the
		// spinner.
		if (voiceDialogAnimation != null) {
			if (!TextUtils.isEmpty(message)) {
				voiceDialogTitle.setText(message);
			}
			voiceDialogAnimation.setVisibility(View.VISIBLE);
			voiceDialogAnimation.startAnimation(rotateAnimation);
		}
	}

	/**
	 * 隐藏加载的动画。
	 */
	private void hideLoadingAnimation() {
		if (voiceDialogAnimation != null) {
			voiceDialogAnimation.setVisibility(View.INVISIBLE);
			if (voiceDialogAnimation != null) {
				voiceDialogAnimation.clearAnimation();
			}
			if (rotateAnimation != null) {
				rotateAnimation.cancel();
			}
		}
	}

	/**
	 * 显示语音说明
	 */
	private void showVoiceHelp() {
		// Fills the three help lines with random sample phrases from VoiceHelpManager.
		if (voiceDialogHelp != null) {
			voiceDialogHelp.setVisibility(View.VISIBLE);
			List<String> texts = VoiceHelpManager.getInstance().getRandomData(3);
			if (texts != null) {
				if (texts.get(0) != null) {
					voiceHelpMsgA.setText(texts.get(0));
				}
				if (texts.get(1) != null) {
					voiceHelpMsgB.setText(texts.get(1));
				}
				if (texts.get(2) != null) {
					voiceHelpMsgC.setText(texts.get(2));
				}
			}
		}
	}

	/**
	 * 隐藏语音说明
	 */
	private void hideVoiceHelp() {
		if (voiceDialogHelp != null) {
			voiceDialogHelp.setVisibility(View.INVISIBLE);
			voiceHelpMsgA.setText("");
			voiceHelpMsgB.setText("");
			voiceHelpMsgC.setText("");
		}
	}

	/**
	 * 处理按下说话的事件
	 */
	private void handleVoiceTouch(MotionEvent event) {
		// Drives press-to-talk: down starts recording, moves decide cancel or help, and up
		// submits, cancels or discards.
		switch (event.getAction()) {
			// A running semantics task is told to stop and any earlier recording is cancelled
			// before a new one starts, so results of an old session are not mixed in.
			case MotionEvent.ACTION_DOWN:// 按下
				voiceHasResult = false;
				voiceTouchUp = false;
				if (semanticsTask != null) {
					semanticsTask.setStop(true);
					semanticsRequesting = false;
				}
				if (toast != null)
					toast.cancel();
				cancelRecording();
				voiceListening = true;
				// Removed on up, on error and when help opens; if it fires while still listening
				// with no text, the help phrases appear.
				handler.sendEmptyMessageDelayed(101, 1000 * 10);// 超过10s未检测到语音

				cancelVoiceSlide = false;
				touchDownX = event.getRawX();
				touchDownY = event.getRawY();

				voiceTipText.setText("");
				voiceTipButton.setSelected(true);
				voiceText = null;

				resetVoiceDialog();
				voiceDialogRoot.setVisibility(View.VISIBLE);

				startRecognition();
				break;

			case MotionEvent.ACTION_MOVE:// 滑动

				// Only a drag longer than touchSlop on its main axis counts; for example with an 8
				// px slop a 5 px vertical jitter never cancels.
				float moveX = event.getRawX() - touchDownX;
				float moveY = event.getRawY() - touchDownY;
				if (Math.abs(moveY) > Math.abs(moveX)
						&& Math.abs(moveY) > touchSlop) {
					// 上下滑动
					if (moveY > 0) {
						// Dragging down cancels once the finger leaves the voice tip layout's
						// on-screen rectangle.
						Rect rect = new Rect();
						voiceTipLayout.getGlobalVisibleRect(rect);
						if (!rect.contains((int) event.getRawX(), (int) event.getRawY())) {

							cancelVoiceSlide = true;
						} else {
							cancelVoiceSlide = false;
						}

					} else if (moveY < 0) {
						Rect rect = new Rect();
						voiceTipLayout.getGlobalVisibleRect(rect);
						// Dragging up allows an extra 45dp above the layout before the gesture
						// counts as a cancel.
						rect.top -= Utilities.pxFromDp(45, getResources().getDisplayMetrics());
						if (!rect.contains((int) event.getRawX(), (int) event.getRawY())) {
							cancelVoiceSlide = true;
						} else {
							cancelVoiceSlide = false;
						}
					} else {
						// no scroll
						cancelVoiceSlide = false;
					}
				} else {
					// 左右
					if (!cancelVoiceSlide && (0 < moveX) && (touchSlop * 3 < Math.abs(moveX)) && !voiceHelpOpened) {

						// A rightward drag longer than three slops (24 px with an 8 px slop) opens
						// the help screen once, but not while a cancel is armed; listening and the
						// timeout stop there.
						voiceListening = false;
						voiceHelpOpened = true;
						handler.removeMessages(101);

						// 显示使用帮助(打开使用帮助界面)
						Intent intent = new Intent();
						intent.setClass(that, VoiceHelpActivity.class);
						startActivityForResult(intent, 0);
						overridePendingTransition(R.anim.dcloud_slide_right_in, R.anim.dcloud_slide_static);
					}
				}

				// The dialog swaps between the cancel hint and the normal content to match
				// cancelVoiceSlide on every move.
				if (cancelVoiceSlide) {
					voiceDialogCancelButton.setVisibility(View.VISIBLE);
					voiceDialogContent.setVisibility(View.INVISIBLE);
					voiceTipText.setText(R.string.release_finger_cancel_distinguish);
					voiceDialogTip.setText(R.string.release_finger_cancel_distinguish);
					voiceDialogCancelButton.setVisibility(View.VISIBLE);
					voiceDialogContent.setVisibility(View.INVISIBLE);
				} else {
					voiceDialogCancelButton.setVisibility(View.INVISIBLE);
					voiceDialogContent.setVisibility(View.VISIBLE);
					voiceTipText.setText("");
					voiceDialogTip.setText("上滑取消，右滑查看帮助");
					voiceDialogCancelButton.setVisibility(View.INVISIBLE);
					voiceDialogContent.setVisibility(View.VISIBLE);
				}
				break;

			case MotionEvent.ACTION_CANCEL:
			// ACTION_CANCEL is treated like a release, so an interrupted gesture still ends
			// listening and clears the timeout.
			case MotionEvent.ACTION_UP:
				voiceListening = false;
				voiceTouchUp = true;
				handler.removeMessages(101);
				voiceTipText.setText("按住说话，搜一下");
				voiceTipButton.setSelected(false);

				// When help was opened the recording is dropped; help returns its own text through
				// onActivityResult.
				if (voiceHelpOpened) {
					// 打开帮助界面时停止并取消录音
					cancelRecording();
					stopRecording();
					voiceText = null;
				} else {
					// A release in the cancel area discards the recording and closes the dialog
					// without a request.
					if (cancelVoiceSlide) {
						cancelRecording();
						voiceDialogRoot.setVisibility(View.INVISIBLE);
					} else {
						// After stop, a final result already received is submitted now; otherwise
						// handleVoiceFinalResult submits it later because voiceTouchUp is set.
						stopRecording();
						if (voiceHasResult && !semanticsRequesting) {
							if (!TextUtils.isEmpty(voiceText)) {
								requestTextSemantics(voiceText);
							} else {
								hideVoiceDialog();
								toast = AddressHelper.showNoSpeechToast(that);
							}
						}
					}
				}
				break;
			default:
				break;
		}
	}

	/**
	 * 显示底部提示。
	 */
	private void showBottomTip() {
		// Shown alongside keyword searches; its ask-a-friend link opens the share popup.
		if (webViewBottomTip != null && webViewBottomTip.getVisibility() != View.VISIBLE) {
			webViewBottomTip.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 隐藏底部提示。
	 */
	private void hideBottomTip() {
		if (webViewBottomTip != null && webViewBottomTip.getVisibility() == View.VISIBLE) {
			webViewBottomTip.setVisibility(View.GONE);
		}
	}

	/**
	 * 显示分享弹窗。
	 */
	private void showSharePopup() {
		// Built once and reused; the mask and cancel clicks dismiss it, and the share targets
		// share voiceText.
		if (sharePopup == null) {
			// -1 for both sizes is MATCH_PARENT, so the popup covers the whole window behind its
			// content.
			sharePopup = new PopupWindow(-1, -1);
			shareView = LayoutInflater.from(that).inflate(R.layout.browser_ai_share_layout, null);
			sharePopup.setContentView(shareView);
			sharePopup.setFocusable(true);
			// A background drawable is set so the focusable popup reacts to outside touches and
			// back.
			sharePopup.setBackgroundDrawable(new BitmapDrawable());
			sharePopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
			shareView.findViewById(R.id.mask).setOnClickListener(this);
			shareView.findViewById(R.id.shareWeixinFriendLayout).setOnClickListener(this);
			shareView.findViewById(R.id.shareWeixinFriendCircleLayout).setOnClickListener(this);
			shareView.findViewById(R.id.shareQQLayout).setOnClickListener(this);
			shareView.findViewById(R.id.shareWeiboLayout).setOnClickListener(this);
			shareView.findViewById(R.id.shareMoreLayout).setOnClickListener(this);
			shareView.findViewById(R.id.cancle).setOnClickListener(this);
		}
		if (!sharePopup.isShowing()) {
			sharePopup.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
		}
	}

	/**
	 * 隐藏分享弹窗。
	 */
	private void dismissSharePopup() {
		if (sharePopup != null && sharePopup.isShowing()) {
			sharePopup.dismiss();
		}
	}

	private void setupWebView(WebView w) {
		if (w != null) {
			// JavaScript and DOM storage are on, with an 8 MB application cache kept in the app's
			// cache directory.
			WebSettings settings = w.getSettings();
			settings.setJavaScriptEnabled(true);
			settings.setDomStorageEnabled(true);
			settings.setAppCacheMaxSize(1024 * 1024 * 8);
			String appCacheDir = getApplicationContext().getCacheDir()
					.getAbsolutePath();
			settings.setAppCachePath(appCacheDir);
			settings.setAllowFileAccess(true);
			settings.setAppCacheEnabled(true);
			w.setFocusable(true);
			w.setWebChromeClient(new WebChromeClient() {
				@Override
				public void onGeolocationPermissionsShowPrompt(
						final String origin, final GeolocationPermissions.Callback callback) {
					super.onGeolocationPermissionsShowPrompt(origin, callback);
					final AlertDialog dialog = new AlertDialog.Builder(
							that).create();
					dialog.setTitle("");
					dialog.setCanceledOnTouchOutside(false);
					String msg = "此网页请求获取您的位置信息,是否允许?";
					if (!TextUtils.isEmpty(origin)) {
						msg = origin + "\n" + msg;
					}
					dialog.setMessage(msg);
					android.content.DialogInterface.OnClickListener clickListener = new android.content.DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0,
											int which) {
							// Permission is never retained (third argument false), so the page
							// asks again next time; cancelling the dialog denies.
							if (which == AlertDialog.BUTTON_POSITIVE) {
								callback.invoke(origin, true, false);
							} else {
								callback.invoke(origin, false, false);
							}
							dialog.dismiss();
						}
					};
					dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface arg0) {
							callback.invoke(origin, false, false);
						}
					});
					dialog.setButton(AlertDialog.BUTTON_NEGATIVE,
							that.getResources().getString(
									android.R.string.cancel), clickListener);
					dialog.setButton(AlertDialog.BUTTON_POSITIVE,
							that.getResources().getString(
									android.R.string.ok), clickListener);
					dialog.show();
				}

				@Override
				public void onReceivedTitle(WebView view, String title) {
					super.onReceivedTitle(view, title);
					// Titles only replace the box text while it is not focused, so an address
					// being typed is not overwritten.
					if (urlEditText != null && !urlEditText.isFocused()) {// 没有焦点
						urlEditText.setText(title);
					}

				}

				@Override
				public void onProgressChanged(WebView view, int newProgress) {
					super.onProgressChanged(view, newProgress);
					// The bar is attached on the first report in web mode and again after fadeOut
					// removed it; reset starts it from zero for a new page.
					if (1 == pageMode) {
						if (progressView.getParent() == null) {
							webContainer.addView(progressView);
							progressView.reset();
						} else if (pendingUrlLoad) {
							pendingUrlLoad = false;
							progressView.reset();
						}
						progressView.setVisibility(View.VISIBLE);
						// Progress only moves forward, so a late lower report cannot shrink the
						// bar.
						if (progressView.getProgress() <= newProgress) {
							progressView.setProgress(newProgress);
						}
					} else {
						progressView.setVisibility(View.INVISIBLE);
					}
				}
			});
			// The WebViewClient counts history, intercepts non-web schemes and stream app URLs,
			// syncs title and forward button, and asks about certificate errors.
			w.setWebViewClient(new WebViewClient() {
				@Override
				public void doUpdateVisitedHistory(WebView view, String url,
												   boolean isReload) {
					super.doUpdateVisitedHistory(view, url, isReload);

					if (clearHistoryPending) {
						clearHistoryPending = false;
						view.clearHistory();
					}

					// Entries are counted only after a touch recorded lastUrl; onRestart steps
					// back this many entries.
					if (!TextUtils.isEmpty(lastUrl)) {
						historyDelta++;
					}

				}

				@Override
				public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
					return super.shouldInterceptRequest(view, url);
				}

				@Override
				public boolean shouldOverrideUrlLoading(WebView view,
														String url) {
					Logger.e("BrowserActivity","QRCodeScanActivity.shouldOverrideUrlLoading(WebView view, String url)");
					Logger.e("BrowserActivity","url=" + url);
					// Lowercase is used only for prefix checks; the original URL is what gets
					// parsed and launched.
					String lowerCaseUrl = "";
					if (!TextUtils.isEmpty(url)) {
						lowerCaseUrl = url.toLowerCase();
					}
					// Non-web schemes never load in the WebView: this branch always returns true,
					// whether the scheme opens an app, shows a dialog or resolves to nothing.
					if(!TextUtils.isEmpty(lowerCaseUrl) && !url.startsWith("streamapp://") && !lowerCaseUrl.startsWith("http://") && !lowerCaseUrl.startsWith("https://") && !lowerCaseUrl.contains("streamapp://")){
						if (!TextUtils.isEmpty(lowerCaseUrl)) {
							// Whitelisted schemes launch directly; a launch failure is swallowed
							// and the navigation is still consumed.
							for (String s : mAppStreamSchemeWhiteDefaultList) {
								if (lowerCaseUrl.startsWith(s + ":")) {
									// 白名单中的应用直接启动
									try {
										Uri uri = Uri.parse(url);
										Intent toVendorApp = new Intent(Intent.ACTION_VIEW, uri);
										startActivity(toVendorApp);
									} catch (Exception e) {
									}
									return true;
								}
							}
						}

						try {
							Intent intent = null;
							if (lowerCaseUrl.startsWith("intent://")) {
								intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
								intent.addCategory("android.intent.category.BROWSABLE");
								intent.setComponent(null);
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
									intent.setSelector(null);
								}
							} else {
								Uri uri = Uri.parse(url);
								intent = new Intent(Intent.ACTION_VIEW, uri);
							}

							PackageManager packageManager = getPackageManager();
							List<ResolveInfo> resolveInfos = packageManager.
									queryIntentActivities(intent, 0);
							final Intent temp = intent;
							// A confirmation dialog is shown only when some activity resolves;
							// otherwise the navigation is silently dropped.
							boolean canStart = resolveInfos != null && resolveInfos.size() > 0;
							if (canStart) {
								String msg = "即将打开\"Android系统\"应用,\n立即打开?";
								CharSequence appName = "";
								// The app's label is shown only when exactly one activity matches;
								// with several the generic message stays.
								if (1 == resolveInfos.size()) {
									appName = resolveInfos.get(0).loadLabel(packageManager);
								}
								if (!TextUtils.isEmpty(appName)) {
									msg = appName + "\"应用,\n立即打开?";
								}
								DialogHelper.showGuideDialog(that
										, msg
										, ""
										, ""
										, new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												startActivity(temp);
											}
										}
										, null
										, null
										, null
										, false
										, 1
										, 0
										, (int)(getResources().getDisplayMetrics().widthPixels * 0.9)
								);
							}

						} catch (Exception e) {
						}
						return true;
					}

					// 是否为流应用
					if (AuditManager.getInstance(that).isAudit() && !ignoreHistory && !backFromWeb) {
						// With audit on, streamapp URLs and URLs that RulesManager maps to an app
						// id open as stream apps instead of loading.
						if (launchStreamAppUrl(url)) {
							return true;
						}

						String appId = RulesManager.getInstance(that).getAppIdByUrl(lowerCaseUrl);
						if (!TextUtils.isEmpty(appId) && StreamAppManager.getInstance() != null) {
							streamAppLaunched = true;
							startStreamApp(appId, null, url, null, null, 7, browserType);
							return true;
						}
					}

					// Any back navigation of ours has finished by this point, so the flag is
					// cleared and the WebView loads the URL itself.
					backFromWeb = false;
					pendingUrlLoad = true;
					return false;
				}

				@Override
				public void onPageFinished(WebView view, String url) {
					super.onPageFinished(view, url);

					// After a load in web mode the box shows the page title unless focused, and
					// the forward button opens or closes to match canGoForward.
					if (1 == pageMode) {
						if (!urlEditText.isFocused()) {
							String curcontent = urlEditText.getText().toString();
							String curtitle = webView.getTitle();
							if (TextUtils.isEmpty(curcontent)) {
								urlEditText.setText(curtitle);
							} else if (!curcontent.equals(curtitle)) {
								urlEditText.setText(curtitle);
							}

						}

						if (webView.canGoForward()) {
							if (!forwardVisible) {
								showForwardButton();
							}
						} else {
							if (forwardVisible) {
								hideForwardButton();
							}
						}
					}
				}

				@Override
				public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
					super.onReceivedError(view, request, error);
					if (1 == pageMode) {
						String curcontent = urlEditText.getText().toString();
						String curtitle = webView.getTitle();
						if (TextUtils.isEmpty(curcontent)) {
							urlEditText.setText(curtitle);
						} else if (!curcontent.equals(curtitle)) {
							urlEditText.setText(curtitle);
						}
					}
				}

				@Override
				public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
					// The certificate prompt appears only in web mode; OK calls proceed and
					// continues the load, the cancel button cancels the dialog.
					if (1 == pageMode) {
						final AlertDialog dialog = new AlertDialog.Builder(
								that).create();
						dialog.setIcon(android.R.drawable.ic_secure);
						dialog.setTitle("");
						dialog.setCanceledOnTouchOutside(false);
						String url = null;
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
							url = error.getUrl();
						}
						String msg = "此站点安全证书存在问题,是否继续?";
						if (!TextUtils.isEmpty(url)) {
							msg = url + "\n" + msg;
						}
						dialog.setMessage(msg);
						android.content.DialogInterface.OnClickListener clickListener = new android.content.DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0,
												int which) {
								if (which == AlertDialog.BUTTON_NEGATIVE) {
									dialog.cancel();
									dialog.dismiss();
								} else if (which == AlertDialog.BUTTON_POSITIVE) {
									handler.proceed();
									dialog.dismiss();
								}
							}
						};
						dialog.setButton(AlertDialog.BUTTON_NEGATIVE,
								that.getResources().getString(
										android.R.string.cancel), clickListener);
						dialog.setButton(AlertDialog.BUTTON_POSITIVE,
								that.getResources().getString(
										android.R.string.ok), clickListener);
						dialog.show();
					}
				}
			});
		}

		// Runs after the clients are set and relies on the webView field rather than the
		// parameter.
		removeJsInterfaces();

		// Remote WebView debugging is switched on through reflection on API 19 and up when the
		// debug flag is set or either marker file check passes.
		if ((BaseInfo.ISDEBUG || DHFile.hasFile() || new File("/sdcard/ILoveDCloud").exists())
				&& Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) { // 启动webview调试
			PlatformUtil.invokeMethod("android.webkit.WebView",
					"setWebContentsDebuggingEnabled", null,
					new Class[]{boolean.class},
					new Object[]{Boolean.valueOf(true)});
		}
	}

	private void removeJsInterfaces() {
		try {
			// Only on API 11 to 16 is each listed name removed with removeJavascriptInterface
			// through reflection; other versions skip it.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
					&& Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
				Class<?> clazz = webView.getClass();
				Method method = clazz.getMethod("removeJavascriptInterface",
						new Class[]{String.class});
				String[] jsInterfaceNames = new String[]{
						"searchBoxJavaBridge_", "accessibility",
						"ccessibilityaversal"};
				for (String name : jsInterfaceNames) {
					method.invoke(webView, name);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 点击事件响应。
	 */
	@Override
	public void onClick(View src) {
		// flag stays true only for the four quick-search buttons, which afterwards clear focus and
		// hide the keyboard; all other cases set it false.
		boolean flag = true;
		//新搜索引擎。
		if(src.getTag() != null && src.getTag() instanceof SearchRule){
			// Engine items carry their SearchRule as a tag and are routed before the id switch.
			selectEngine((SearchRule)src.getTag());
			return;
		}
		switch (src.getId()) {
			// Each share target passes voiceText as both title and content; the two numbers are
			// handed to ShareHelper unchanged.
			case R.id.shareWeixinFriendLayout:
				ShareHelper.share(that, voiceText, voiceText, 0, 2);
				dismissSharePopup();
				flag = false;
				break;
			case R.id.shareWeixinFriendCircleLayout:
				ShareHelper.share(that, voiceText, voiceText, 1, 3);
				dismissSharePopup();
				flag = false;
				break;
			case R.id.shareQQLayout:
				ShareHelper.share(that, voiceText, voiceText, 0, 1);
				dismissSharePopup();
				flag = false;
				break;
			case R.id.shareWeiboLayout:
				ShareHelper.share(that, voiceText, voiceText, 0, 4);
				dismissSharePopup();
				flag = false;
				break;
			case R.id.shareMoreLayout:
				ShareHelper.share(that, voiceText, voiceText, 0, 0);
				dismissSharePopup();
				flag = false;
				break;
			case R.id.cancle:
			case R.id.mask:
				dismissSharePopup();
				flag = false;
				break;
			// The back arrow uses the same path as the back key and finishes when nothing consumed
			// it.
			case R.id.goBackLayout:
				if (!handleBackPress()) {
					this.finish();
				}
				flag = false;
				break;
			// The box gets the current title at once; onPageFinished sets the forward page's title
			// when it arrives.
			case R.id.goForward:
				if (webView != null && webView.canGoForward()) {
					pendingUrlLoad = true;
					webView.goForward();
					urlEditText.setText(webView.getTitle());
				}
				flag = false;
				break;
			// Tapping the box while the keyboard is closed queues a focus request that also shows
			// the IME.
			case R.id.urlAddress:
				if (!keyboardShown) {
					focusUrlDelayed(0);
				}
				flag = false;
				break;
			// urlTextChanged is set first so the watcher treats the clear as a user edit; with
			// empty text requestStreamSearch hides the list.
			case R.id.delete:
				if (urlEditText != null) {
					urlTextChanged = true;
					urlEditText.setText("");
					deleteLayout.setVisibility(View.INVISIBLE);
				}
				hideAiSearchResult();
				flag = false;
				break;

			case R.id.webViewBottomTipCloseLayout:
				hideBottomTip();
				flag = false;
				break;
			case R.id.webViewBottomTipAskFriend:
				showSharePopup();
				hideBottomTip();
				flag = false;
				break;
			// Each quick-search button switches to the web page and loads the search prefix with
			// its own fixed keyword.
			case R.id.tianqi:
				switchPage(1);
				webView.loadUrl(baiduSearchUrl + "");
				break;
			case R.id.xianxing:
				switchPage(1);
				webView.loadUrl(baiduSearchUrl + "");
				break;
			case R.id.weizhang:
				switchPage(1);
				webView.loadUrl(baiduSearchUrl + "");
				break;
			case R.id.kuaidi:
				switchPage(1);
				webView.loadUrl(baiduSearchUrl + "");
				break;

			default:
				flag = false;
		}
		if (flag) {
			setUrlFocus(false);
			hideKeyboard();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back goes through handleBackPress first; only when that consumes nothing does the
		// default handling run.
		boolean handled = false;
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			handled = handleBackPress();
			if (!handled) {
				handled = super.onKeyDown(keyCode, event);
			}
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	/**
	 * Returns whether back was consumed, checking in order: open result list, open voice dialog,
	 * web history, then web page root.
	 */
	private boolean handleBackPress() {
		boolean consume = false;
		// 侧边栏处于打开状态时先关闭
		if (gestureHelper != null && gestureHelper.isOpen()) {
			// Closing the side bar does not consume back; the same press goes on to the checks
			// below.
			gestureHelper.close();
		}
		// With a result list open, back finishes when launched for a URL or keyword or when on the
		// search page; otherwise it only clears the box and list.
		if (listLayout != null && listLayout.getVisibility() == View.VISIBLE) {
			if (finishOnBack || pageMode == 0) {
				finish();
			} else {
				urlEditText.setText("");
				hideAiSearchResult();
			}

			consume = true;
		} else if (voiceDialogRoot != null && voiceDialogRoot.getVisibility() == View.VISIBLE) {
			// Back during voice input releases location without destroying the client, stops
			// recording and any semantics task, and drops the text.
			releaseLocation(false);
			hideVoiceDialog();
			cancelRecording();
			stopRecording();
			if (semanticsTask != null) {
				semanticsTask.setStop(true);
			}
			semanticsRequesting = false;
			voiceText = null;
			consume = true;
		} else if (webView != null && 1 == pageMode
				&& webView.canGoBack()) {
			// backFromWeb keeps shouldOverrideUrlLoading from launching a stream app for the
			// previous page.
			backFromWeb = true;
			pendingUrlLoad = true;
			webView.goBack();
			urlEditText.setText(webView.getTitle());
			consume = true;
		} else if (webView != null && 1 == pageMode
				&& !webView.canGoBack()) {
			// On the web page with no history left, back closes the activity.
			finish();
			consume = true;
		}
		// False only on the search page with nothing open, where the default back handling takes
		// over.
		return consume;
	}

	/**
	 * 尝试请求加载Url。
	 */
	private boolean tryLoadUrl(String url) {
		// Returns true when the text was opened as a URL or stream app, false when the caller
		// should treat it as a search.
		if (!TextUtils.isEmpty(url)) {
			String lowerCaseUrl = url.toLowerCase();
			// Explicit http or https URLs load as typed, unless audit maps them to a stream app.
			if (lowerCaseUrl.startsWith("http://") || lowerCaseUrl.startsWith("https://")) {
				if (AuditManager.getInstance(that).isAudit()) {
					String appId = RulesManager.getInstance(that).getAppIdByUrl(lowerCaseUrl);
					if (!TextUtils.isEmpty(appId)) {
						if (StreamAppManager.getInstance() != null) {
							startStreamApp(appId, null, url, null, null, 7, browserType);
							return true;
						}
					}
				}
				webView.loadUrl(url);
				return true;
			} else {
				if (url.contains(".")) {
					String optimizedUrl = "";
					if (url.indexOf(".") == url.lastIndexOf(".")) {// 只含有一个
						optimizedUrl = optimizedUrl + url;
					} else if (url.indexOf(".") != url.lastIndexOf(".")) {// 含有多个
						optimizedUrl = "http://" + url;
					} else {
						optimizedUrl = url;
					}

					// The app id lookup uses the lowercase text without the added prefix.
					if (AuditManager.getInstance(that).isAudit()) {
						String appId = RulesManager.getInstance(that).getAppIdByUrl(lowerCaseUrl);
						if (!TextUtils.isEmpty(appId)) {
							if (StreamAppManager.getInstance() != null) {
								startStreamApp(appId, null, optimizedUrl, null, null, 7, browserType);
								return true;
							}
						}
					}

					webView.loadUrl(optimizedUrl);
					return true;
				} else {
					// Text without a dot is loaded only when it fully matches urlPattern.
					Matcher matcher = urlPattern.matcher(url);
					if (matcher.matches()) {
						webView.loadUrl(url);
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Returns true when the text was consumed as an app launch, dialog or fallback search. http,
	 * https and ftp are left to tryLoadUrl.
	 */
	private boolean handleSchemeUrl(String url) {
		if (!TextUtils.isEmpty(url)) {
			String lowerCase = url.toLowerCase();
			Matcher matcher = Pattern.compile("").matcher(lowerCase);
			if (matcher.find()) {
				if (lowerCase.startsWith("streamapp://") || lowerCase.startsWith("http://")
						|| lowerCase.startsWith("https://") || lowerCase.startsWith("ftp://")) {
					if (lowerCase.startsWith("streamapp://")) {
						return launchStreamAppUrl(url);
					}
				} else {
					// 白名单机制
					boolean matched = false;
					// Whitelisted schemes open directly; if startActivity throws, the text is
					// searched on the web page instead.
					for (String s : mAppStreamSchemeWhiteDefaultList) {
						if (lowerCase.startsWith(s + ":")) {
							// 白名单中的应用直接启动
							try {
								startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
								return true;
							} catch (Exception e) {
								// On that failure path matched is set and the loop stops, so the
								// text is searched only once.
								matched = true;
								hideBottomTip();
								switchPage(1);
								setUrlFocus(false);
								webView.loadUrl(baiduSearchUrl + url);
								break;

							}
						}
					}
					if (matched) {
						return true;
					}
					// 否则提示打开外部应用
					try {
						Intent intent = null;
						// Other schemes follow the same resolve-and-confirm logic as the WebView
						// client, but an unresolvable scheme falls back to a web search of the
						// text.
						if (lowerCase.startsWith("intent://")) {
							intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
							intent.addCategory("android.intent.category.BROWSABLE");
							intent.setComponent(null);
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
								intent.setSelector(null);
							}
						} else {
							Uri uri = Uri.parse(url);
							intent = new Intent(Intent.ACTION_VIEW, uri);
						}
						PackageManager packageManager = getPackageManager();
						List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(intent, 0);
						final Intent temp = intent;
						boolean canStart = resolveInfos != null && resolveInfos.size() > 0;
						if (canStart) {
							// 外部应用
							String msg = "即将打开\"Android系统\"应用,\n立即打开?";
							CharSequence appName = "";
							if (1 == resolveInfos.size()) {
								appName = resolveInfos.get(0).loadLabel(packageManager);
							}
							if (!TextUtils.isEmpty(appName)) {
								msg = appName + "\"应用,\n立即打开?";
							}
							DialogHelper.showGuideDialog(that
									, msg
									, ""
									, ""
									, new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											startActivity(temp);
										}
									}
									, null
									, null
									, null
									, false
									, 1
									, 0
									, (int)(getResources().getDisplayMetrics().widthPixels * 0.9)
							);
						} else {
							hideBottomTip();
							switchPage(1);
							setUrlFocus(false);
							webView.loadUrl(baiduSearchUrl + url);
						}

					} catch (Exception e) {
					}
					// Every non-web scheme is reported as handled, even when an exception was
					// swallowed.
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * 基于URL scheme来启动流应用。
	 */
	private boolean launchStreamAppUrl(final String url) {
		try {
			if (!TextUtils.isEmpty(url)) {
				url.toLowerCase();
				if (url.startsWith("streamapp://")) {
					// The app id comes from the intent data; a test-run extra marks the app in
					// BaseInfo.sAppIsTests, otherwise its old test mark is removed.
					if (AuditManager.getInstance(that).isAudit()) {
						Intent intent = new Intent();
						intent.setData(Uri.parse(url));
						String appId = StreamAppUtils.getAppId(intent);
						if (!TextUtils.isEmpty(appId)) {
							if (intent.hasExtra("")
									&& intent.getBooleanExtra("", false)) {
								BaseInfo.sAppIsTests.put(appId, "");
								intent.putExtra("", true);
							} else {
								// 如果没有检测到是测试运行则删除之前保存的测试标识，下次按正常模式运行appId
								BaseInfo.sAppIsTests.remove(appId);
							}
							// The start source 7 and browser launcher tag go both into the intent
							// extras and into startStreamApp's arguments.
							intent.putExtra("__start_from__", 7);
							intent.putExtra("__launcher__", browserType);
							startStreamApp(appId, null, null, null, intent, 7, browserType);
							return true;
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	private void switchPage(int mode) {
		switch (mode) {
			case 0:
				searchLayout.setVisibility(View.VISIBLE);
				webViewContent.setVisibility(View.INVISIBLE);
				// Leaving the web page hides and resets the progress bar so the next page starts
				// at zero.
				if (progressView != null) {
					progressView.setVisibility(View.INVISIBLE);
					progressView.reset();
				}
				// 隐藏侧边栏
				gestureHelper.setBarVisibility(View.INVISIBLE);
				break;
			case 1:
				searchLayout.setVisibility(View.INVISIBLE);
				webViewContent.setVisibility(View.VISIBLE);
				if (progressView != null) {
					progressView.setVisibility(View.VISIBLE);
				}
				// 显示侧边栏
				gestureHelper.setBarVisibility(View.VISIBLE);

				hideAiSearchResult();
				break;
		}
		// Any other mode value only changes pageMode and leaves the views as they are.
		// gestureHelper is used without a null check, so this must not run before
		// initGestureHelper.
		pageMode = mode;
	}

	private void setUrlFocus(boolean focus) {
		if (focus) {
			// While the box has focus the button row is not focusable, keeping focus on the box.
			buttonLayout.setFocusable(false);
			buttonLayout.setFocusableInTouchMode(false);

			urlEditText.requestFocus();
			// 光标自动移动到文字末尾
			if (!TextUtils.isEmpty(urlEditText.getText().toString())) {
				urlEditText.setSelection(urlEditText.getText().toString().length());
			}

		} else {
			// Making the button row focusable gives clearFocus a place to move focus, so the box
			// really loses it and its focus-loss branch runs.
			buttonLayout.setFocusable(true);
			buttonLayout.setFocusableInTouchMode(true);
			urlEditText.clearFocus();
		}
	}

	/**
	 * Voice results may arrive off the main thread, so the work runs directly on the main thread
	 * or is posted with runOnUiThread.
	 */
	private void searchOrLoad(final String query) {
		Runnable searchOrLoadRunnable = new Runnable() {
			@Override
			public void run() {
				if (webView != null && !TextUtils.isEmpty(query)) {
					setUrlFocus(false);
					switchPage(1);
					hideKeyboard();

					if (!handleSchemeUrl(query)) {
						if (!tryLoadUrl(query)) {
							webView.loadUrl(baiduSearchUrl + query);
							showBottomTip();
						}
					}
				}
			}
		};
		// Same order as the search key: scheme, then URL, then a web search with the bottom tip.
		if (Looper.getMainLooper() == Looper.myLooper()) {
			searchOrLoadRunnable.run();
		} else {
			this.runOnUiThread(searchOrLoadRunnable);
		}
	}

	/**
	 * Empty text is ignored; the caret moves to the end only while the box is focused.
	 */
	private void searchBoxSetText(String text) {
		if (!TextUtils.isEmpty(text) && urlEditText != null) {
			urlEditText.setText(text);
			if (urlEditText.isFocused()) {
				urlEditText.setSelection(text.length());
			}
		}
	}

	/**
	 * Resets the voice button and tip and clears voiceResultPending, so a later showSearchPanel
	 * does not reopen the dialog.
	 */
	private void hideVoiceDialog() {
		Logger.e("BrowserActivity","BrowserActivity.hideVoiceDialogView()");
		voiceResultPending = false;
		voiceTipText.setText("按住说话，搜一下");
		voiceTipButton.setSelected(false);
		hideVoiceLoading();
		hideLoadingAnimation();
		hideVoiceHelp();
		if(voiceDialogRoot != null)
		voiceDialogRoot.setVisibility(View.INVISIBLE);
	}

	@Override
	public void finish() {
		// overridePendingTransition right after super.finish sets the exit animation, with no
		// enter animation.
		super.finish();
		if (-1 != closeAnimation) {
			overridePendingTransition(0, closeAnimation);
		} else {
			overridePendingTransition(0, R.anim.dcloud_slide_right_out);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			DownloadUtil.unDownloadUtil(that);
		} catch (Exception e) {
		}

		// Queued voice messages are dropped before the handler is released, so none run against a
		// destroyed activity.
		handler.removeCallbacksAndMessages(null);
		handler = null;
		if (semanticsTask != null) {
			// just set stop. we can't interrupt it
			semanticsTask.setStop(true);
		}
		semanticsTask = null;
		// Pending network callbacks are removed so a late semantics or search response cannot
		// reach the activity.
		if (netRequest != null) {
			netRequest.removeCallbacksAndMessages(null);
		}
		netRequest = null;
		if(gestureHelper != null){
			gestureHelper.destroy();
		}
		gestureHelper = null;
		if (focusRunnable != null) {
			focusRunnable.setCancelled(true);
		}
		focusRunnable = null;
		try {
			// The WebView is detached and its listeners cleared before destroy, so it holds no
			// reference back to the activity.
			if (webView != null) {
				if (webView.getParent() != null) {
					((ViewGroup) webView.getParent()).removeView(webView);
				}
				webView.setActivity(null);
				webView.setTouchListener(null);
				webView.clearHistory();
				webView.clearCache(true);
				webView.destroy();
			}
			webView = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (engineItemsList != null) {
			engineItemsList.clear();
		}
		engineItemsList = null;
		currentEngine = null;
		buttonLayout = null;
		lastUrl = null;
		historyDelta = 0;
		finishOnBack = false;
		if(listLayout != null && listLayout.getBackground() != null){
			listLayout.getBackground().setCallback(null);
		}
		listLayout = null;
		// true here also destroys the location client, unlike the back-key path.
		releaseLocation(true);
		if(aiSearchAdapter != null){
			aiSearchAdapter.release();
		}
		aiSearchAdapter = null;
	}
	
	/**
	 * Unregisters and stops any running location request; release additionally destroys the
	 * client, and the field is always cleared.
	 */
	private void releaseLocation(boolean release){
		if (locationClient != null) {
            if(locationListener != null){
				locationClient.unRegisterLocationListener(locationListener);
			}
			locationListener = null;
			locationClient.stopLocation();
			if(release){
				locationClient.onDestroy();
			}
        }
		locationClient = null;
	}
	
	/**
	 * Opens the forward button by animating its width from 0 to iconSize over 120 ms.
	 */
	private void showForwardButton() {
		forwardVisible = true;
		goForwardButton.setVisibility(View.VISIBLE);
		createWidthAnimator(goForwardButton, 0, iconSize).start();
	}

	/**
	 * The button stays VISIBLE at width 0 after closing, so showForwardButton only has to animate
	 * it open again.
	 */
	private void hideForwardButton() {
		forwardVisible = false;
		createWidthAnimator(goForwardButton, iconSize, 0).start();
	}

	/**
	 * 启动流应用。
	 */
	private void startStreamApp(String appId, String wgtPath, String path, String autoParameterSource, Intent intent, int startFrom, String launcher) {
		// Does nothing when the stream app manager is missing or the app id is empty; the other
		// arguments are passed through unchanged.
		if (StreamAppManager.getInstance() != null && !TextUtils.isEmpty(appId)) {
			StreamAppManager.getInstance().startApplicationMultiParames(appId, wgtPath, path, autoParameterSource, intent, startFrom, launcher);
		}
	}

	/**
	 * 带来源启动流应用。
	 */
	private void startStreamAppWithSource(String appId, String wgtPath, String path, String autoParameterSource, Intent intent, int startFrom, String launcher, String streamAppSource) {
		if (StreamAppManager.getInstance() != null && !TextUtils.isEmpty(appId)) {
			StreamAppManager.getInstance().startApplicationMultiParames(appId, wgtPath, path, autoParameterSource, intent, startFrom, launcher,streamAppSource);
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results with a "text" extra come from the voice help screen; all others are forwarded to
		// the registered system event listeners.
		if(data != null){
			// Non-empty help text goes straight into the semantics request with voiceResultPending
			// set; empty text closes the dialog.
			if(data.hasExtra("text")){
				// 从语音帮助界面返回
				resumeRefresh = true;
				voiceHelpOpened = false;
				String text = data.getStringExtra("text");
				if(!TextUtils.isEmpty(text)){
					voiceResultPending = true;
					voiceText = text;
					requestTextSemantics(text);
				}else{
					hideVoiceDialog();
					voiceResultPending = false;
				}
			}else{
        	callSysEventListener(ISysEventListener.SysEventType.onActivityResult,
        			new Object[] { requestCode, resultCode, data });
			}
        }
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Runs only when returning in web mode with audit on after a link launched a stream app,
		// and a touched page was recorded.
		if (AuditManager.getInstance(that).isAudit() && 1 == pageMode && streamAppLaunched && !TextUtils.isEmpty(lastUrl)) {

			// If the WebView is still on the touched page there is nothing to undo.
			if (lastUrl.equals(webView.getUrl())) {
				historyDelta = 0;
				return;
			}

			// Steps back one entry per counted history update, for example two goBack calls for
			// historyDelta 2; ignoreHistory keeps those navigations from relaunching a stream app.
			while (historyDelta > 0) {
				if (webView.canGoBack()) {
					ignoreHistory = true;
					webView.goBack();
				}
				historyDelta--;
			}
			ignoreHistory = false;
			lastUrl = null;
		}
		historyDelta = 0;
	}

	/**
	 * Puts voice semantics results in the list: the app adapter replaces the stream search
	 * adapter, whose items are emptied first.
	 */
	private void showAiSearchResult(List<AIStreamAppBean> datas, HashMap<String, Environment> envMap) {
		Logger.e("BrowserActivity","BrowserActivity.showAiSearchResult(List<AIStreamAppBean> datas)");
		if(datas != null){
			if(aiSearchAdapter == null){
				aiSearchAdapter = new StreamAppAdapter(that);
				aiSearchAdapter.setItemClickListener(this);
			}
			if(!(listView.getAdapter() instanceof StreamAppAdapter)){
				if(listView.getAdapter() instanceof StreamSearchAdapter){
					streamSearchAdapter.setItems(new ArrayList<>());
				}
				listView.setAdapter(aiSearchAdapter);
			}
			aiSearchAdapter.setAppList(datas);
			aiSearchAdapter.setEnvironments(envMap);
			
			if(listLayout != null && listLayout.getVisibility() != View.VISIBLE){
				listLayout.setVisibility(View.VISIBLE);
			}
			updateAiListHeight();
		}
	}

	private void hideAiSearchResult() {
		if(listLayout != null && listLayout.getVisibility() == View.VISIBLE){
			if(listView != null){
				if(listView.getAdapter() instanceof StreamSearchAdapter){
					streamSearchAdapter.clearItems();
				}
				if(listView.getAdapter() instanceof StreamAppAdapter){
					aiSearchAdapter.clearList();
				}
			}

		// The list is hidden only when it was visible, after whichever adapter is attached has
		// been cleared.
		listLayout.setVisibility(View.INVISIBLE);}
	}

	/**
	 * Sizes the result list for the keyboard state; it does nothing unless the list is visible.
	 */
	private void updateAiListHeight() {
		Logger.e("BrowserActivity","BrowserActivity.changeAiSearchResultAppListHeight()");
		if(listLayout != null && listLayout.getVisibility() == View.VISIBLE){
			ViewGroup.LayoutParams params = listView.getLayoutParams();
			if(keyboardShown){
				if(-1 == aiListHeight || heightDirty){
					heightDirty = false;
					// The height is the voice dialog root height minus 43dp plus 45dp; at density
					// 2 with a 1000 px root that is 1000 - 86 + 90 = 1004 px.
					aiListHeight = voiceDialogRoot.getHeight() - Utilities.pxFromDp(43, getResources().getDisplayMetrics()) + Utilities.pxFromDp(45, getResources().getDisplayMetrics());
				}

				// While the keyboard is up the adapters add their footer or app item, and these
				// are removed again in wrap-content mode.
				if(-2 != aiListHeight){
					if(listView.getAdapter() instanceof StreamAppAdapter){
						aiSearchAdapter.addFooter();
					}
					if(listView.getAdapter() instanceof StreamSearchAdapter){
						streamSearchAdapter.addAppItem();
					}
				}
				// Setting the same height again would only cause a relayout, so it returns early.
				if(params.height == aiListHeight){
					return;
				}
				params.height = aiListHeight;
			}else{
				// Without the keyboard the list wraps its content; if it already does, nothing
				// changes.
				if(params.height == ViewGroup.LayoutParams.WRAP_CONTENT){
					return;
				}
				if(listView.getAdapter() instanceof StreamAppAdapter){
					aiSearchAdapter.removeFooter();
				}
				if(listView.getAdapter() instanceof StreamSearchAdapter){
					streamSearchAdapter.removeAppItem();
				}
				params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			}
			listView.setLayoutParams(params);
		}
	}

	private void hideKeyboard() {
		// 隐藏键盘
		InputMethodManager imm = (InputMethodManager) that.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm.isActive()) {
			// Any view's window token works here; the WebView's is used because it is always
			// attached.
			imm.hideSoftInputFromWindow(webView.getApplicationWindowToken(), 0);
		}
	}

	/**
	 * Replaces focusRunnable without cancelling the old one, so callers that need a single pending
	 * request cancel it first.
	 */
	private void focusUrlDelayed(long delay) {
		focusRunnable = new FocusRequester(urlEditText);
		if (0 == delay) {
			urlEditText.post(focusRunnable);
		} else {
			urlEditText.postDelayed(focusRunnable, delay);
		}
	}

	/**
	 * 选择搜索引擎。
	 */
	private void selectEngine(SearchRule engine){
		// Items are matched by caption, not identity; currentEngine is set even when no item
		// matches.
		if(engineItemsList != null && engine != null){
			for(LinearLayout l : engineItemsList){
				boolean select = false;
				if(l.getTag() != null && l.getTag() instanceof SearchRule){
					// Selection state is set on each ImageView child, so the radio icon shows
					// which engine is current.
					if(engine.getCaption().equals(((SearchRule) l.getTag()).getCaption())){
						select = true;
					}
				}
				for(int i=0; i<l.getChildCount(); i++){
					View v = l.getChildAt(i);
					if(v != null && v instanceof ImageView){
						if(select){
							v.setSelected(select);
						}else{
							v.setSelected(select);
						}
					}
				}
			}

			// 记录当前搜索引擎
			currentEngine = engine;
		}
	}

	/**
	 * 为指定View创建宽度渐变动画
	 */
	private ValueAnimator createWidthAnimator(final View target, int startWidth, int endWidth) {
		// Each frame writes the animated value into the layout width and requests a layout.
		if (target == null) {
			return null;
		}
		ValueAnimator animator = ValueAnimator.ofInt(startWidth, endWidth);
		animator.setDuration(120);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator updatedAnimation) {
				int value = (Integer) updatedAnimation.getAnimatedValue();
				target.getLayoutParams().width = value;
				target.requestLayout();
			}
		});
		return animator;
	}

	/**
	 * 创建搜索引擎切换选项
	 */
	private LinearLayout createEngineItem(SearchRule rule, int pos) {
		// Returns null for a null rule; the item carries the rule as its tag so onClick can select
		// it.
		LinearLayout layout = null;
		if (rule != null) {
			layout = new LinearLayout(that);
			layout.setGravity(Gravity.CENTER_VERTICAL);
			layout.setOrientation(LinearLayout.HORIZONTAL);
			layout.setTag(rule);
			layout.setOnClickListener(this);

			ImageView icon = new ImageView(that);
			icon.setBackgroundDrawable(getResources().getDrawable(R.drawable.browser_radio_button));
			int margin = PdrUtil.pxFromDp(12, getResources().getDisplayMetrics());
			LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			iconParams.bottomMargin = margin;
			iconParams.topMargin = margin;
			// Items after the first get a 17dp left gap so the four options are spaced apart in
			// the row.
			if (pos > 0) {
				iconParams.leftMargin = PdrUtil.pxFromDp(17, getResources().getDisplayMetrics());
			}
			iconParams.gravity = Gravity.CENTER_VERTICAL;
			layout.addView(icon, iconParams);

			TextView title = new TextView(that);
			title.setText(rule.getCaption());
			title.setTextSize(12);
			title.setTextColor(Color.parseColor(""));
			title.setGravity(Gravity.CENTER_VERTICAL);
			title.setSingleLine();
			title.setLines(1);
			title.setEllipsize(TextUtils.TruncateAt.END);
			LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			titleParams.rightMargin = margin;
			titleParams.leftMargin = margin;
			titleParams.gravity = Gravity.CENTER_VERTICAL;
			layout.addView(title, titleParams);
		}
		return layout;
	}

	/**
	 * Focus request that can be cancelled after posting: run checks the flag, so a cancelled
	 * request does nothing.
	 */
	static class FocusRequester implements Runnable {
		private boolean cancelled;
		/**
		 * A SoftReference so a pending request does not keep the view alive by itself.
		 */
		private SoftReference<View> viewRef;

		public FocusRequester(View viewRef) {
			this.viewRef = new SoftReference<View>(viewRef);
		}

		public void setCancelled(boolean cancelled) {
			this.cancelled = cancelled;
		}

		@Override
		public void run() {
			if (viewRef != null && viewRef.get() != null && !cancelled) {
				viewRef.get().requestFocus();
				DeviceInfo.showIME(viewRef.get());
			}
		}
	}

	/**
	 * Thin progress line across the screen top that moves toward the reported progress in small
	 * steps and fades out once full.
	 */
	static class ProgressBarView extends View {
		float barHeight;
		int top = 0;
		Paint paint = new Paint();
		int width;
		int progress;
		int currentWidth = 0;
		int targetWidth = 0;
		/**
		 * Alpha of the bar's color; fadeOut lowers it and reset restores it to fully opaque.
		 */
		int alpha = 0xff;

		/**
		 * The width is the screen width in pixels and the height is 2dp, independent of the
		 * parent's size.
		 */
		ProgressBarView(Context context) {
			super(context);
			width = context.getResources().getDisplayMetrics().widthPixels;
			barHeight = PdrUtil.pxFromDp(2,
					getResources().getDisplayMetrics());
		}

		public void reset() {
			alpha = 0xff;
			currentWidth = 0;
			targetWidth = 0;
			progress = 0;
		}

		public int getProgress() {
			return progress;
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			setMeasuredDimension(width, top + (int) barHeight);
		}

		/**
		 * After 50 ms, alpha drops by 5 every 5 ms; from 255 that takes 51 steps, then the view
		 * removes itself from its parent.
		 */
		void fadeOut() {
			postDelayed(new Runnable() {
				@Override
				public void run() {
					alpha -= 5;
					if (0 < alpha) {
						postDelayed(this, 5);
					} else {
						ViewGroup vp = (ViewGroup) getParent();
						if (vp != null)
							vp.removeView(ProgressBarView.this);
					}
					invalidate();
				}
			}, 50);
		}

		void setProgress(int progress) {
			this.progress = progress;
			// The target width is proportional to progress, for example 1080 * 50 / 100 = 540 px.
			int w = width * progress / 100;
			// A new stepping loop starts only when the bar has caught up, so at most one loop
			// runs; a running loop just picks up the new target.
			if (currentWidth >= targetWidth) {
				postDelayed(new Runnable() {
					@Override
					public void run() {
						// The step is a tenth of the remaining distance clamped to 1..10 px; with
						// 540 px left the first step is 10 px, every 5 ms.
						int step = (targetWidth - currentWidth) / 10;
						if (10 < step)
							step = 10;
						else if (step < 1)
							step = 1;
						currentWidth += step;
						if (targetWidth > currentWidth) {
							postDelayed(this, 5);
						} else if (targetWidth >= width) {
							fadeOut();
						}
						invalidate();
					}
				}, 5);
			}
			targetWidth = w;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			// The bar is a fixed green whose alpha follows the fade.
			paint.setColor(Color.argb(alpha, 0, 0x99, 0x44));
			canvas.drawRect(0, top, currentWidth, top + barHeight, paint);
		}
	}

	/**
	 * Each touch on the page records the current URL and restarts the history count used by
	 * onRestart.
	 */
	@Override
	public void onTouch(MotionEvent event) {
		// 记录当前页面，用于返回时回退历史
		lastUrl = webView.getUrl();
		historyDelta = 0;
	}

	/**
	 * Returns false when the intent is null or the start throws.
	 */
	@Override
	public boolean startActivityByIntent(Intent intent) {
		if (intent != null) {
			try {
				startActivity(intent);
				return true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return false;
	}
	
	//============================== 侧边栏回调 ====================================
	@Override
	public boolean onClickHome() {
		// The side bar's home button and its close both simply finish the activity.
		this.finish();
		return true;
	}

	/**
	 * Sends the page title and URL as a favorite broadcast; setPackage limits delivery to this
	 * app's own receivers.
	 */
	@Override
	public boolean onClickFavorite() {
		Intent intent = new Intent();
		intent.putExtra("Name", webView.getTitle());
		intent.putExtra("Data", webView.getUrl());
		intent.putExtra("Type", 3);
		intent.setAction("SIDE_BAR_FAVORITE_BROAD_CAST");
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
		Toast.makeText(BrowserActivity.this, "已添加至流应用收藏夹", Toast.LENGTH_SHORT).show();

		return true;
	}

	@Override
	public boolean onClickShare() {
		Streamapp_Share share = new Streamapp_Share(null);

		try {
			// Shares the page with its title as both title and content and its URL as href.
			JSONObject shareSpec = new JSONObject();
			shareSpec.put("title", webView.getTitle());
			shareSpec.put("content", webView.getTitle());
			shareSpec.put("href", webView.getUrl());
			share.sendShare(BrowserActivity.this, shareSpec);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}

	@Override
	public boolean onClickRefresh() {
		if (1 == pageMode) {
			webView.reload();
		}
		return true;
	}

	@Override
	public boolean onClose() {
		this.finish();
		return true;
	}

	//============================== 流应用扩展条目回调 ====================================
	@Override
	public void onItemClick(String appId, String packageName, String namespce, String configAlias) {
		// Sets the flags so the next onResume does not refocus for the search page but does
		// refocus through resumeRefresh, drops stored resume work, and starts the app with source
		// 10 and the speech launcher tag.
		fromStreamApp = true;
		resumeRefresh = true;
		pendingRunnable = null;
        startStreamApp(appId, packageName, namespce, configAlias, null, 10, speechType);
	}
	
	/**
	 * Stores the adapter's settings work so it runs on the next onResume.
	 */
	@Override
	public void onOpenAssistSetting(Runnable run) {
		pendingRunnable = run;
	}

	@Override
	public void onStreamSearchAdapterItemClick(String appId, String packageName, String namespce, String configAlias, String streamsearchSource, String streamsearchType){
		fromStreamApp = true;
		resumeRefresh = true;

		// streamsearchType chooses between starting through AppManager with an intent carrying app
		// id, uri, caller package and name, and starting a stream app with the engines launcher
		// and streamAppPrefix source.
		if("".equalsIgnoreCase(streamsearchType)) {
			Intent intent = new Intent();
			intent.putExtra("appid", appId);
			intent.putExtra("uri", namespce);
			intent.putExtra("__source_pn__", getPackageName());
			intent.putExtra("appName", packageName);
			AppManager.getInstance(this).startApp(this, intent);
		} else if("".equalsIgnoreCase(streamsearchType)) {
			startStreamAppWithSource(appId, packageName, namespce, configAlias, null, 9, enginesType, streamAppPrefix);
		}
	}

	@Override
	public void onCustomEditTextChanged() {
		Logger.e("BrowserActivity","BrowserActivity.onCustomEditTextSetText()");
		// Marks the next text change as user input, which enables suggestions and stream search in
		// afterTextChanged.
		urlTextChanged = true;
	}

	@Override
	public void onSuccess(BaseResponse response) {
		Logger.e("BrowserActivity","BrowserActivity.onSuccess(NetBaseResponse response)");
		// Dispatches on the response type; unknown types are ignored.
		if (response instanceof SemanticsRequestResponse) {
			handleSemanticsResponse((SemanticsRequestResponse) response);
		} else if (response instanceof StreamSearchResponse) {
			handleStreamSearchResponse((StreamSearchResponse) response);
		}
	}
	
	private void handleSemanticsResponse(final SemanticsRequestResponse response) {
		semanticsRequesting = false;
		if (response != null) {
			// A response that arrives after the user cancelled or opened help only closes the
			// dialog.
			if (cancelVoiceSlide || voiceHelpOpened) {
				hideVoiceDialog();
				return;
			}
			// A ready response ends the session with no further action.
			if (response.isReady()) {
				hideVoiceDialog();
				return;
			}
			List<AIStreamAppBean> datas = response.getStreamApps();
			String text = response.getText();
			// Empty recognised text from the service falls back to the local voiceText.
			if (TextUtils.isEmpty(text) && !TextUtils.isEmpty(voiceText)) {
				text = voiceText;
			}
			heightDirty = true;
			searchBoxSetText(text);
			if (datas != null && !datas.isEmpty()) {
				// More than one app shows the choice list; exactly one is launched directly.
				if (1 < datas.size()) {
					hideVoiceDialog();
					hideBottomTip();
					showAiSearchResult(datas, response.getEnvironments());
					return;
				} else {
					hideAiSearchResult();
					hideBottomTip();
					hideKeyboard();
					fromStreamApp = true;
					final AIStreamAppBean app = datas.get(0);
					if (app != null) {
						// When the app needs current-location values, a location request runs
						// first and launching continues in its listener.
						final HashMap<String, Environment> envKeys = AddressHelper.copyCurrentLocationKeys(app.getEnvironments(), response.getEnvironments());
						if (envKeys != null && envKeys.size() > 0) {
							locationListener = new AMapLocationListener() {
								@Override
								public void onLocationChanged(AMapLocation aMapLocation) {
									// The listener unregisters on its first callback, so one
									// location fix is handled. Values are filled only for error
									// code 0, and the launch goes ahead either way.
									locationClient.unRegisterLocationListener(locationListener);
									hideVoiceDialog();
									if (aMapLocation.getErrorCode() == 0) {
										AddressHelper.fillLocationValues(app, envKeys, aMapLocation);
									}
									handleSemanticsCandidates(app, response);
								}
							};
							// The call returns here; the listener finishes the work once a
							// location arrives.
							locationClient = AMapGeoManager.getInstance(that).startLocating(false, 2000, locationListener);
							return;
						} else {
							hideVoiceDialog();
							handleSemanticsCandidates(app, response);
						}
					}
				}
			} else {
				// No apps in the response means the text is searched or loaded like typed input.
				hideVoiceDialog();
				searchOrLoad(text);
			}
		} else {
			hideVoiceDialog();
		}

		// Reached only on paths that did not return early: a single app launched without location,
		// no apps, or a null response.
		hideAiSearchResult();
	}
	
	private void handleStreamSearchResponse(StreamSearchResponse response) {

		// A result is applied only if its query still equals the box text, so for example a late
		// answer for "ab" after typing "abc" hides the list instead.
		if (response != null && !TextUtils.isEmpty(response.getQuery()) && response.getQuery().equals(urlEditText.getText().toString()) && response.getResults() != null && response.getResults().size() > 0) {
			if(streamSearchAdapter == null){
				streamSearchAdapter = new StreamSearchAdapter(that);
				streamSearchAdapter.setOnItemClickListener(this);
			}
			// The stream search adapter replaces whatever adapter the list had.
			if(!(listView.getAdapter() instanceof StreamSearchAdapter)){
				if(listView.getAdapter() instanceof StreamSearchAdapter){
					aiSearchAdapter.setAppList(new ArrayList<AIStreamAppBean>());
				}
				listView.setAdapter(streamSearchAdapter);
			}

			streamSearchAdapter.setItems(response.getResults());
			
			if(listLayout != null && listLayout.getVisibility() != View.VISIBLE){
				listLayout.setVisibility(View.VISIBLE);
			}
			updateAiListHeight();
		} else {
			hideAiSearchResult();
		}
	}

	/**
	 * Semantics failures reset the voice state and show a toast; any failure also hides the result
	 * list.
	 */
	@Override
	public void onFail(BaseResponse response) {
		if (response instanceof SemanticsRequestResponse) {
			semanticsRequesting = false;
			hideLoadingAnimation();
			hideVoiceDialog();
			voiceText = null;
			AddressHelper.showSemanticFailedToast(that);
		}

		hideAiSearchResult();
	}

	private void handleSemanticsCandidates(TreeNode app, SemanticsRequestResponse response) {
		// checkAddressSettings either reports that the app can start (first non-zero, second
		// optionally naming a different node) or shows an address dialog whose listener starts it
		// later.
		Pair<Integer, TreeNode> pair = AddressHelper.checkAddressSettings(that, app, app.getEnvironments(), response.getEnvironments(), new AddressHelper.AddressDialogListener() {
			@Override
			public void onDialogCancel(TreeNode node) {
				// Cancelling the address dialog starts the app at once with the existing values.
				onItemClick(node.getAppId(), node.getSummary(), node.getWebUrl(), node
						.getPackageUrl());
			}

			@Override
			public void onDialogOk(final TreeNode node, final HashMap<String, Environment> envKeys) {
				// OK defers filling the home and work addresses and the launch until the next
				// onResume.
				pendingRunnable = new Runnable() {
					@Override
					public void run() {
						AddressHelper.fillHomeWorkAddresses(that, node, envKeys);
						onItemClick(node.getAppId(), node.getSummary(), node.getWebUrl(), node
								.getPackageUrl());
					}
				};
			}
		});

		// Non-zero first means no dialog was needed; the returned node replaces the original when
		// present.
		if (0 != pair.first) {
			TreeNode targetNode = app;
			if (pair.second != null) {
				targetNode = pair.second;
			}
			onItemClick(targetNode.getAppId(), targetNode.getSummary(), targetNode.getWebUrl(), targetNode
					.getPackageUrl());
		}
	}

	/**
	 * Partial results are shown live in the dialog title while the user is still speaking.
	 */
	private void showVoicePartialResult(String text) {
		Logger.e("BrowserActivity","BrowserActivity.handleVoiceToTextrPartialResultString text)");
		Logger.e("BrowserActivity","text=" + text);
		if (voiceDialogTitle != null) {
			voiceDialogTitle.setText(text);
		}
	}

	/**
	 * 处理语音识别的结果
	 */
	private void handleVoiceFinalResult(String text) {
		Logger.e("BrowserActivity","BrowserActivity.handleVoiceToTextFinalResult text)");
		Logger.e("BrowserActivity","text=" + text);
		if (voiceDialogTitle != null) {
			voiceDialogTitle.setText(text);
		}
		// Marked even when cancelled, so ACTION_UP knows a result already arrived.
		voiceHasResult = true;
		if (!cancelVoiceSlide && !voiceHelpOpened) {
			voiceText = text;
			Logger.e("BrowserActivity","isVoiceTouchUp=" + voiceTouchUp);
			// If the finger is already up, the request goes out now; otherwise ACTION_UP sends it.
			if (voiceTouchUp) {
				Logger.e("BrowserActivity","isRequestTextSemantics=" + semanticsRequesting);
				if (!semanticsRequesting) {
					Logger.e("BrowserActivity","mVoice2TextResult=" + voiceText);
					if (!TextUtils.isEmpty(voiceText)) {
						requestTextSemantics(voiceText);
					} else {
						hideVoiceDialog();
						toast = AddressHelper.showNoSpeechToast(that);
					}
				}
			}
		}
	}

	/**
	 * 发送语音的实时音量的反馈
	 */
	private void sendVoiceVolume(int volume) {
		// The raw volume is mapped to a level by AddressHelper.getBucket and delivered as message
		// 102 after 50 ms.
		int level = AddressHelper.getBucket(volume);
		Message msg = Message.obtain();
		msg.obj = level;
		msg.what = 102;
		handler.sendMessageDelayed(msg, 50);
	}

	/**
	 * 语音识别出错的处理
	 */
	private void handleVoiceError(int errorCode, String errorMsg) {
		Logger.e("BrowserActivity","BrowserActivity.handleVoiceToTextError(int errorCode,String errorMsg)");
		Logger.e("BrowserActivity","errorCode=" + errorCode);
		Logger.e("BrowserActivity","errorMsg=" + errorMsg);
		// Only error code 1 retries, and only while the finger is still down; every other code
		// ends the session.
		boolean shouldRetry = false;
		switch (errorCode) {
			case 1:
				shouldRetry = true;
				break;
			case 2:
				break;
			case 3:
				break;
			case 4:
				break;
			case 5:
				break;
			case 6:
				break;
			case 7:
				break;
			case 8:
				break;
			case 9:
				break;
			default:
				break;
		}
		// The no-voice timeout is cleared in every case, since a retry or a closed dialog makes it
		// stale.
		handler.removeMessages(101);

		if (voiceListening && shouldRetry) {
			// retry
			resetVoiceDialog();
			voiceDialogRoot.setVisibility(View.VISIBLE);
			startRecognition();

		} else {
			hideVoiceDialog();
			// Code 7 shows the no-speech toast, kept in toast so the next press can cancel it;
			// other codes show the recognition-failed toast.
			if (7 == errorCode) {
				toast = AddressHelper.showNoSpeechToast(that);
			} else {
				AddressHelper.showRecognitionFailedToast(that);
			}
		}
	}

	/**
	 * Punctuation is stripped before the text is shown and sent; the answer comes back through
	 * netRequest to onSuccess or onFail.
	 */
	private void requestTextSemantics(String text) {
		Logger.e("BrowserActivity","BrowserActivity.requestTextSemantics(String text)");
		Logger.e("BrowserActivity","开始语义理解[" + text + "]");
		if (!TextUtils.isEmpty(text)) {
			String afterPunc = AddressHelper.removePunctuation(text);
			hideVoiceLoading();
			hideVoiceHelp();
			showLoadingAnimation(afterPunc);

			// The request starts only when not cancelled, not in help and none is in flight;
			// semanticsRequesting then blocks duplicates until a response or failure.
			if (!cancelVoiceSlide && !voiceHelpOpened && !semanticsRequesting) {
				semanticsRequesting = true;
				if (!TextUtils.isEmpty(afterPunc)) {
					semanticsTask = new SemanticsQueryRunnable(netRequest, afterPunc);
					ThreadPool.self().addThreadTask(semanticsTask);
				}
			}
		}
	}

	/**
	 * 尝试从网络获取流应用查询
	 */
	private void requestStreamSearch(String text){
		// Stream search runs only when the openStreamSearch resource is true; with the feature
		// off, the list is left as it is.
		if(getResources().getBoolean(R.bool.openStreamSearch)){
			// Empty text hides the list; non-empty text is searched only with a network and a user
			// edit, and the result returns through onSuccess.
			if(!TextUtils.isEmpty(text)){
				if (NetTool.isNetworkAvailable(that)) {
					if(urlTextChanged){
						ThreadPool.self().addThreadTask(new StreamSearchRunnable(that, urlEditText.getText().toString(), 1, netRequest));
					}
				} 
			}else{
				hideAiSearchResult();
			}
		}
	}
}
