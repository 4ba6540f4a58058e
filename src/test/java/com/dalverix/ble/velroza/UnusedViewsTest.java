/*
 * Drives a custom dialog builder and two list adapters under Robolectric in a single test. The
 * helper rows turns strings like "a|b|c" into maps keyed content1, content2, content3, the shape
 * both adapters are built from. The helper clicks makes each row view through a ListView and fires
 * an item click on it. It returns the positions the listener saw and leaves the views in the
 * caller's array for later checks, and text reads a row's label. The dialog part checks the title,
 * the edited text and the codes reported by each button, then where a supplied content view ends
 * up.
 */
package com.dalverix.ble.velroza;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.LanriVio.Edit_CustomDialog;
import com.solraNex.DPMListBondbyAdpter;
import com.solraNex.DPMListDeviceSetingAdpter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class UnusedViewsTest {

	private static ArrayList<HashMap<String, String>> rows(String... kv) {
		ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
		for (String row : kv) {
			HashMap<String, String> map = new HashMap<String, String>();
			// The bar is escaped because split takes a regex; "来电提醒|ON|ON" gives content1=来电提醒,
			// content2=ON, content3=ON, while a row with no bar fills only content1.
			String[] p = row.split("\\|");
			for (int i = 0; i < p.length; i++)
				map.put("content" + (i + 1), p[i]);
			list.add(map);
		}
		return list;
	}

	private static List<Integer> clicks(Activity a, BaseAdapter adapter, View[] views) {
		final List<Integer> got = new ArrayList<Integer>();
		ListView list = new ListView(a);
		list.setAdapter(adapter);
		list.setOnItemClickListener((p, v, pos, id) -> got.add(pos));
		// The loop is bounded by the array, not the adapter, so the array length decides how many
		// rows are built and clicked and the adapter must hold at least that many.
		for (int i = 0; i < views.length; i++) {
			// A null convertView makes getView inflate a fresh row each time, so every array slot
			// holds its own view.
			views[i] = adapter.getView(i, null, list);
			list.performItemClick(views[i], i, adapter.getItemId(i));
		}
		return got;
	}

	private static String text(View row) {
		return ((TextView) row.findViewById(R.id.SetItemText)).getText().toString();
	}

	// Edit_CustomDialog shows title and text, reports close/confirm, takes a content view; both adapters render rows and clicks.
	@Test
	public void dialogAndAdapters() {
		Activity a = Robolectric.setupActivity(Activity.class);
		final List<Integer> which = new ArrayList<Integer>();
		Edit_CustomDialog.Builder b = new Edit_CustomDialog.Builder(a).setTitle("改名").setEdit_text("前门")
				.setImageView((d, w) -> which.add(w)).setButtonView((d, w) -> which.add(w));
		b.create().show();
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		assertEquals("改名", ((TextView) d.findViewById(R.id.Title_Text)).getText().toString());
		((EditText) d.findViewById(R.id.neweditText)).setText("后门");
		d.findViewById(R.id.Confirm_Button).performClick();
		d.findViewById(R.id.cancel_imageview).performClick();
		// Confirm was clicked before the close image, so the expected order -1 then -2 also checks
		// that each button reports its own code.
		assertEquals(List.of(-1, -2), which);
		assertEquals("后门", b.GetEditText());
		TextView own = new TextView(a);
		Dialog withView = new Edit_CustomDialog.Builder(a).setTitle("改名").setContentView(own).create();
		// The supplied view must end up as a direct child of the content1 container.
		assertSame(withView.findViewById(R.id.content1), own.getParent());

		View[] bond = new View[2];
		assertEquals(List.of(0, 1), clicks(a, new DPMListBondbyAdpter(rows("自动绑定", "扫码绑定"), a, 0), bond));
		assertEquals("扫码绑定", text(bond[1]));
		// Bond rows show the image and keep the checkbox hidden, the opposite of the switch row in
		// the settings list below.
		assertEquals(View.VISIBLE, bond[0].findViewById(R.id.imageView2).getVisibility());
		assertEquals(View.INVISIBLE, bond[0].findViewById(R.id.select_checkbox).getVisibility());

		View[] set = new View[3];
		// Only the first row has switch columns; rows one and two fill content1 alone.
		assertEquals(List.of(0, 1, 2), clicks(a, new DPMListDeviceSetingAdpter(rows("来电提醒|ON|ON", "二维码", "反馈"), a, 0), set));
		CheckBox box = set[0].findViewById(R.id.select_checkbox);
		assertTrue(box.isChecked());
		assertEquals(View.VISIBLE, box.getVisibility());
		assertEquals(View.INVISIBLE, set[0].findViewById(R.id.imageView2).getVisibility());
		assertEquals(View.INVISIBLE, set[2].findViewById(R.id.select_checkbox).getVisibility());
		assertEquals("反馈", text(set[2]));
		View[] off = new View[1];
		// A row whose only switch column is content2=OFF, with no content3, shows no checkbox,
		// unlike the ON|ON row above.
		clicks(a, new DPMListDeviceSetingAdpter(rows("来电提醒|OFF"), a, 0), off);
		assertEquals(View.INVISIBLE, off[0].findViewById(R.id.select_checkbox).getVisibility());
	}
}
