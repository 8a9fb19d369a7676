/*
 * Builds a three-level picker for editing game configuration values. A JSON file is parsed into a
 * map of groups and a map of entries, and three spinners narrow the choice to a group, a 1-based
 * position and an entry's tips text, whose value is then shown in an edit box. Every spinner
 * selection and button click is posted as a message to one Handler created in onCreate. Each list
 * handler rebuilds the next spinner and then calls the next handler, so changing the group
 * refreshes the positions, the entries and the shown value in turn. Saving sends a colon-joined
 * string to a Lua global function and updates the local entry map.
 */
package com.beldabex.bear3;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.ralranor.bbxkp.fzs.R;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.util.EncodingUtils;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONArray;
import org.json.JSONObject;

public class ConfigPlaneActivity extends Activity
{	
	public static final String TAG = "ConfigPlaneActivity";
	/**
	 * Created in onCreate on the main thread; every listener posts to it, so all list and button
	 * handling runs there in message order.
	 */
	private static Handler handler = null;
	public static final int MSG_TYPELIST_CHANGED = 1;
	public static final int MSG_IDLIST_CHANGED = 2;
	public static final int MSG_VALUELIST_CHANGED = 3;
	public static final int MSG_BACKBTN_CLICKED = 4;
	public static final int MSG_CONFIGBTN_CLICKED = 5;
	
	/**
	 * Set in onCreate; used as the Context for toasts and to finish the screen.
	 */
	private static ConfigPlaneActivity S_INSTANCE = null;
	/**
	 * Assigned in onCreate before setSpinner, and so before parseJson opens the file at this path.
	 */
	private static String jsonPathString = ""; // json格式配置文件路径
	private TextView tipsView = null;
	private Spinner typeSpinner = null;
	private Spinner idSpinner = null;
	private Spinner valueSpinner = null;
	private EditText valueEdit = null;
	private Button backBtn = null;
	private Button configBtnButton = null;
	/**
	 * Maps each top-level group (its name plus the length of its value array) to that group's tips
	 * text, which is what the first spinner shows.
	 */
	private Map<Head,String> typeMap = new HashMap<Head,String>();
	/**
	 * Maps each entry (group name, 1-based array position, entry key, tips) to its value string,
	 * as read from the file or as last saved.
	 */
	private Map<Index, String> itemMap = new HashMap<Index, String>(); 
	private static String testJson = "{\"other\":{\"value\":[{\"maxReviveCnt\":{\"tips\":\"最大复活次数\",\"value\":\"10\"},\"bestScore\":{\"tips\":\"最高分数\",\"value\":\"100\"},\"reCalcRatePerDist\":{\"tips\":\"每经过多少米重新计算概率\",\"value\":\"10\"},\"lastScore\":{\"tips\":\"上次分数\",\"value\":\"0\"}}],\"tips\":\"其他\"},\"user\":{\"value\":[{\"nickName\":{\"tips\":\"用户昵称\",\"value\":\"bear2014\"},\"userName\":{\"tips\":\"用户名\",\"value\":\"bear3\"}}],\"tips\":\"用户\"}}";// json格式测试 	
	private ArrayAdapter<String> typeAdapter; 
	private ArrayAdapter<String> idAdapter;
	private ArrayAdapter<String> valueAdapter;
	/**
	 * Backing lists for the three adapters; they are created in initList, so initList must run
	 * before any adapter is built.
	 */
	List<String> typelist;
	List<String> idlist;
	List<String> valuelist;

	/**
	 * Identifies one entry. equals compares all four fields while hashCode uses only head+key and
	 * pos, so two Index objects that differ only in tips share a hash but are not equal. Example:
	 * ("user", 1, "nickName", tips) hashes as 31*(31+("usernickName").hashCode())+1.
	 */
	private static class Index{// 配置表的条目标识
		private String head = new String();
		private int pos = 0;
		private String key = new String();
		private String tips = new String();
		
