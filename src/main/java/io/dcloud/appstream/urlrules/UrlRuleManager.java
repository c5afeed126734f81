/*
 * Maps an http or https URL to an app id using rules grouped by root domain. Rules load lazily
 * once per instance, from the saved DCloudUrlRules.data first and otherwise from the bundled
 * dcloud/url2appid.json asset. They are handed to FileUtil as the Url2AppIdRule object and read
 * back only if they come back as one. findAppId takes the rule list for the URL's root domain and
 * returns the app id of the first item that matches, by a regex over the whole URL or by an exact
 * subdomain host. mergeRules (cache and file) and updateRules (file only) lay incoming domain
 * lists over a base and then save it.
 */
package io.dcloud.appstream.urlrules;

import android.content.Context;
import android.text.TextUtils;

import io.dcloud.appstream.util.UrlHelper;
import io.dcloud.appstream.urlrules.model.Url2AppIdRule;
import io.dcloud.appstream.urlrules.model.UrlRuleItem;
import io.dcloud.common.util.FileUtil;
import io.dcloud.common.util.IOUtil;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class UrlRuleManager {

	/**
	 * volatile so that a rules object assigned on one thread is seen by readers on other threads.
	 */
	private volatile Url2AppIdRule rules = null;
	private Context context;
	
	public UrlRuleManager(Context context){
		this.context = context;
	}

	/**
	 * 查找与指定的url关联的appid，找不到或者参数不合法（非法的url）时返回null
	 * 
	 * @param url
	 * @return
	 */

	public String findAppId(String url){

		// Loading happens before the URL is checked, so even an invalid URL triggers the first
		// load.
		ensureLoaded();

		// 检测参数是否合法
		if(UrlHelper.isEmpty(url) || (!url.startsWith("http://") && !url.startsWith("https://"))
				|| (rules == null || rules.getDomainRules() == null || rules.getDomainRules().isEmpty())){
			return null;	
		}

		// url中取得主机名（不含协议、参数、路径），找不到或找不到对应的appid时返回null
		String hostname = UrlHelper.getHostName(url);
		if(UrlHelper.isEmpty(hostname)){
			return null;
		}


		// 从主机名中取得域名部分，例如：mail.yahoo.cn，取得域名yahoo.cn
		// 将从规则文件中取得的部分子域名+主机名，比较得到相应的appid。
		String rootDomain = UrlHelper.getRootDomain(hostname);
		HashMap<String, ArrayList<UrlRuleItem>> ruleDomains = rules.getDomainRules();
		if(UrlHelper.isEmpty(rootDomain) || !ruleDomains.containsKey(rootDomain)){
			return null;
		}

		// 获得规则项表
		ArrayList<UrlRuleItem> ruleItems = ruleDomains.get(rootDomain);
		// A domain key mapped to a null or empty list means no match, not a fallback to another
		// domain.
		if(ruleItems == null || ruleItems.size() <= 0){
			return null;
		}

		// 顺序查找规则项，查找到的第一项为匹配的规则
		for (int i=0;i<ruleItems.size();i++) {

			UrlRuleItem item = ruleItems.get(i);
			// 正则表达式匹配
			if("r".equals(item.getType())){
				// 获得正则表达式
				String regexp = item.getRegexp();

				if(!UrlHelper.isEmpty(regexp)){
					// find matches anywhere in the full URL, including the scheme, path and query,
					// unless the expression is anchored; an invalid expression throws
					// PatternSyntaxException out of findAppId.
					Pattern pattern = Pattern.compile(regexp);
					Matcher matcher = pattern.matcher(url);
					// 匹配正则表达成功。
					if(matcher.find()){
						return item.getAppId();
					}
				}		
				// 子域名
			} else if("a".equals(item.getType())){
				ArrayList<String> domains = item.getSubDomains();

				if(domains == null || domains.size() <= 0) continue;

				for(int j=0;j<domains.size();j++){

					String domainItem = domains.get(j);
					if(UrlHelper.isEmpty(domainItem)) continue;

					// For example the subdomain "mail" with root "yahoo.cn" becomes
					// "mail.yahoo.cn" and must equal the hostname exactly, so "m.mail.yahoo.cn" or
					// the bare root does not match.
					domainItem += ("." + rootDomain);

					// 找到匹配的子域名，返回对应的appid
					if(hostname.equals(domainItem)){
						return item.getAppId();
					}
				}
			} else{
				// Items of any type other than "r" or "a" are skipped.
				continue;
			}

		}

		return null;
	}

	/**
	 * 确保加载完毕
	 */
	public void ensureLoaded(){
		if(rules == null) {
			// 首选加载磁盘中的缓存
			rules = loadRulesFromDisk(context);
			if(rules == null){
				// 最后再加载本地assets中的默认规则
				rules = loadRulesFromAssets(context);
			}
		}
	}
	
	/**
	 * DCloudUrlRules.data是否存在
	 * @param context
	 * @return true：存在；false：不存在。
	 */
	public static boolean hasSavedRules(Context context){
		if(context != null){
		    // getFileStreamPath resolves the name inside the app's private files directory; only
		    // the file's existence is checked.
		    File ruleFile = context.getFileStreamPath("DCloudUrlRules.data");
		    if(ruleFile != null && ruleFile.exists()){
		    	return true;
		    }
		}
		
		return false;
	}
	

	/**
	 * 保存到磁盘
	 * @param context
	 */
	public static void saveRules(Context context, Url2AppIdRule rules){
		if(context == null || rules == null) return;
		
		FileUtil.saveData2Disk(context, rules, "DCloudUrlRules.data");
		
	}

	/**
	 * 从磁盘加载规则
	 * 
	 * @param context
	 * @return 不存在或者转换出错时返回null，否则返回Url2AppIdRule对象
	 */
	public static Url2AppIdRule loadRulesFromDisk(Context context){
		if(context==null) return null;
		Object obj = FileUtil.readData4Disk(context, "DCloudUrlRules.data");
		// A null result, or an object of any other type, counts as no saved rules.
		if (obj != null && obj instanceof Url2AppIdRule) {
			Url2AppIdRule result = (Url2AppIdRule)obj;
			return result;
		}

		return null;
	}

	/**
	 * 从assets加载Url2AppIdRule，不存在或者转换出错时返回null
	 * 
	 * @param c Context
	 * @return Url2AppIdRule
	 */
	public static Url2AppIdRule loadRulesFromAssets(Context c){
		if(c == null) return null;
		String ruleDataFilePath = "dcloud/url2appid.json";// 文件存放的地址
		InputStream is = null;

		try {
			is = c.getAssets().open(ruleDataFilePath);
			String json = IOUtil.toString(is);
			
			if(TextUtils.isEmpty(json)) return null;
			
			JSONObject jsonObj = new JSONObject(json);
			
			if(jsonObj != null){
				Url2AppIdRule rules = Url2AppIdRule.fromJson(jsonObj);
				return rules;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			IOUtil.close(is);
		}

		return null;
	}

	/**
	 * 设置规则，跟持久化操作。
	 */
	
	public void setRules(Url2AppIdRule rules){
		// A null argument is ignored, leaving the cache as it was.
		if(rules != null){
			this.rules = rules;
			saveRules(context, this.rules);
		}
	}
	
	/**
	 * 设置规则，跟持久化操作。
	 */
	public static void persistRules(Context context, Url2AppIdRule rules){
		if(context != null && rules != null){
			saveRules(context, rules);
		}
	}	
	
	/**
	 * 合并规则
	 * @param src
	 */
	public void mergeRules(Url2AppIdRule src){
		
		if(src == null) return;
		
		// Loads the existing rules first; with none (or no domain map) src is taken as is.
		ensureLoaded();
		// With no loaded rules or no domain map, src is taken as a whole, and the cache then holds
		// that same object.
		if(rules == null || rules.getDomainRules() == null){
			rules = src;
			saveRules(context, rules);
			return;
		}
		// The header fields always come from src, even when src has no domain map.
		rules.setVersion(src.getVersion());
		rules.setRet(src.getRet());
		rules.setType(src.getType());

		if(src.getDomainRules() != null){
			Set<String> keys = src.getDomainRules().keySet();
			for(String key : keys){
				// put replaces a domain's whole list: existing {a.com:[x], b.com:[y]} merged with
				// {b.com:[z]} gives {a.com:[x], b.com:[z]}. The cached map is changed in place.
				rules.getDomainRules().put(key, src.getDomainRules().get(key));
			}
		}
		
		saveRules(context, rules);
	}
	
	/**
	 * 更新规则，跟持久化操作。
	 * 内部自动加载已经存在的规则文件，或者再加载不到规则文件的情况下，加载基础规则文件
	 */
	public static void updateRules(Context context, Url2AppIdRule rules){
		if(context == null || rules == null) return;
		
		Url2AppIdRule url2AppIdRule = null;
		// Starts from the saved file when present and readable, else the bundled assets, so an
		// update keeps domains the update omits.
		if(hasSavedRules(context)){
			// A file that exists but does not read back as Url2AppIdRule falls through to the
			// assets.
			url2AppIdRule = UrlRuleManager.loadRulesFromDisk(context);
		}
		if(url2AppIdRule == null){
			url2AppIdRule = loadRulesFromAssets(context);
		}
		
		// With no usable base the update is saved as is.
		if(url2AppIdRule == null || url2AppIdRule.getDomainRules() == null){
			saveRules(context, rules);
			return;
		}
		url2AppIdRule.setVersion(rules.getVersion());
		url2AppIdRule.setRet(rules.getRet());
		url2AppIdRule.setType(rules.getType());

		if(rules.getDomainRules() != null){
			Set<String> keys = rules.getDomainRules().keySet();
			for(String key : keys){
				// Same per-domain replacement as mergeRules: listed domains get the incoming list
				// and the others keep the base list.
				url2AppIdRule.getDomainRules().put(key, rules.getDomainRules().get(key));
			}
		}
		
		// Only the file changes; a manager that has already loaded rules keeps its cached copy.
		saveRules(context, url2AppIdRule);
	}


	/**
	 * 获得规则
	 */
	public Url2AppIdRule getRules(){
		return this.rules;
	}

	public void clear(){
		// Afterwards loading and saving are skipped for lack of a context, so findAppId returns
		// null.
		context = null;
		rules = null;
	}
}
