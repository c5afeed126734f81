/*
 * Shows a fixed privacy-policy page in a WebView and sends its two outbound links to in-app
 * handlers instead of letting the WebView navigate. onCreate sets the layout and then calls
 * initViews, which installs the link-intercepting client, loads the embedded markup and sets up an
 * icon-font back control. Every exit, whether from the back control or any other finish call,
 * plays a slide-out transition.
 */
package extend.ui;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.android.launcher3.Utilities;

import io.dcloud.RInformation;
import io.dcloud.appstream.StreamAppManager;
import io.dcloud.streamapps.R;
import io.src.dcloud.adapter.DCloudBaseActivity;

public class PrivacyPolicyActivity extends DCloudBaseActivity
{
	
	/**
	 * Assigned and configured only in initViews; onCreate must run before anything touches it.
	 */
	private WebView webView;
	
	/**
	 * Markup is loaded with loadDataWithBaseURL and no base URL, so it must stay self-contained. The only external resources
	 * are the two anchors that shouldOverrideUrlLoading intercepts.
	 */
	private String policyHtml = "<html><head><meta charset='utf-8'><meta name='viewport' content='width=device-width,initial-scale=1,maximum-scale=1,user-scalable=no'>" +
								"<meta name='HandheldFriendly' content='true'><meta name='MobileOptimized' content='320'><title>隐私政策</title>" +
								"<style>.privacy{font-size:14px;line-height:200%;text-align:center;color:#3e3e3e}div{margin:30px;margin-top:30px}" +
								"strong{font-size:14px;line-height:200%;text-align:center;color:#3e3e3e}" +
								"body{-webkit-user-select:none;user-select:none}" +
								"</style></head><body link='#26bb2a' alink='#26bb2a' vlink='#26bb2a'><div><strong>" +
								"&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;示例软件有限公司（以下称“ExampleSoft”）" +
								"</strong> <font class='privacy'>承诺遵守本隐私保护声明以及适用法律的规定，以保护您的个人信息。" +
								"ExampleSoft建议您认真阅读本隐私保护声明。</font><br><br><font class='privacy'>" +
								"&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;概念解释：流应用是浏览增强型网页应用的浏览器型工具，归属于ExampleSoft公司。每个增强型网页应用被称为一个具体的流应用，归属于应用的开发者。" +
								"<strong>流应用平台（以下简称本工具）</strong>包含这些具体的流应用的发现、发行、运行、更新等功能，但具体的流应用发行到手机上并启动后，是由手机直接连接具体的流应用开发者的服务器，" +
								"并不经ExampleSoft服务器中转，ExampleSoft也无法获知相关数据。</font><br><br><font class='privacy'>" +
								"&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;ExampleSoft尊重用户隐私，流应用可放心使用。并在此公开所有ExampleSoft服务器会采集的、不侵犯用户隐私的、常规运营数据采集清单。" +
								"</font><br><br><font class='privacy'>" +
								"&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;为了更好的改进产品体验，在不会涉及用户个人隐私前提下， 本工具会采用如下方式收集和使用您的设备和其他相关信息，本声明解释了这些情况下的信息收集和使用情况。" +
								"</font><br><br><strong>1、收集信息的内容及用途</strong><br><strong>1）异常崩溃、错误日志</strong><br><font class='privacy'>" +
								"&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;当本工具或其中运行的流应用发生错误异常、崩溃时，会将错误信息发送给ExampleSoft服务器，但该信息不会包含用户在具体流应用里的账户信息。" +
								"</font><br><br><strong>2）惯常的运营数据统计</strong><br><font class='privacy'>" +
								"&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;与大多数应用一样，本工具也需要统计日新增、日活跃等运营数据。也需要统计本工具功能点的使用情况，以决定是否强化或下线本工具的某些功能点。" +
								"但该信息不会包含用户在具体流应用里的账户信息。</font><br><br><strong>3）涉及商业合作的相关数据</strong><br><font class='privacy'>" +
								"&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;当某具体流应用的开发商与ExampleSoft进行商业推广合作时，为评估推广效果，ExampleSoft将采集与该推广相关的数据。" +
								"但该信息不会包含用户在具体流应用里的账户信息。</font><br><br><strong>4）用户意见反馈</strong><br><font class='privacy'>" +
								"&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;当您通过本工具的意见反馈功能联系ExampleSoft时，ExampleSoft会采集手机机型、本工具版本和操作系统的版本号，以便更好对您提出的问题进行定位分析。" +
								"您在反馈意见中所填写的联系方式，只会用于我们的客服与您沟通与反馈，绝对不会泄露给任何第三方。</font>" +
								"<br><br><br><strong>2、免责声明</strong><br><font class='privacy'>" +
								"&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;由于ExampleSoft并不采集用户在具体流应用的账户信息，用户在具体流应用的账户信息如发生失窃、冒用等行为，ExampleSoft并不承担任何法律责任。" +
								"</font><br><br><strong>3、隐私政策的修订</strong><br><font class='privacy'>" +
								"&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;根据产品的发展，ExampleSoft可能会对隐私政策进行修改。修改时，我们会在产品或者网页中显著的位置发布相关信息以便及时通知到用户。" +
								"如果您选择继续使用我们的服务，即表示您同意接受这些修改。</font><br><br><strong>4、联系我们</strong><br>" +
								"<font class='privacy'>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;若您对提高本产品服务有任何疑问、意见和建议，欢迎联系我们：</font><br>" +
								"<font class='privacy'>网站：</font> <a href='http://www.examplesoft.example'>apps.examplesoft.example</a><br><font class='privacy'>微博：" +
								"</font> <a href='http://weibo.com/examplesoft'>weibo.com/examplesoft</a></div></body></html>";
	

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        
        // findViewById in initViews searches the content set here, so this call must come before
        // initViews or the lookups return null.
        setContentView( R.layout.dcloud_streamapp_privacy_policy );
        
