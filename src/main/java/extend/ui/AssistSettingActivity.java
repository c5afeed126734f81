/*
 * Lets the user edit a saved profile used for assisted input: two names, two phones, two emails, a
 * company, a dutyParagraph value, an ID number and home and work addresses. onCreate builds the
 * views in initUI and then loadSaveData fills them, keeping the loaded values as a baseline.
 * Phone, email and ID fields are validated when they lose focus, and the validity flags they set
 * are read again by saveData. The location buttons fill an address field from an AMap fix.
 * finish() writes everything back through saveData, and onDestroy cancels any pending keyboard
 * request or location request.
 */
package extend.ui;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationListener;
import com.android.launcher3.Utilities;

import io.dcloud.common.adapter.util.Logger;
import io.dcloud.common.util.AssistInputUtil;
import io.dcloud.common.util.PdrUtil;
import io.dcloud.js.geolocation.amap.AMapGeoManager;
import io.dcloud.streamapps.R;
import io.src.dcloud.adapter.DCloudBaseActivity;

import java.util.regex.Pattern;

/**
 * 辅助规则设置页面
 *
 */
public class AssistSettingActivity extends DCloudBaseActivity implements View.OnClickListener, View.OnFocusChangeListener {

	/**
	 * Accepts an 18-character ID made of a nonzero digit and five digits, a year starting 1-9, a
	 * month 00–12, a day, three digits and a final digit or X; it is only used after a length
	 * check of 18.
	 */
	static Pattern idCardPattern = Pattern.compile("^[1-9]\\d{5}[1-9]\\d{3}((0\\d)|(1[0-2]))(([0|1|2]\\d)|3[0-1])\\d{3}([0-9]|X)$");
	/**
	 * The 15-character form is a nonzero digit, seven digits, a month, a day and three digits; it
	 * is only used after a length check of 15.
	 */
	static Pattern idCard15Pattern = Pattern.compile("^[1-9]\\d{7}((0\\d)|(1[0-2]))(([0|1|2]\\d)|3[0-1])\\d{3}$");

	/**
	 * Intent extra key read on the first resume; the values __ADR.HOME__ and __ADR.WORK__ choose
	 * which address field gets focus.
	 */
	public static final String FOCUS="FOCUS";
	private String tag="AssistSettingActivity";
	/**
	 * name through idNumber hold what loadSaveData put into the fields; saveData compares the
	 * current text against them to decide which groups count as edited.
	 */
	private String name;
	private String nameB;
	private String phoneA;
	private String phoneB;
	private String emailA;
	private String emailB;
	private String workName;
	private String dutyParagraph;
	private String idNumber;
	private View rootView;
	private CustomScrollView scrollView;
	private EditText homeAddressEdit;
	private EditText workAddressEdit;
	private EditText nameAEdit;
	private EditText nameBEdit;
	private EditText phoneAEdit;
	private EditText phoneBEdit;
	private EditText emailAEdit;
	private EditText emailBEdit;
	private EditText workNameEdit;
	private EditText dutyParagraphEdit;
	private EditText idEdit;
	private View homeAddressLocationLayout;
	private View workAddressLocationLayout;
	private ImageView homeAddressLocationIcon;
	private ImageView workAddressLocationIcon;
	private AMapLocationClient homeLocationClient;
	private AMapLocationClient workLocationClient;
	
	private String focusKey="";
	/**
	 * The field to focus on the first resume; the delayed runnable clears it once the keyboard is
	 * shown, and onDestroy uses it to cancel that runnable if it is still pending.
	 */
	private View focusView=null;
	/**
	 * Set while a request for that address is in flight, so repeated taps start only one request;
	 * each listener resets its own flag when its callback arrives.
	 */
	private boolean homeLocating=false;
	private boolean workLocating=false;
	/**
	 * Set in onCreate so the focus handling in onResume runs on the first resume only, not on
	 * every return to the screen.
	 */
	private boolean pendingFocus=false;
	private Runnable focusRunnable=null;
	/**
	 * Matches a digit string with no leading zero; validatePhone uses it to require that every
	 * character is a digit.
	 */
	private Pattern positiveIntPattern=Pattern.compile("^[1-9]\\d*$");
	private Pattern emailPattern=Pattern.compile("[\\w!#$%&'*+/=?^_`{|}~-]+(?:\\.[\\w!#$%&'*+/=?^_`{|}~-]+)*@(?:[\\w](?:[\\w-]*[\\w])?\\.)+[\\w](?:[\\w-]*[\\w])?");
	
