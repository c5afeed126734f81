/*
 * Lists voice-help phrases and returns the one the user taps to the calling screen. onCreate
 * builds the views and a loading dialog, then loadVoiceHelp either shows phrases VoiceHelpManager
 * already holds or runs VoiceHelpLoader on the thread pool. The loader posts a Message to the
 * CallbackHandler built around this activity, and the onSuccess and onFail callbacks clear the
 * loading state. finish always returns result code 1 with the selectedText extra, which stays
 * empty when the user leaves without picking an item.
 */
package extend.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.launcher3.Utilities;

import extend.assist.VoiceHelpManager;
import extend.net.CallbackHandler;
import extend.net.ResultListener;
import extend.net.bean.BaseResponse;
import extend.net.bean.VoiceHelpResponse;

import io.dcloud.common.util.ThreadPool;
import io.dcloud.streamapps.R;
import io.src.dcloud.adapter.DCloudBaseActivity;

import java.lang.ref.SoftReference;
import java.util.List;

public class VoiceHelpActivity extends DCloudBaseActivity implements ResultListener, VoiceHelpAdapter.VoiceHelpItemListener
{
	private ListView listView;
	private VoiceHelpAdapter adapter;
	private CallbackHandler handler = null;
	
	private Dialog loadingDialog;
	private ImageView progressView;
	private Animation rotateAnimation;
	private boolean loading = false;
	/**
	 * Starts empty, so leaving by the back control returns an empty string rather than null.
	 */
	private String selectedText = "";
	
	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		
		// The handler must exist before loadVoiceHelp, because the loader task captures it.
		handler = new CallbackHandler( this );
		
		setContentView( R.layout.voice_help );
		initViews();
		// This must run before loadVoiceHelp, which shows the dialog and starts the animation on
		// progressView.
		initLoadingDialog();
		
