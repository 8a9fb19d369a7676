/*
 * Shows every entry of one group and position, passed in as the "typekey" and "id" intent extras,
 * as editable rows in a grid, taking its entry map from ConfigGridviewActivity.getItems(). Rows
 * are sorted by tips text with a Chinese collator. The adapter writes typed text back into each
 * row's data map. Through the Handler, the modify button sends every non-empty row value to Lua,
 * updates the entry map and then asks Lua to apply the config.
 */
package com.beldabex.bear3;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.ralranor.bbxkp.fzs.R;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

public class SubConfigGridviewActivity extends Activity{

	private static final String TAG = "SubConfigGridviewActivity";

	private static SubConfigGridviewActivity S_INSTANCE = null;
	private static Handler handler = null;
	private static final int MSG_MODIFYBTN_ONCLICKED = 1;
	
	private GridView gridview = null;
	private MySimpleAdapter propertyAdapter = null;
	/**
	 * Replaced in onCreate by the map from ConfigGridviewActivity.getItems(); each key holds a
	 * group, a position, a tail and tips.
	 */
	private static Map<ConfigGridviewActivity.SubIndex, String> itemMap = new HashMap<ConfigGridviewActivity.SubIndex, String>(); 
	
	private static String typekeySelected = "";
	private static String idSelected;
	
	/**
	 * Reverse lookup from tips text to the entry's tail. It scans all entries regardless of group
	 * or position and returns the first match in iteration order, or null.
	 */
	private String getValueKey(String valueTips){
		for(Map.Entry<ConfigGridviewActivity.SubIndex, String> entry : itemMap.entrySet()) {
			ConfigGridviewActivity.SubIndex index = entry.getKey();
			if(index.getTips().equals(valueTips)) return index.getTail();
		}
		return null;
	}