		public Index() {
		}
		public Index(String head, int pos, String key) {//初始化
			this.head = head;
			this.pos = pos;
			this.key = key;
			this.tips = "0";
		}
		public Index(String head, int pos, String key, String tips) {//初始化
			this.head = head;
			this.pos = pos;
			this.key = key;
			this.tips = tips;
		}
		@Override
		public boolean equals(Object obj){//重写equals函数，在计算map中用作对比
			if(obj == this)return true;
			if(obj instanceof Index){
				return ((Index) obj).head.equals(this.head) && ((Index) obj).pos == this.pos && ((Index) obj).key.equals(this.key) && ((Index) obj).tips.equals(this.tips);
			}
			return false;
		}
		@Override
		public int hashCode() {//计算出 哈希值
			final int prime = 31;
			int result = 1;
			// A null key contributes 0; otherwise head and key are concatenated before hashing, so
			// ("ab","c") and ("a","bc") hash alike but equals still tells them apart.
			result = prime * result + ((key == null) ? 0 : (head+key).hashCode());
			result = prime * result + pos;
			return result;
		}
		public String getHead() {
			return head;
		}
		public String getKey() {
			return key;
		}
		public int getPos() {
			return pos;
		}
		public void setHead(String head) {
			this.head = head;
		}
		public void setKey(String key) {
			this.key = key;
		}
		public void setPos(int pos) {
			this.pos = pos;
		}
		public String getTips() {
			return tips;
		}
		public void setTips(String tips) {
			this.tips = tips;
		}
		
	}
	
	/**
	 * Identifies a top-level group by name and entry count. It overrides equals but not hashCode;
	 * typeMap is only read by iterating its entries.
	 */
	private static class Head{// 配置表的头结点标识
		private String head;
		private int num;
		public Head() {
		}
		public Head(String head, int num) {//初始化
			this.head = head;
			this.num = num;
		}
		@Override
		public boolean equals(Object obj){//重写equals函数，在计算map中用作对比
			if(obj == this)return true;
			if(obj instanceof Head){
				return ((Head) obj).head.equals(this.head) && ((Head) obj).num == this.num;
			}
			return false;
		}
		public String getHead() {
			return head;
		}
		public int getNum() {
			return num;
		}
		public void setHead(String head) {
			this.head = head;
		}
		public void setNum(int num) {
			this.num = num;
		}
		
	}
	

	/**
	 * Runs from the Handler when the back button is clicked and closes this screen.
	 */
	private void backBtnClickedHandler(){//返回主界面
		S_INSTANCE.finish();
	}
	
	/**
	 * Nothing happens while a spinner is empty.
	 * Empty input is refused with a toast. Lua is updated first, then the local copy, so later
	 * selections show the new value. The position text must parse as an int.
	 */
	private void configBtnClickedHandler(){//调用配置接口，更改参数
		if(typeSpinner.getSelectedItem() == null || idSpinner.getSelectedItem() == null || valueSpinner.getSelectedItem() == null){
			return;
		}
		String typeText = typeSpinner.getSelectedItem().toString();
		String poskeyText = idSpinner.getSelectedItem().toString();
		String tipsText = valueSpinner.getSelectedItem().toString();
		String valueeditValueText = valueEdit.getText().toString();
		if(valueeditValueText == null || !(valueeditValueText.length() > 0)){
			Toast.makeText(S_INSTANCE, "请确认修改的数值不为空", Toast.LENGTH_LONG).show();
			return;
		}

		// Both keys are looked up from the tips texts shown in the spinners. A lookup that finds
		// nothing yields null, which string concatenation turns into the text "null" in the
		// message sent to Lua.
		ToLua_setDBConfig(getTypeKey(typeText), poskeyText, getValueKey(tipsText), valueeditValueText);// 数值修改同步至lua原表
		// Integer.valueOf throws NumberFormatException on non-numeric position text, and by then
		// Lua has already been called.
		Index index = new Index(getTypeKey(typeText), Integer.valueOf(poskeyText), getValueKey(tipsText), tipsText);
		// Removing first makes the new Index the stored key as well as setting the value. It
		// matches the old key only if head, position, key and tips are all equal.
		itemMap.remove(index);
		itemMap.put(index, valueeditValueText);
	}
	
	/**
	 * Reverse lookup from a group's tips text to its group name. It returns the first typeMap
	 * entry whose value equals the text, in HashMap iteration order, or null when none does.
	 */
	private String getTypeKey(String typeTips){
		for(Map.Entry<Head, String> entry : typeMap.entrySet()) {
			Head head = entry.getKey();
			String value = entry.getValue();
			if(value.equals(typeTips)) return head.getHead();
		}
		return null;
	}
	
