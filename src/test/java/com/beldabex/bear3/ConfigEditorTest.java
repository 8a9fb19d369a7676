/*
 * Tests both config editors against a GB2312 JSON file written to the mounted SD card before each
 * test: the grid editor with its per-position sub screen, and the spinner-based plane editor. Each
 * test asserts the FromJava_setjConfig calls that reach Lua, as recorded by the inherited lua().
 */
package com.beldabex.bear3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import com.ralranor.bbxkp.fzs.R;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ConfigEditorTest extends GameTestBase {
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void writeConfigFile() throws Exception {
		mountSdCard();
		// Three types: other with one position, user with two, and level with one position holding
		// time, motto and score variables.
		String json = "{\"other\":{\"tips\":\"其他\",\"value\":[{\"maxReviveCnt\":{\"tips\":\"最大复活次数\",\"value\":\"10\"}}]},"
				+ "\"user\":{\"tips\":\"用户\",\"value\":[{\"userName\":{\"tips\":\"用户名\",\"value\":\"bear3\"}},"
				+ "{\"userName\":{\"tips\":\"2号用户名\",\"value\":\"cub3\"},\"nickName\":{\"tips\":\"1号昵称\",\"value\":\"cub\"}}]},"
				+ "\"level\":{\"tips\":\"关卡\",\"value\":[{\"time\":{\"tips\":\"开放时间\",\"value\":\"12:30\"},"
				+ "\"motto\":{\"tips\":\"口号\",\"value\":\"\"}";
		// i runs 10 to 37, adding 28 scores, so level has 30 rows, more than the grid shows at
		// once.
		for (int i = 10; i < 38; i++) {
			json += ",\"s" + i + "\":{\"tips\":\"分数" + i + "\",\"value\":\"" + i + "\"}";
		}
		json += "}]}}";
		File file = new File(runrunbear3.getConfigFilePath());
		// Written in GB2312 because ConfigGridviewActivity decodes the file with that charset.
		Files.write(file.toPath(), json.getBytes("GB2312"));
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void gridEditorSendsTheEditedValuesOfOnePositionToLua() {
		startGame();
		runrunbear3.openConfigAct();
		idle();
		Intent gridIntent = shadowOf(app).getNextStartedActivity();
		ConfigGridviewActivity grid = Robolectric.buildActivity(ConfigGridviewActivity.class, gridIntent).setup().get();
		GridView cells = grid.findViewById(R.id.typegridview);
		// Four cells: one for other, two for user and one for level.
		assertEquals(4, cells.getAdapter().getCount());

		// Cell 2 is the second user cell, since cells follow the order in which the type keys are
		// read.
		cells.performItemClick(null, 2, 2);
		Intent subIntent = shadowOf(app).getNextStartedActivity();
		assertEquals("user", subIntent.getStringExtra("typekey"));
		assertEquals("2", subIntent.getStringExtra("id"));
		SubConfigGridviewActivity sub = Robolectric.buildActivity(SubConfigGridviewActivity.class, subIntent).setup().get();
		idle();
		GridView rows = sub.findViewById(R.id.propertygridview);
		// User position 2 holds two variables, userName and nickName, so there are two rows.
		assertEquals(2, rows.getChildCount());
		assertEquals("1号昵称", ((TextView) rows.getChildAt(0).findViewById(R.id.SubItemText)).getText().toString());
		assertEquals("cub3", ((EditText) rows.getChildAt(1).findViewById(R.id.SubItemEditText)).getText().toString());
		((EditText) rows.getChildAt(0).findViewById(R.id.SubItemEditText)).setText("cubby");
		((EditText) rows.getChildAt(1).findViewById(R.id.SubItemEditText)).setText("");

		sub.findViewById(R.id.modifybtn).performClick();
		idle();
		// Each call has the form type:position:key:value; the emptied userName is not sent, and
		// FromJava_usejConfig follows the set calls.
		assertEquals(Arrays.asList("FromJava_setjConfig(user:2:nickName:cubby)", "FromJava_usejConfig()"), lua());

		sub.findViewById(R.id.backbtn).performClick();
		assertTrue(sub.isFinishing());

		// more rows than the screen holds, one value holding ':' and one empty: an edit scrolled away is sent too
		Intent levelIntent = new Intent(app, SubConfigGridviewActivity.class).putExtra("typekey", "level").putExtra("id", "1");
		rows = Robolectric.buildActivity(SubConfigGridviewActivity.class, levelIntent).setup().get().findViewById(R.id.propertygridview);
		idle();
		// Fewer than 30 child views means not all 30 rows are on screen at once.
		assertTrue(rows.getChildCount() < 30);
		((EditText) rows.getChildAt(0).findViewById(R.id.SubItemEditText)).setText("99");
		rows.setSelection(29);
		idle();
		assertEquals("", ((EditText) rows.getChildAt(rows.getChildCount() - 1).findViewById(R.id.SubItemEditText)).getText().toString());
		((View) rows.getParent()).findViewById(R.id.modifybtn).performClick();
		idle();
		// The value 12:30 passes through whole, so a value may itself contain colons.
		assertTrue(lua().containsAll(Arrays.asList("FromJava_setjConfig(level:1:s10:99)", "FromJava_setjConfig(level:1:time:12:30)")));
		// 32 calls in all: the two from the first screen plus 30 from this one.
		assertEquals(32, lua().size());
	}

	@Test
	public void planeEditorSendsTheChosenVariablesNewValueToLua() {
		ConfigPlaneActivity plane = Robolectric.buildActivity(ConfigPlaneActivity.class,
				new Intent(app, ConfigPlaneActivity.class)).setup().get();
		idle();
		Spinner types = plane.findViewById(R.id.typeSpinner);
		Spinner ids = plane.findViewById(R.id.idSpinner);
		Spinner names = plane.findViewById(R.id.valueNameSpinner);
		EditText value = plane.findViewById(R.id.valueEdit);

		// Types are listed by their tips text, so the user type is picked by its label.
		types.setSelection(((android.widget.ArrayAdapter<String>) types.getAdapter()).getPosition("用户"));
		idle();
		assertEquals(2, ids.getAdapter().getCount());
		ids.setSelection(1);
		idle();
		assertEquals(2, names.getAdapter().getCount());
		int nick = ((android.widget.ArrayAdapter<String>) names.getAdapter()).getPosition("1号昵称");
		names.setSelection(nick);
		idle();
		// Picking a variable fills the edit box with its current value from the file.
		assertEquals("cub", value.getText().toString());

		value.setText("cubby");
		plane.findViewById(R.id.configbtn).performClick();
		idle();
		assertEquals(Arrays.asList("FromJava_setjConfig(user:2:nickName:cubby)"), lua());
		// Switching away and back shows that the sent value was kept.
		names.setSelection(1 - nick);
		idle();
		names.setSelection(nick);
		idle();
		assertEquals("cubby", value.getText().toString());

		value.setText("");
		plane.findViewById(R.id.configbtn).performClick();
		idle();
		// An empty value is refused with a toast, and nothing new reaches Lua.
		assertEquals("请确认修改的数值不为空", ShadowToast.getTextOfLatestToast());
		assertEquals(1, lua().size());

		plane.findViewById(R.id.backbtn).performClick();
		idle();
		assertTrue(plane.isFinishing());

		// without a config file the spinners stay empty and the config button does nothing
		new File(runrunbear3.getConfigFilePath()).delete();
		plane = Robolectric.buildActivity(ConfigPlaneActivity.class, new Intent(app, ConfigPlaneActivity.class)).setup().get();
		idle();
		((EditText) plane.findViewById(R.id.valueEdit)).setText("5");
		plane.findViewById(R.id.configbtn).performClick();
		idle();
		// Still only the one earlier call; this instance added nothing.
		assertEquals(1, lua().size());
	}
}