	/**
	 * Every non-empty row is sent, edited or not, each as its own FromJava_setjConfig call, and
	 * FromJava_usejConfig is called once after the loop. Because this runs from the Handler on the
	 * UI thread, runOnUiThread executes each call at once, so Lua gets all set calls before the
	 * use call.
	 */
	private void modifyBtnOnClickedHandler(){//修改按钮 响应函数
		Log.e(TAG,"modifyBtnOnClickedHandler");
		Toast.makeText(S_INSTANCE, "正在进行修改操作...", Toast.LENGTH_SHORT).show();
		//获取gridview中修改过的值，不在屏幕上的项也在 adapter 的数据中
		for(int ii= 0; ii<propertyAdapter.getCount();ii++){//每一项的描述和输入的数值
			Map<String, Object> item = (Map<String, Object>) propertyAdapter.getItem(ii);
			String keyString = getValueKey(String.valueOf(item.get("ItemText")));
			String valueString = String.valueOf(item.get("ItemEditText"));
			if(valueString == null || !(valueString.length() > 0)) continue;
			ToLua_setDBConfig(typekeySelected, idSelected, keyString, valueString);// 数值修改同步至lua原表
			// idSelected must parse as an int; the Lua call for this row has already been made
			// when the parse happens.
			ConfigGridviewActivity.SubIndex index = new ConfigGridviewActivity.SubIndex(typekeySelected, Integer.valueOf(idSelected), keyString, String.valueOf(item.get("ItemText")));
			itemMap.remove(index);
			itemMap.put(index, valueString);
		}
		ToLua_useDBConfig();
	}
	public void ToLua_setDBConfig(final String head, final String pos, final String key, final String value){
		final String msg = head+":"+pos+":"+key+":"+value;
		runOnUiThread(new Runnable(){
			public void run() {
				Log.e(TAG,msg);
				Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("FromJava_setjConfig", msg);
			}
		});
	}
	/**
	 * Asks Lua to apply the values sent so far, passing an empty string as the argument.
	 */
	public void ToLua_useDBConfig(){
		runOnUiThread(new Runnable(){
			public void run() {
				Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("FromJava_usejConfig", "");
			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.property_gridview);//每一项视图放置在此layout中
		S_INSTANCE = this;
		handler = new Handler(){//消息处理函数
			public void handleMessage(Message msg){
				switch(msg.what){
				case MSG_MODIFYBTN_ONCLICKED:
					modifyBtnOnClickedHandler();
					break;
				default:
					break;
				}
			}
		};
		SubConfigGridviewActivity.this.gridview = (GridView)findViewById(R.id.propertygridview);
		Intent intent = getIntent();
		// Both extras are needed: idSelected is parsed with Integer.valueOf below, which throws on
		// null or non-numeric text.
		typekeySelected = intent.getStringExtra("typekey");
		idSelected = intent.getStringExtra("id");
		itemMap = ConfigGridviewActivity.getItems();
		ArrayList<HashMap<String,Object>> list = new ArrayList<HashMap<String,Object>>();
		
		// list中一项为map，map中存有类型描述，值
		ArrayList<String> valuelist = new ArrayList<String>();
		for(Map.Entry<ConfigGridviewActivity.SubIndex, String> entry : itemMap.entrySet()) {
			ConfigGridviewActivity.SubIndex index = entry.getKey();
			String valueTips = index.getTips();
			String head = index.getHead();
			String value = entry.getValue();
			if(head.equalsIgnoreCase(typekeySelected) && index.getPos() == Integer.valueOf(idSelected)){
				valuelist.add(valueTips+":"+value);//tips, value
			}
		}
		// Sorting the joined "tips:value" strings orders the rows mainly by their tips text, under
		// Chinese collation rules.
		Collator collator = Collator.getInstance(Locale.CHINA); 
		String[] array =  valuelist.toArray(new String[valuelist.size()]);  
        Arrays.sort(array, collator);
		for(int i = 0; i < array.length; ++i){
			String p = array[i];
			HashMap<String, Object> map = new HashMap<String, Object>();
			// Example: "最大复活次数:10" gives ItemText "最大复活次数" and ItemEditText "10". Split at the
			// first ':' only, so a value may be empty or hold ':'.
			String a[] = p.split(":", 2);//tips, value
			map.put("ItemText", a[0]);
			map.put("ItemEditText", a[1]);
			list.add(map);
		}

		this.propertyAdapter =
			new MySimpleAdapter(this,
				list,//items
				R.layout.property_item,
				new String[]{"ItemText", "ItemEditText"},
				new int[]{R.id.SubItemText, R.id.SubItemEditText}
			);
		
		gridview.setAdapter(this.propertyAdapter);

		Button modifyBtn = (Button) findViewById(R.id.modifybtn);
		modifyBtn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				Message message = new Message();
				message.what = MSG_MODIFYBTN_ONCLICKED;
				handler.sendMessage(message);
			}
		});
		Button backBtn = (Button) findViewById(R.id.backbtn);
		backBtn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				S_INSTANCE.finish();
			}
		});
	} // end of onCreate

	public class MySimpleAdapter extends SimpleAdapter {
		
		private View mView;
		
		public MySimpleAdapter(Context context,
		ArrayList<HashMap<String, Object>> data, int resource, String[] from,
		int[] to) {
			super(context, data, resource, from, to);
			
		}
		
		
		@Override
		
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView != null) {
				convertView.setTag(null);// 重新绑定数据时的 setText 不是修改
			}
			mView = super.getView(position, convertView, parent);
			// A watcher is added only to newly inflated rows, so a recycled row keeps its single
			// watcher, and the tag tells it which position to update.
			if (convertView == null) {
				final View row = mView;
				((EditText) mView.findViewById(R.id.SubItemEditText)).addTextChangedListener(new TextWatcher() {
					public void afterTextChanged(Editable s) {// 输入的数值存回该行的数据
						if (row.getTag() != null) {
							((Map<String, Object>) getItem((Integer) row.getTag())).put("ItemEditText", s.toString());
						}
					}
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					}
					public void onTextChanged(CharSequence s, int start, int before, int count) {
					}
				});
			}
			// The tag is set only after binding, so the bind's own setText, which ran while the
			// tag was null, is not written back.
			mView.setTag(position);
			return mView;
		}
	}
}