	/**
	 * Reverse lookup from an entry's tips text to its key. It scans every entry in itemMap
	 * regardless of group or position, so the first match met in HashMap iteration order decides
	 * the key; null when none matches.
	 */
	private String getValueKey(String valueTips){
		for(Map.Entry<Index, String> entry : itemMap.entrySet()) {
			Index index = entry.getKey();
			if(index.getTips().equals(valueTips)) return index.getKey();
		}
		return null;
	}
	
	/**
	 * Walks each top-level key of the config object, whose value must be an object with a "tips"
	 * string and a "value" array. Array entries go into itemMap via handleJsonArray, and the group
	 * is stored in the given map with its array length. Example:
	 * {"user":{"tips":"U","value":[{...}]}} gives Head("user",1) mapped to "U". A missing "value"
	 * array still adds the group, with 0 positions; keys whose value is not an object are skipped.
	 */
	@SuppressWarnings("unchecked")
	private void handleJson(JSONObject json, Map<Head,String> map)
	{
	    if (json == null || map == null)
	        return;
	    String jh = "json";
	    for (Iterator<String> iterator = json.keys(); iterator.hasNext(); )  
	    {
	    	String key = iterator.next();
	    	Log.i(jh, "一级"+key);
	    	JSONObject jsonitem = json.optJSONObject(key);
	    	if (jsonitem != null) {
	    		JSONArray jsonarray = jsonitem.optJSONArray("value");
	    		String tips = jsonitem.optString("tips");
	    		int num = handleJsonArray(key, jsonarray, itemMap);
		    	Head head = new Head(key, num);
	    		map.put(head, tips);
			}
	    }
	}
	
	/**
	 * Each array element is cast to JSONObject, so an element that is not an object throws
	 * ClassCastException. Every key of element i whose value is an object becomes Index(head, i+1,
	 * key, tips), mapped in the itemMap field to its "value" string; positions are 1-based to
	 * match the second spinner. Returns the array length, e.g. 2 for a two-element array, even if
	 * some elements held no usable keys.
	 */
	private int handleJsonArray(String head, JSONArray jarray, Map<Index, String> map){
		if(jarray == null) return 0;
        String ah = "cjson";
    	for(int i = 0, len = jarray.length(); i < len; ++i){
    		JSONObject json = (JSONObject) jarray.opt(i);
    		for (Iterator<String> iterator = json.keys(); iterator.hasNext(); )  
    	    {  
    	    	String key = iterator.next();
    	    	Log.i(ah, "二级" + key);
    	    	JSONObject jsonitem = json.optJSONObject(key);
    	    	if (jsonitem != null) {
    	    		String value = jsonitem.optString("value");
    	    		String tipsString = jsonitem.optString("tips");
    	    		Index index = new Index(head, i+1, key, tipsString);
        	    	itemMap.put(index, value);
				}
    	    }
    	}
    	return jarray.length();
	}