        initViews();
    }
    
    private void initViews()
    {
    	webView = (WebView)findViewById( R.id.privacyPolicyWebView );
    	// Returning true from the client below keeps the WebView from loading the link itself.
    	// Returning the default result lets the WebView load it in place.
    	webView.setWebViewClient(new WebViewClient(){

    		@Override
			public boolean shouldOverrideUrlLoading( WebView view, String url ) {
    			try
    			{
	    			if(!TextUtils.isEmpty(url))
	    			{
		    			// A link under the site prefix opens in BrowserActivity, with the full URL
		    			// passed as the WebUrl extra.
		    			if(url.startsWith("http://www.examplesoft.example/"))
		    			{
		    				Intent intent = new Intent();
		    				intent.setClass( that, BrowserActivity.class );
		    				intent.putExtra( "WebUrl", url );
		    				startActivity( intent );
		    				
		    				return true;
		    			}
		    			else if(url.startsWith( "http://weibo.com/examplesoft" ))
		    			{
		    				// The second anchor is handed to StreamAppManager only when an
		    				// instance exists. Otherwise control falls through to the default
		    				// handling below, and the page loads inside this WebView.
		    				if(StreamAppManager.getInstance() != null)
		    				{
		    					StreamAppManager.getInstance().startApplicationMultiParames( "__W2A__m.weibo.cn", null, "http://weibo.com/examplesoft", null, null, -1, null );
		    					return true;
		    				}
		    			}
	    			}
    			}
    			catch(Exception ex){}
    			// This line is reached for empty URLs, for links matching neither prefix, when no
    			// manager instance exists, and when any step above throws, because the catch
    			// swallows the exception.
    			return super.shouldOverrideUrlLoading( view, url );
    		}
    	});
    	webView.getSettings().setDefaultTextEncodingName("UTF -8");
    	// The encoding argument declares the encoding of the Chinese text. The markup is passed
    	// as is, not as a URL, so no character in it needs escaping.
    	webView.loadDataWithBaseURL( null, policyHtml, "text/html", "UTF-8", null );

        // The back control is a single icon-font glyph rather than an image, so its size comes
        // from the text size set below.
        TextView backTextView = (TextView)findViewById( R.id.back );
        backTextView.setText( "\ue601" );
        Typeface iconfont = Typeface.createFromAsset( getAssets(), "fonts/dcloud_iconfont.ttf" );
        backTextView.setTypeface( iconfont );
        // Converts 23 dp to pixels using the current display metrics, so the glyph keeps the same
        // physical size across screen densities.
        backTextView.getPaint().setTextSize( Utilities.pxFromDp(23, getResources().getDisplayMetrics()) );
        // The listener sits on the surrounding layout, so a tap anywhere in it closes the page,
        // not only a tap on the glyph.
        findViewById( R.id.backLayout ).setOnClickListener( new View.OnClickListener()
        {
			@Override
			public void onClick( View v )
			{
				finish();
			}
		} );
    }
    
    @Override
    public void finish()
    {
    	super.finish();
    	// Called after super.finish so this exit animation replaces the default one. An enter
    	// value of 0 means the screen being revealed gets no animation.
    	overridePendingTransition( 0, RInformation.STREAMAPP_SLIDE_R_OUT );
    }
}