		loadVoiceHelp();
	}
	
    private void initViews()
    {
    	listView = (ListView)findViewById( R.id.listView );
    	
        TextView backTextView = (TextView)findViewById( R.id.back );
        backTextView.setText( "\ue601" );
        Typeface iconfont = Typeface.createFromAsset( getAssets(), "fonts/dcloud_iconfont.ttf" );
        backTextView.setTypeface( iconfont );
        backTextView.getPaint().setTextSize( Utilities.pxFromDp(23, getResources().getDisplayMetrics()) );
        findViewById( R.id.backLayout ).setOnClickListener( new View.OnClickListener()
        {
			@Override
			public void onClick( View v )
			{
				finish();
			}
		} );
    }
    
    /**
	 * 初始化加载弹出框
	 */
    private void initLoadingDialog() {
    	loadingDialog = new Dialog( that, R.style.loading_dialog );
    	View loadView = LayoutInflater.from( that ).inflate( R.layout.app_list_load_layout, null );
    	progressView = (ImageView)loadView.findViewById( R.id.progress );
    	loadingDialog.setCancelable( true );
    	loadingDialog.setContentView( loadView );
    	// The animation makes two full turns, from 0 to 720 degrees, about the view's centre;
    	// pivot type 1 is relative-to-self with 0.5. With the linear interpolator and 1200 ms per
    	// cycle, the spin is a steady 600 degrees per second. A repeat count of -1 repeats
    	// forever, and mode 1 restarts each cycle.
    	rotateAnimation = new RotateAnimation( 0.0F, 720.0F, 1, 0.5F, 1, 0.5F );
        this.rotateAnimation.setInterpolator( new LinearInterpolator() );
        this.rotateAnimation.setDuration( 1200L );
        this.rotateAnimation.setRepeatCount( -1 );
        this.rotateAnimation.setRepeatMode( 1 );
    }
    
    /**
     * 等待框消失
     */
    private void dismissLoading() {
    	// Both checks let this run even when the dialog was never shown. The animation is cleared
    	// first so the spinner stops before the dialog closes.
    	if(progressView != null) {
    		progressView.clearAnimation();
    	}
    	if(loadingDialog != null && loadingDialog.isShowing()) {
    		loadingDialog.dismiss();
    	}
    }
    
    /**
     * 加载数据
     */
    private void loadVoiceHelp() {
    	// When the manager already holds data, the list is filled straight away and no task or
    	// dialog is started.
    	if(VoiceHelpManager.getInstance().getHelpData() == null) {
    		// Guards against starting a second loader while one is still running. It is reset only
    		// by onSuccess or onFail.
    		if(!loading) {
    			loading = true;
    			loadingDialog.show();
    	        progressView.startAnimation( rotateAnimation );
    	        
    	        // The task receives the application context rather than the activity.
    	        ThreadPool.self().addThreadTask( new VoiceHelpLoader( that.getApplicationContext(), handler ) );
    		}
    	} else {
    		showList( VoiceHelpManager.getInstance().getHelpData() );
    	}
    }
    
    /**
     * 显示数据
     */
    private void showList(List<String> data) {
		// Null data leaves the current list as it is.
		if(data != null) {
	    	// The adapter is created and attached once. Later calls only replace its items.
	    	if(adapter == null) {
	    		adapter = new VoiceHelpAdapter( that );
	    		adapter.setOnItemClickListener( this );
	    		listView.setAdapter( adapter );
	    	}
	    	adapter.setItems( data );
    	}
	}
    
    @Override
	public void onItemClickListener( String text )
	{
		// Stored before finish, because finish reads it into the result intent.
		selectedText = text;
		finish();
	}
    
    @Override
	public void finish() {
    	Intent intent = new Intent();
    	intent.putExtra( "text", selectedText );
    	// Code 1 is sent on every exit, so the caller can tell a pick from a back press only by
    	// whether the text is empty.
    	setResult( 1, intent );
		super.finish();
		overridePendingTransition( 0, R.anim.dcloud_slide_right_out );
	}

	@Override
	public void onSuccess(BaseResponse result) {
		loading = false;
		dismissLoading();
		// Any other response type only clears the loading state, so the list stays empty.
		if(result instanceof VoiceHelpResponse) {
			showList( ((VoiceHelpResponse)result).getTexts() );
		}
	}

	@Override
	public void onFail(BaseResponse result)
	{
		loading = false;
		dismissLoading();
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if(handler != null)
		{
			// Drops any result messages already queued, so none is delivered to this activity
			// after it is destroyed.
			handler.removeCallbacksAndMessages( null );
		}
		handler = null;
		if(rotateAnimation != null)
		{
			rotateAnimation.cancel();
		}
		rotateAnimation = null;
		if(progressView != null)
		{
			progressView.clearAnimation();
		}
		progressView = null;
	}


	/**
     * 自定义加载数据任务
     *
     */
    static class VoiceHelpLoader implements Runnable {
    	/**
    	 * Held softly; postResult discards the result once the referent has been cleared.
    	 */
    	private SoftReference<CallbackHandler> handlerRef;
    	private Context context;
    	
    	public VoiceHelpLoader(Context context, CallbackHandler handler) {
    		this.context = context;
    		this.handlerRef = new SoftReference<CallbackHandler>( handler );
		}

		@Override
		public void run() {
			// loadData runs on the pool thread, and the check that follows reads what it left in
			// the manager.
			VoiceHelpManager.getInstance().loadData();
			if(VoiceHelpManager.getInstance().getHelpData() != null){
				VoiceHelpResponse result = new VoiceHelpResponse();
				result.setTexts( VoiceHelpManager.getInstance().getHelpData() );
				Message msg = Message.obtain();
				// A what of 1 carries a VoiceHelpResponse. A what of 0 with an empty response
				// signals that no data was loaded.
				msg.what = 1;
				msg.obj = result;
				postResult( msg );
			} else {
				postResult( null );
			}
		}
		
		private void postResult(Message msg) {
			// The task stops quietly when the handler reference has been cleared.
			if(handlerRef == null || handlerRef.get() == null) {
				return;
			}
			if(msg != null) {
				handlerRef.get().sendMessage( msg );
			} else {
				handlerRef.get().sendMessage( Message.obtain( null, 0, new VoiceHelpResponse() ) );
			}
		}
    }
}