	/**
	 * These start true and are set by the validators to the result of the latest non-empty check,
	 * so an invalid entry keeps its field from counting as edited until it is corrected.
	 */
	private boolean phoneAValid=true, phoneBValid=true;
	private boolean emailAValid=true, emailBValid=true;
	private boolean idValid=true;

	private AMapLocationListener homeLocationListener;

	private AMapLocationListener workLocationListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The keyboard stays closed when the screen opens; onResume opens it explicitly only when
		// a FOCUS extra names an address field.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setContentView(R.layout.assist_setting_layout);
		homeLocating=false;
		workLocating=false;
		pendingFocus=true;
		// initUI must run first, because loadSaveData writes into the views it looks up.
		initUI();
		loadSaveData();
	}
	
	
	/**
	 * 初始化UI事件
	 */
	private void initUI(){
		Logger.e(tag,"AssistSettingActivity.initUI()");
		TextView backView=(TextView) findViewById(R.id.back);
		// The back label is a glyph from the bundled icon font set on the next line, drawn at
		// 23dp.
		backView.setText("\ue601");
		backView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/dcloud_iconfont.ttf"));
		backView.getPaint().setTextSize(Utilities.pxFromDp(23, getResources().getDisplayMetrics()));
		findViewById(R.id.backLayout).setOnClickListener(this);
		rootView=findViewById(R.id.rootView);
		scrollView=(CustomScrollView) findViewById(R.id.scrollView);
		homeAddressLocationLayout=findViewById(R.id.homeAddressLocationLayout);
		homeAddressLocationIcon=(ImageView) findViewById(R.id.homeAddressLocation);
		workAddressLocationLayout=findViewById(R.id.workAddressLocationLayout);
		workAddressLocationIcon=(ImageView) findViewById(R.id.workAddressLocation);
		homeAddressEdit=(EditText) findViewById(R.id.homeAddress);
		workAddressEdit=(EditText) findViewById(R.id.workAddress);
		nameAEdit=(EditText) findViewById(R.id.nameA);
		nameBEdit=(EditText) findViewById(R.id.nameB);
		phoneAEdit=(EditText) findViewById(R.id.phoneA);
		phoneBEdit=(EditText) findViewById(R.id.phoneB);
		emailAEdit=(EditText) findViewById(R.id.emailA);
		emailBEdit=(EditText) findViewById(R.id.emailB);
		workNameEdit=(EditText) findViewById(R.id.workName);
		dutyParagraphEdit=(EditText) findViewById(R.id.dutyParagraph);
		idEdit=(EditText) findViewById(R.id.id);
		homeAddressLocationLayout.setOnClickListener(AssistSettingActivity.this);
		workAddressLocationLayout.setOnClickListener(AssistSettingActivity.this);
		phoneAEdit.setOnFocusChangeListener(this);
		phoneBEdit.setOnFocusChangeListener(this);
		emailAEdit.setOnFocusChangeListener(this);
		emailBEdit.setOnFocusChangeListener(this);
		homeAddressEdit.setOnFocusChangeListener(this);
		workAddressEdit.setOnFocusChangeListener(this);
		idEdit.setOnFocusChangeListener(this);

		// 处理经常用的地址多行时的拦截问题
		homeAddressEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// This runs on every edit, whether or not the field has focus, so the touch
				// exemption follows the line count as text grows past two lines or shrinks back.
				updateScrollInterception(homeAddressEdit);
			}

			@Override
			public void afterTextChanged(Editable s) {
				updateScrollInterception(homeAddressEdit);
			}
		});

		workAddressEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				updateScrollInterception(workAddressEdit);
			}

			@Override
			public void afterTextChanged(Editable s) {
				updateScrollInterception(workAddressEdit);
			}
		});

		// Detects the soft keyboard from how much of the screen the visible frame leaves
		// uncovered, and resizes the scroll view so the fields stay reachable above it.
		rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			private int keyboardHeight;
			@Override
			public void onGlobalLayout() {
				Rect r = new Rect();
				rootView.getWindowVisibleDisplayFrame(r);
				int screenHeight = rootView.getRootView().getHeight();
				// exclude the navigation bar from the usable screen height
				if(PdrUtil.isNavigationBarShow(that)){
					screenHeight-=PdrUtil.getNavigationBarHeight(that);
				}
				keyboardHeight = screenHeight-r.bottom;
				// A gap of at least a quarter of the usable height counts as the keyboard being
				// shown; for example, a height of 1920 with a visible bottom at 1100 gives 820,
				// which is at least 480.
				if(keyboardHeight>=screenHeight/4){
					Rect aRect=new Rect();
					getWindow().getDecorView().getWindowVisibleDisplayFrame(aRect);
					// shrink the scroll view above the keyboard, minus the 43dp title bar and the status bar
					int height=screenHeight-keyboardHeight-Utilities.pxFromDp(43, getResources().getDisplayMetrics())-(aRect.top>0?aRect.top:0);
					ViewGroup.LayoutParams lp=scrollView.getLayoutParams();
					// With 820 on a 1920 screen, 43dp = 129px at density 3 and a status bar top of
					// 72, the height is 1920-820-129-72 = 899; the params are only reassigned when
					// this value changes.
					if(lp.height!= height){
						lp.height= height;
						scrollView.setLayoutParams(lp);
					}
				}else{
					// When the keyboard is hidden, the scroll view goes back to wrap_content.
					ViewGroup.LayoutParams lp=scrollView.getLayoutParams();
					if(lp.height!= ViewGroup.LayoutParams.WRAP_CONTENT){
						lp.height= ViewGroup.LayoutParams.WRAP_CONTENT;
						scrollView.setLayoutParams(lp);
					}
				}
			}
			
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(pendingFocus){
			pendingFocus=false;
			// Without the extra, focusKey stays empty, so neither address matches and the cursor
			// goes to the end of the first name instead.
			if(getIntent().hasExtra(FOCUS)){
				focusKey=getIntent().getStringExtra(FOCUS);
			}
			if("__ADR.HOME__".equals(focusKey)){
				focusView=homeAddressEdit;
			}else if("__ADR.WORK__".equals(focusKey)){
				focusView=workAddressEdit;
			}
			if(focusView!=null){
				focusView.requestFocus();
				// The keyboard is requested 500 ms later on the field's own handler; the runnable
				// then clears focusView, so onDestroy finds nothing left to cancel.
				focusRunnable=new Runnable(){
					@Override
					public void run() {
						if(focusView!=null){
							if(focusView.getContext()!=null){
								InputMethodManager imm=((InputMethodManager) focusView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE));
								imm.showSoftInput(focusView, 0);
								focusView=null;
							}
						}
					}
				};
				focusView.postDelayed(focusRunnable, 500);
			}else if(!TextUtils.isEmpty(name)){
				nameAEdit.setSelection(name.length());
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Back ends the screen, which also saves through finish(); each location row starts its
		// own request.
		switch(v.getId()){
			case R.id.backLayout :
				finish();
			break;
			case R.id.homeAddressLocationLayout :
				startLocatingHome();
			break;
			case R.id.workAddressLocationLayout :
				startLocatingWork();
			break;
		}
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// For the address fields only the scroll exemption changes: a newly focused field with
		// more than two lines is exempted, and once neither address field holds focus,
		// interception applies everywhere again.
		if (v==homeAddressEdit||v==workAddressEdit){
			if (homeAddressEdit.isFocused() || workAddressEdit.isFocused()){
				// 切换EditText则需要再次设置是否需要判断
				EditText et = (EditText) v;
				if (hasFocus){
					if (2 < et.getLineCount()){
						scrollView.setNotNeedInterceptTouchView(v);
					}
				}

			}else{
				scrollView.setNotNeedInterceptTouchView(null);
			}
		}else if(v==phoneAEdit||v==phoneBEdit){
			// Phone, email and ID fields are checked when they lose focus, and an invalid entry
			// shows a toast.
			if(!hasFocus){
				validatePhone((EditText)v, true);
			}
		}else if(v==emailAEdit||v==emailBEdit){
			if(!hasFocus){
				validateEmail((EditText)v, true);
			}
		}else if(v==idEdit){
			if(!hasFocus){
				validateIdCard((EditText)v, true);
			}
		}
	}
	
	/**
	 * For each group, it either reads the values saved on this screen, when AssistInputUtil says
	 * to use them, or takes the first and second recorded entries; a null or short array leaves
	 * the value empty. Addresses always come from the saved settings.
	 */
	private void loadSaveData(){
		Logger.e(tag,"AssistSettingActivity.loadSaveData()");
		name="";
		nameB="";
		if (AssistInputUtil.useAssistSettingName())
		{
			name=AssistInputUtil.getName(that);
			nameB=AssistInputUtil.getNameB(that);
		} else
		{
			String[] names=AssistInputUtil.getRecordViewNames();
			if(names!=null){
				if(1<=names.length){
					name=names[0];
				}
				if(2<=names.length){
					nameB=names[1];
				}
			}
		}
		nameAEdit.setText(name);
		nameBEdit.setText(nameB);

		phoneA="";
		phoneB="";
		if (AssistInputUtil.useAssistSettingPhone())
		{
			phoneA=AssistInputUtil.getPhoneA(that);
			phoneB=AssistInputUtil.getPhoneB(that);
		} else
		{
			String[] phones = AssistInputUtil.getRecordViewPhones();
			if(phones!=null){
				if(1<=phones.length)
					phoneA=phones[0];
				if(2<=phones.length)
					phoneB=phones[1];
			}			
		}
		phoneAEdit.setText(phoneA);
		phoneBEdit.setText(phoneB);

		emailA="";
		emailB="";
		if (AssistInputUtil.useAssistSettingEmail())
		{
			emailA=AssistInputUtil.getEmailA(that);
			emailB=AssistInputUtil.getEmailB(that);
		} else
		{
			String[] emails = AssistInputUtil.getRecordViewEmails();
			if(emails!=null){
				if(1<=emails.length)
					emailA=emails[0];
				if(2<=emails.length)
					emailB=emails[1];
			}
		}
		emailAEdit.setText(emailA);
		emailBEdit.setText(emailB);

		workName="";
		if (AssistInputUtil.useAssistSettingCompany())
			workName=AssistInputUtil.getWorkName(that);
		else
		{
			String[] organizations = AssistInputUtil.getRecordViewCompany();
			if(organizations!=null&&1<=organizations.length)
				workName=organizations[0];
		}
		workNameEdit.setText(workName);

		dutyParagraph="";
		if (AssistInputUtil.useAssistSettingTax())
			dutyParagraph=AssistInputUtil.getDutyParagraph(that);
		else
		{
			String[] taxs = AssistInputUtil.getRecordViewTax();
			if(taxs!=null&&1<=taxs.length)
				dutyParagraph=taxs[0];
		}
		dutyParagraphEdit.setText(dutyParagraph);

		idNumber="";
		if (AssistInputUtil.useAssistSettingId())
			idNumber=AssistInputUtil.getId(that);
		else
		{
			String[] ids = AssistInputUtil.getRecordViewId();
			if(ids!=null&&1<=ids.length)
				idNumber=ids[0];
		}
		idEdit.setText(idNumber);

		homeAddressEdit.setText(AssistInputUtil.getHomeAddress(that));
		workAddressEdit.setText(AssistInputUtil.getWorkAddress(that));
	}
	
	/**
	 * Reads every field, treating null text as empty, and passes each group to AssistInputUtil
	 * with a flag that says whether it differs from what loadSaveData loaded.
	 */
	private void saveData(){
		Logger.e(tag,"AssistSettingActivity.saveData()");
		String nameStr="",nameBStr="";
		if(nameAEdit.getText()!=null)
			nameStr=nameAEdit.getText().toString();
		if(nameBEdit.getText()!=null)
			nameBStr=nameBEdit.getText().toString();
		String phoneAStr="",phoneBStr="";
		if(phoneAEdit.getText()!=null)
			phoneAStr=phoneAEdit.getText().toString();
		if(phoneBEdit.getText()!=null)
			phoneBStr=phoneBEdit.getText().toString();
		String emailAStr="",emailBStr="";
		if(emailAEdit.getText()!=null)
			emailAStr=emailAEdit.getText().toString();
		if(emailBEdit.getText()!=null)
			emailBStr=emailBEdit.getText().toString();
		String homeAddress="";
		if(homeAddressEdit.getText()!=null)
			homeAddress=homeAddressEdit.getText().toString();
		String workAddress="";
		if(workAddressEdit.getText()!=null)
			workAddress=workAddressEdit.getText().toString();
		String workTitle="";
		if(workNameEdit.getText()!=null)
			workTitle=workNameEdit.getText().toString();
		String dutyParagraphStr="";
		if(dutyParagraphEdit.getText()!=null)
			dutyParagraphStr=dutyParagraphEdit.getText().toString();
		String idEditNumberStr="";
		if(idEdit.getText()!=null)
			idEditNumberStr=idEdit.getText().toString();
		
		// The addresses are saved every time, with no edit flag.
		AssistInputUtil.saveAll(that,null, homeAddress, workAddress);
		
		boolean nameHasEdit=false;
		// The names count as edited if either one differs from its loaded value; they are not
		// validated.
		if(!nameStr.equals(name)||!nameBStr.equals(nameB)){
			nameHasEdit=true;
		}
		AssistInputUtil.saveName(that, nameHasEdit, nameStr, nameBStr);

		// Silent validation runs first to refresh the flags, and a changed number only counts if
		// it is valid. For example, phone A changed to 12345 with phone B unchanged gives false,
		// though both strings are still passed on.
		validatePhone(phoneAEdit, false);
		validatePhone(phoneBEdit, false);
		boolean isPhoneHasEdit=false;
		if((!phoneAStr.equals(phoneA) && phoneAValid)||(!phoneBStr.equals(phoneB) && phoneBValid)){
			isPhoneHasEdit=true;
		}
		AssistInputUtil.savePhone(that, isPhoneHasEdit, phoneAStr, phoneBStr);
		
		validateEmail(emailAEdit, false);
		validateEmail(emailBEdit, false);
		boolean emailHasEdit=false;
		// Because && binds tighter than ||, this reads the same as the phone test: a changed and
		// valid A, or a changed and valid B.
		if(!emailAStr.equals(emailA)&&emailAValid||(!emailBStr.equals(emailB)&&emailBValid)){
			emailHasEdit=true;
		}
		AssistInputUtil.saveEmail(that, emailHasEdit, emailAStr, emailBStr);
		
		// The company and dutyParagraph values are compared as text only, with no validation.
		boolean companyHasEdit=false;
		if(!workTitle.equals(workName)){
			companyHasEdit=true;
		}
		AssistInputUtil.saveCompany(that, companyHasEdit, workTitle);
		
		boolean taxHasEdit=false;
		if(!dutyParagraphStr.equals(dutyParagraph)){
			taxHasEdit=true;
		}
		AssistInputUtil.saveTax(that, taxHasEdit, dutyParagraphStr);
		
		// The ID counts as edited only when it has changed and is valid; empty text skips
		// validation, so idValid keeps its previous value.
		validateIdCard(idEdit, false);
		boolean idHasEdit=false;
		if(!idEditNumberStr.equals(idNumber)&&idValid){
			idHasEdit=true;
		}
		AssistInputUtil.saveId(that, idHasEdit, idEditNumberStr);
	}
	
	/**
	 * Non-empty text is valid when it has 11 characters, starts with 1 and is all digits:
	 * 13800000000 passes, while 1380000000 fails on length. The result goes into the flag of
	 * whichever phone field was passed in; null or empty text leaves that flag unchanged.
	 */
	private void validatePhone(EditText phoneEdit, boolean isShowToast){
		if(phoneEdit!=null&&phoneEdit.getText()!=null&& !TextUtils.isEmpty(phoneEdit.getText().toString())){
			String str=phoneEdit.getText().toString();
			boolean isValid=str.startsWith("1")&& 11==str.length();
			isValid=isValid&&positiveIntPattern.matcher(str).matches();//整数
			if(!isValid){
				if(isShowToast){
					Toast.makeText(that, "无效手机号", Toast.LENGTH_SHORT).show();
				}
			}
			if(phoneAEdit==phoneEdit){
				phoneAValid=isValid;
			}else if(phoneBEdit==phoneEdit){
				phoneBValid=isValid;
			}
		}
	}
	
	private void validateEmail(EditText emailEdit, boolean isShowToast){
		if(emailEdit!=null&&emailEdit.getText()!=null&&!TextUtils.isEmpty(emailEdit.getText().toString())){
			String str=emailEdit.getText().toString();
			boolean isValid=emailPattern.matcher(str).matches();
			if(!isValid){
				if(isShowToast){
					Toast.makeText(that, "无效邮箱", Toast.LENGTH_SHORT).show();
				}
			}
			if(emailAEdit==emailEdit){
				emailAValid=isValid;
			}else if(emailBEdit==emailEdit){
				emailBValid=isValid;
			}
		}
	}
	
	/**
	 * Accepts 18 characters that match idCardPattern or 15 that match idCard15Pattern; a
	 * 17-character entry fails both. The parameter hides the idEdit field, so the view passed in
	 * is the one checked.
	 */
	private void validateIdCard(EditText idEdit, boolean isShowToast){
		if(idEdit!=null&&idEdit.getText()!=null&& !TextUtils.isEmpty(idEdit.getText().toString())){
			String str=idEdit.getText().toString();
			boolean isValidate=(18==str.length()&&idCardPattern.matcher(str).find())||(15==str.length()&&idCard15Pattern.matcher(str).find());
			if(!isValidate){
				if(isShowToast){
					Toast.makeText(that, "无效身份证号", Toast.LENGTH_SHORT).show();
				}
			}
			this.idValid=isValidate;
		}
	}
	
	/**
	 * Does nothing while a home request is pending. Otherwise it marks the icon as selected and
	 * registers a listener that clears the client, listener and flag before applyLocationResult
	 * fills the home field. The returned client is kept so onDestroy can stop a request that is
	 * still in flight.
	 */
	private void startLocatingHome(){
		Logger.e(tag,"AssistSettingActivity.startLocatingHome()");
		if(!homeLocating){
			homeLocating=true;
			Toast.makeText(that, "开始定位", Toast.LENGTH_SHORT).show();
			homeAddressLocationIcon.setSelected(true);
			homeLocationListener=new AMapLocationListener(){
				@Override
				public void onLocationChanged(AMapLocation aMapLocation) {
					homeLocationListener=null;
					homeLocationClient=null;
					homeLocating=false;
					applyLocationResult(aMapLocation, homeAddressLocationIcon, homeAddressEdit);
				}
			};
			homeLocationClient = AMapGeoManager.getInstance(that).startLocating(false, 2000, homeLocationListener);
		}
	}
	
	/**
	 * Same flow as startLocatingHome, with its own flag, client and listener, so home and work
	 * requests can run at the same time.
	 */
	private void startLocatingWork(){
		Logger.e(tag,"AssistSettingActivity.startLocatingWork()");
		if(!workLocating){
			workLocating=true;
			Toast.makeText(that, "开始定位", Toast.LENGTH_SHORT).show();
			workAddressLocationIcon.setSelected(true);
			workLocationListener=new AMapLocationListener() {
				@Override
				public void onLocationChanged(AMapLocation aMapLocation) {
					workLocationListener = null;
					workLocationClient = null;
					workLocating=false;
					applyLocationResult(aMapLocation, workAddressLocationIcon, workAddressEdit);
				}
			};
			workLocationClient = AMapGeoManager.getInstance(that).startLocating(false, 2000, workLocationListener);
		}
	}

	/**
	 * A field with more than two lines keeps the drags that land inside its bounds; otherwise the
	 * scroll view intercepts as usual.
	 */
	private void updateScrollInterception(EditText editText) {
		if(scrollView==null||editText==null){
			return;
		}
		if (2 < editText.getLineCount()){
			scrollView.setNotNeedInterceptTouchView(editText);
		}
		else{
			scrollView.setNotNeedInterceptTouchView(null);
		}
	}

	/**
	 * The icon is deselected before anything else, so even a null result ends the busy display; an
	 * error code of 0 is taken as success.
	 */
	private void applyLocationResult(AMapLocation aMapLocation, ImageView imageView, EditText editText) {
		Logger.e(tag,"AssistSettingActivity.onLocationChanged(AMapLocation aMapLocation)");
		if(imageView!=null){
			imageView.setSelected(false);
		}
		if(aMapLocation==null){
			return;
		}
		if(aMapLocation.getErrorCode() == 0){
			StringBuffer buf=new StringBuffer();
			String province=aMapLocation.getProvince();
			// The province is skipped for the listed values, so a fix in 上海市 yields only the city,
			// district, street and number; elsewhere the province comes first.
			if(!"北京市".equals(province)
					&&!"天津市".equals(province)
					&&!"上海市".equals(province)
					&&!"重庆市".equals(province)
					&&!"香港".equals(province)
					&&!"香港特别行政区".equals(province)
					&&!"澳门".equals(province)
					&&!"澳门特别行政区".equals(province)){
				buf.append(province);
			}
			buf.append(aMapLocation.getCity());
			buf.append(aMapLocation.getDistrict());
			buf.append(aMapLocation.getStreet());
			buf.append(aMapLocation.getStreetNum());
			// The full address reported by AMap is stored on its own, even when the assembled text
			// is empty and the field is left unchanged.
			AssistInputUtil.saveCurrentAddress(that,aMapLocation.getAddress());
			if(editText!=null&&!TextUtils.isEmpty(buf)){
				editText.setText(buf);
				if(editText.isFocused())
					editText.setSelection(buf.length());
			}
		}else{
			// On failure, the code and info are logged and the user is told to retry; the field is
			// not changed.
			Log.e("AmapError","location Error, ErrCode:"
		                + aMapLocation.getErrorCode() + ", errInfo:"
		                + aMapLocation.getErrorInfo());
			
			Toast.makeText(that, "定位失败，请稍后重试!", Toast.LENGTH_SHORT).show();
		}
	}
	
	@Override
	public void finish() {
		super.finish();
		saveData();
		overridePendingTransition(0, R.anim.dcloud_slide_right_out);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels the delayed keyboard request if it has not run yet. Any client still set here
		// belongs to a request that has had no callback, so it is stopped, unregistered and
		// destroyed.
		if(focusView!=null && focusRunnable!=null){
			focusView.removeCallbacks(focusRunnable);
		}
		if (null != homeLocationClient) {
			homeLocationClient.stopLocation();
			if (null != homeLocationListener) {
				homeLocationClient.unRegisterLocationListener(homeLocationListener);
			}
			homeLocationClient.onDestroy();
		}
		homeLocationClient = null;
		homeLocationListener = null;

		if (workLocationClient != null) {
			workLocationClient.stopLocation();
			if (workLocationListener != null) {
				workLocationClient.unRegisterLocationListener(workLocationListener);
			}
			workLocationClient.onDestroy();
		}
		workLocationListener = null;
		workLocationClient = null;
		focusView=null;
		focusRunnable=null;
	}
}