	/**
	 * Joins the fields as head:pos:key:value, e.g. "user:1:nickName:bear3", and passes that one
	 * string to the Lua global FromJava_setjConfig; a value containing ':' adds fields to it. The
	 * bridge call goes through runOnUiThread, which runs it at once when already on the UI thread,
	 * as it is when called from the Handler.
	 */
	public void ToLua_setDBConfig(final String head, final String pos, final String key, final String value){
		final String temp = head+":"+pos+":"+key+":"+value;
		Toast.makeText(S_INSTANCE, "正在修改中...", Toast.LENGTH_SHORT).show();
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.i(TAG, temp);
				Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("FromJava_setjConfig", temp);
			}
		});
	}
	
	/**
	 * Rebuilds the position list as "1" to num for the group whose tips text is selected; e.g. num
	 * 3 gives 1, 2, 3. It installs a fresh adapter over that list and then refreshes the entry
	 * list. A group with num 0 leaves the position spinner empty.
	 */
	private void typeListChangedHandler(){// 一级下拉列表点击后触发此函数
		idlist.clear();
		idAdapter.clear();
		for(Map.Entry<Head, String> entry : typeMap.entrySet()) {
			Head head = entry.getKey();
			String value = entry.getValue();
			if(value.equals(typeSpinner.getSelectedItem().toString())){
				for(int i = 1; i<=head.getNum(); i++){
					idlist.add(String.valueOf(i));
				}
			}
		}
		idAdapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, idlist);
		idAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		idSpinner.setAdapter(idAdapter);
		idListChangedHandler();
	}
	
	
	/**
	 * Lists the tips of every entry whose group name and position match the current selections,
	 * installs them in the third spinner and refreshes the shown value. String.valueOf turns a
	 * missing selection into the text "null", which matches no entry, and an empty position text
	 * is treated as "1". The list follows HashMap iteration order, not file order.
	 */
	private void idListChangedHandler(){// 二级下拉列表点击后触发此函数
		String typestring = String.valueOf(typeSpinner.getSelectedItem());
		String idstring = String.valueOf(idSpinner.getSelectedItem());
		
		valuelist.clear();
		valueAdapter.clear();
		for(Map.Entry<Index, String> entry : itemMap.entrySet()) {
			Index index = entry.getKey();
			String valueTips = index.getTips();
			String head = index.getHead();
			String pos = String.valueOf(index.getPos());
			if(idstring.length() == 0){
				idstring = "1";
			}
			if(head.equals(getTypeKey(typestring)) && pos.equals(idstring)){
				valuelist.add(valueTips);
			}
		}
		valueAdapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, valuelist);
		valueAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		valueSpinner.setAdapter(valueAdapter);
		valueListChangedHandler();
	}
	

	
	
	/**
	 * Finds the entry that matches the selected group, position and tips-derived key, and shows
	 * its tips and value. With no match, the tips view and the edit box keep their previous text.
	 */
	private void valueListChangedHandler(){// 三级下拉列表点击后触发此函数
		String typestring = String.valueOf(typeSpinner.getSelectedItem());
		String poskeystring =  String.valueOf(idSpinner.getSelectedItem());
		String tipsstring = String.valueOf(valueSpinner.getSelectedItem());
		
		for(Map.Entry<Index, String> entry : itemMap.entrySet()) {
			Index index = entry.getKey();
			String value = entry.getValue();
			String head = index.getHead();
			String pos = String.valueOf(index.getPos());
			if(poskeystring.length() == 0){
				poskeystring = "1";
			}
			if((typestring.length()>0) && (tipsstring.length()>0) && head.equals(getTypeKey(typestring)) && pos.equals(poskeystring) &&  index.getKey().equals(getValueKey(tipsstring))){
				tipsView.setText("变量描述："+index.getTips());
				valueEdit.setText(value);
			}
		}
	}
	
	/**
	 * Parses the file first so that typeMap is filled, then copies its tips texts into typelist in
	 * HashMap iteration order. idlist and valuelist start empty and are filled by the change
	 * handlers.
	 */
	private void initList(){
		parseJson();
		typelist = new ArrayList<String>();
		idlist = new ArrayList<String>();
		valuelist = new ArrayList<String>();
		for(Map.Entry<Head, String> entry : typeMap.entrySet()) {
			String value = entry.getValue();
			typelist.add(value);
		}
	}
	
	
	@SuppressWarnings({ "unused", "deprecation" })
	private boolean isFileExist(String filePath) {    
		File file = new File(filePath);    
		return file.exists();
	}
	
	/**
	 * Reads the whole file into one buffer sized by available() and decodes it as GB2312 before
	 * parsing. Any failure, such as a missing file or malformed JSON, is only printed; the maps
	 * then lack the file's entries and the spinners start empty.
	 */
	private void parseJson(){// 获取json串，并保存到 typemap,itemmap 中
		try {  
			FileInputStream inReader = new FileInputStream(jsonPathString);// 读取json格式配置文件
            byte[] buffer = new byte[inReader.available()];  
            inReader.read(buffer);  
            String res = EncodingUtils.getString(buffer, "GB2312");  
            inReader.close();  
            JSONObject jsonMain = new JSONObject(res);
            handleJson(jsonMain, typeMap);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Clicks are posted as messages rather than handled inline, so they queue behind any pending
	 * spinner updates on the same Handler.
	 */
	private void setButton(){//返回按钮，修改出发给lua
		backBtn = (Button) findViewById(R.id.backbtn);
		backBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Message message = new Message();
				message.what = MSG_BACKBTN_CLICKED;
				handler.sendMessage(message);
			}
		});

		configBtnButton = (Button) findViewById(R.id.configbtn);
		configBtnButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Message message = new Message();
				message.what = MSG_CONFIGBTN_CLICKED;
				handler.sendMessage(message);
			}
		});
	
	}
	
	
	/**
	 * initList must run before the adapters are created, because it allocates and fills the lists
	 * they wrap.
	 */
	private void setSpinner(){// 初始化各级下拉列表，以及下拉列表的动画消息处理函数。
		typeSpinner = (Spinner) findViewById(R.id.typeSpinner);
		idSpinner = (Spinner) findViewById(R.id.idSpinner);
		valueSpinner = (Spinner) findViewById(R.id.valueNameSpinner);
		initList();
		typeAdapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, typelist);//typelist 中放置类型分类
		typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        //将typeAdapter添加到typeSpinner中  
		typeSpinner.setAdapter(typeAdapter);
        //添加事件Spinner事件监听    
        typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
               public void onItemSelected(AdapterView<?> parent,View view,final int position, long id) {

            	    // The handlers read the current selection straight from the spinners, not from
            	    // arg1 or obj.
            	    parent.setVisibility(View.VISIBLE);
            	    Message message = new Message();
            	    message.what = MSG_TYPELIST_CHANGED;
            	    message.arg1 = position;
            	    String newstr = typeAdapter.getItem(position);
            	    message.obj = new String[]{newstr};
 					handler.sendMessage(message);
               }
               public void onNothingSelected(AdapterView<?> parent) {
            	   parent.setVisibility(View.VISIBLE);
               }
        });
        
        typeSpinner.setOnTouchListener(new View.OnTouchListener(){// 不拦截触摸事件
        		public boolean onTouch(View v, MotionEvent event) {
        			// Returning false lets the spinner handle the touch as usual.
        			return false;
        		}
        });
        typeSpinner.setOnFocusChangeListener(new View.OnFocusChangeListener(){// 焦点变化时保持可见
        		public void onFocusChange(View v, boolean hasFocus) {
        			v.setVisibility(View.VISIBLE);
        		}
        });
        
        
        idAdapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, idlist);
        idAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		idSpinner.setAdapter(idAdapter);
        idSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
               public void onItemSelected(AdapterView<?> parent,View view,final int position, long id) {

            	    parent.setVisibility(View.VISIBLE);
					Message message = new Message();
					message.what = MSG_IDLIST_CHANGED;
					message.arg1 = position;
					message.obj = new String[]{idAdapter.getItem(position)};
					handler.sendMessage(message);
               }
               public void onNothingSelected(AdapterView<?> parent) {

            	   parent.setVisibility(View.VISIBLE);
               }
        });
        valueAdapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, valuelist);
        valueAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		valueSpinner.setAdapter(valueAdapter);
        valueSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
               public void onItemSelected(AdapterView<?> parent,View view,final int position, long id) {

            	    parent.setVisibility(View.VISIBLE);
            	    Message message = new Message();
					message.what = MSG_VALUELIST_CHANGED;
					message.arg1 = position;
					message.obj = new String[]{valueAdapter.getItem(position)};
					handler.sendMessage(message);
               }
               public void onNothingSelected(AdapterView<?> parent) {

            	   parent.setVisibility(View.VISIBLE);
               }
        });
	}
	
   /**
    * Order matters here: the layout must be set before any findViewById, and the Handler must
    * exist before setButton and setSpinner attach listeners that post to it.
    */
   @Override
   protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_config);
        S_INSTANCE = this;
        
        jsonPathString = runrunbear3.getConfigFilePath();
        
        handler = new Handler(){//消息处理函数
            public void handleMessage(Message msg) {

                switch (msg.what) {
                case MSG_TYPELIST_CHANGED:
                    typeListChangedHandler();
                    break;
                case MSG_IDLIST_CHANGED:
                	idListChangedHandler() ;
                	break;
                case MSG_VALUELIST_CHANGED:
                	valueListChangedHandler();
                	break;
                case MSG_BACKBTN_CLICKED:
                	backBtnClickedHandler();
                	break;
                case MSG_CONFIGBTN_CLICKED:
                	configBtnClickedHandler();
                	break;
                default:
                    break;
                }
            }
        };
        
		tipsView = (TextView) findViewById(R.id.tipsView);
		valueEdit = (EditText) findViewById(R.id.valueEdit);
		setButton();
		setSpinner();
	}
	

}
