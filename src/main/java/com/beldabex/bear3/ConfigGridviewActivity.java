/*
 * Reads the GB2312-encoded JSON config file, builds one grid cell per position of each type, and
 * fills the static itemMap with every variable found. A click passes the cell's type key and
 * 1-based position to SubConfigGridviewActivity, which reads values back through getItems, so
 * onCreate must run before that screen opens. Read or parse errors are only printed, which leaves
 * whatever cells and entries were collected before the error.
 */
package com.beldabex.bear3;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.SimpleAdapter;

import com.ralranor.bbxkp.fzs.R;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.util.EncodingUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 配置表的类型网格：每个类型的每个位置一格，点击后在 SubConfigGridviewActivity 中修改该位置的变量。
 * 配置文件格式与 ConfigPlaneActivity 相同。
 */
public class ConfigGridviewActivity extends Activity {
	/**
	 * 从配置文件读出的变量，SubIndex 到数值。静态保存，SubConfigGridviewActivity 通过 getItems 取用。
	 */
	private static Map<SubIndex, String> itemMap = new HashMap<SubIndex, String>();

	/**
	 * 变量标识：类型 key，位置（从 1 开始），变量 key，描述
	 */
	public static class SubIndex {
		private String head;
		private int pos;
		private String tail;
		private String tips;

		public SubIndex(String head, int pos, String tail, String tips) {
			this.head = head;
			this.pos = pos;
			this.tail = tail;
			this.tips = tips;
		}

		@Override
		public boolean equals(Object obj) {
			if (obj == this) return true;
			if (obj instanceof SubIndex) {
				SubIndex other = (SubIndex) obj;
				// Tips take part in equality, so two entries that differ only in their description
				// are distinct keys.
				return other.head.equals(head) && other.pos == pos && other.tail.equals(tail) && other.tips.equals(tips);
			}
			return false;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			// Tips are left out of the hash, which stays consistent with equals because equal keys
			// share head, tail and pos.
			result = prime * result + ((tail == null) ? 0 : (head + tail).hashCode());
			result = prime * result + pos;
			return result;
		}

		public String getHead() {
			return head;
		}

		public int getPos() {
			return pos;
		}

		public String getTail() {
			return tail;
		}

		public String getTips() {
			return tips;
		}
	}

	/**
	 * Returns the shared map itself, which the next onCreate clears.
	 */
	public static Map<SubIndex, String> getItems() {
		return itemMap;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.type_gridview);
		final ArrayList<HashMap<String, Object>> cells = new ArrayList<HashMap<String, Object>>();
		// Clearing first stops entries from an earlier visit mixing with this read.
		itemMap.clear();
		try {
			FileInputStream inReader = new FileInputStream(runrunbear3.getConfigFilePath());
			// available() sizes the buffer to the bytes left in the file.
			byte[] buffer = new byte[inReader.available()];
			inReader.read(buffer);
			inReader.close();
			JSONObject json = new JSONObject(EncodingUtils.getString(buffer, "GB2312"));
			for (Iterator<String> types = json.keys(); types.hasNext();) {
				String type = types.next();
				JSONObject typeItem = json.optJSONObject(type);
				if (typeItem == null) continue;
				JSONArray positions = typeItem.optJSONArray("value");
				// A type without a value array adds no cells; array element i becomes position i +
				// 1, so a type with two elements yields ids "1" and "2".
				for (int i = 0; positions != null && i < positions.length(); ++i) {
					HashMap<String, Object> cell = new HashMap<String, Object>();
					cell.put("ItemImage", R.drawable.icon);
					cell.put("ItemText", typeItem.optString("tips") + " " + (i + 1));
					cell.put("typekey", type);
					cell.put("id", String.valueOf(i + 1));
					cells.add(cell);
					JSONObject variables = positions.optJSONObject(i);
					for (Iterator<String> keys = variables.keys(); keys.hasNext();) {
						String key = keys.next();
						JSONObject variable = variables.optJSONObject(key);
						// Only keys whose value is a JSON object count as variables; other values
						// are skipped.
						if (variable != null) {
							// The variable's value text, empty when missing, is stored under type,
							// position, key and tips.
							itemMap.put(new SubIndex(type, i + 1, key, variable.optString("tips")), variable.optString("value"));
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		GridView gridview = (GridView) findViewById(R.id.typegridview);
		gridview.setAdapter(new SimpleAdapter(this, cells, R.layout.type_item,
				new String[] { "ItemImage", "ItemText" }, new int[] { R.id.ItemImage, R.id.ItemText }));
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(ConfigGridviewActivity.this, SubConfigGridviewActivity.class);
				// position indexes cells in the order they were added, which is the adapter's
				// order.
				intent.putExtra("typekey", (String) cells.get(position).get("typekey"));
				intent.putExtra("id", (String) cells.get(position).get("id"));
				startActivity(intent);
			}
		});
	}
}
