/*
 * Keeps one lazily loaded set of search rules per instance. ensureLoaded reads the saved file
 * first and falls back to the bundled dcloud/search.json asset only when that gives nothing. Rules
 * are written to disk as the JSON text from SearchResult.toString and read back through
 * SearchResult.fromJsonString, so those two must stay in step. setRules replaces the cached rules
 * and saves them, and the static helpers read or write the file without an instance.
 */
package io.dcloud.appstream.searchrules;

import android.content.Context;
import android.text.TextUtils;

import io.dcloud.appstream.searchrules.model.SearchResult;
import io.dcloud.appstream.searchrules.model.SearchRule;
import io.dcloud.common.util.FileUtil;
import io.dcloud.common.util.IOUtil;

import java.io.InputStream;
import java.util.List;

import org.json.JSONObject;

public class SearchRuleManager {

	private SearchResult rules = null;
	private Context context = null;

	public SearchRuleManager(Context context){
		this.context = context;
	}

	/**
	 * 确保加载完毕
	 */
	public void ensureLoaded(){
		// Loading runs only while the cache is null, so a file written later through the static
		// saveRules or persistRules is not seen by this instance; only setRules changes its cached
		// rules.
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
	 * 获得搜索的规则
	 */
	public List<SearchRule> getSearchRules(){
		ensureLoaded();
		// Null when neither source yields rules, and also when the loaded result had no usable
		// data array, because SearchResult then leaves its list null.
		return rules != null ? rules.getRules() : null;
	}


	/**
	 * 保存到磁盘
	 * @param context
	 */
	public static void saveRules(Context context, SearchResult rules){
		if(context == null || rules == null) return;
		FileUtil.saveData2Disk(context, rules.toString(), "DCloudSearchRules.data");
	}

	/**
	 * 从磁盘加载规则
	 * 
	 * @param context
	 * @return 不存在或者转换出错时返回null，否则返回SearchResult对象
	 */
	public static SearchResult loadRulesFromDisk(Context context){
		if(context==null) return null;
		Object obj = FileUtil.readData4Disk(context, "DCloudSearchRules.data");
		// Only String content is accepted because saveRules writes text; the instanceof test also
		// rejects null.
		if (obj != null && obj instanceof String) {
			try {
				// fromJsonString already turns malformed JSON into null, so this catch covers
				// other runtime failures during parsing.
				return SearchResult.fromJsonString((String)obj);
			} catch (Exception e) {
				// 转换出错时返回null
			}
		}

		return null;
	}

	/**
	 * 从assets加载SearchResult，不存在或者转换出错时返回null
	 * 
	 * @param c Context
	 * @return SearchResult
	 */
	public static SearchResult loadRulesFromAssets(Context c){
		if(c == null) return null;
		String ruleDataFilePath = "dcloud/search.json";// 文件存放的地址
		InputStream is = null;

		try {
			is = c.getAssets().open(ruleDataFilePath);
			String json = IOUtil.toString(is);
			
			// Empty asset text returns null before parsing; a missing asset throws from open and
			// ends in the catch below.
			if(TextUtils.isEmpty(json)) return null;
			
			JSONObject jsonObj = new JSONObject(json);
			
			if(jsonObj != null){
				return SearchResult.fromJson(jsonObj);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			// Runs on every path, including the early return for empty text.
			IOUtil.close(is);
		}

		return null;
	}

	/**
	 * 设置规则，跟持久化操作。
	 */
	
	public void setRules(SearchResult rules){
		// A null argument is ignored, so this cannot empty the cache; only clear does.
		if(rules != null){
			this.rules = rules;
			saveRules(context, this.rules);
		}
	}
	
	/**
	 * 设置规则，跟持久化操作。
	 */
	public static void persistRules(Context context, SearchResult rules){
		// Writes the file only and leaves the cache of any manager instance as it was.
		if(rules != null){
			saveRules(context, rules);
		}
	}	
	
	/**
	 * 获得规则
	 */
	public SearchResult getRules(){
		return this.rules;
	}

	public void clear(){
		// Afterwards the loaders get a null context and return null, so getSearchRules returns
		// null and saves are skipped.
		context = null;
		rules = null;
	}
}
