/*
 * Shows a list of provider logos and opens EmailSetupActivity for the tapped row. onCreate fills
 * results through loadList, inflates the layout, and binds each map's IMAGE resource id into the
 * row's image view with a SimpleAdapter. A tap sends the row position as the POSITION extra, and
 * any result that comes back closes this screen as well. Audio focus is taken in onResume and
 * released in onPause, so it is held only while the list is in the foreground.
 */
package com.dc.android.email;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.dc.android.R;
import com.dc.android.util.AudioFocusManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class EmailProviderListActivity extends ListActivity {

	static final int notUsed = 0;
	TextView addEmailTitleView = null;
	TextView addEmailSummaryView = null;

	/**
	 * Backing rows for the adapter. Each map holds one drawable resource id under the key IMAGE,
	 * and row order equals insertion order in loadList.
	 */
	private ArrayList<Map<String, Integer>> results = null;

	View.OnClickListener dialogButtonListener;

	private String addEmailTitle = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		results = new ArrayList<Map<String, Integer>>();
		loadList();

		setContentView(R.layout.email_provider_layout);

		addEmailTitleView = (TextView) findViewById(R.id.header_title);
		addEmailSummaryView = (TextView) findViewById(R.id.header_summary);
		
		// addEmailTitle starts empty and nothing here assigns it before this check, so the header
		// keeps the title text that comes from the layout.
		if(addEmailTitle.equals(""))
			addEmailTitle = addEmailTitleView.getText().toString();
		
		addEmailTitleView.setText(addEmailTitle);
		addEmailTitleView.setEnabled(true);

		 SimpleAdapter adapter = new SimpleAdapter(this, results,
				 R.layout.email_provider_list_item, 
				 new String[] {"IMAGE"}, 
				 new int[] {R.id.item_image}); 
		 
		 setListAdapter(adapter);
	}
	@Override
	protected void onDestroy() {
		
		super.onDestroy();
	}

	@Override
	public void onListItemClick(ListView parent, View v, int position,
	long id) {
		Log.e("DC", "onListItemClick  pos: " + position + "  id: " + id);
		Intent intent = new Intent(this, EmailSetupActivity.class);
		// Position follows loadList's insertion order: tapping the third row sends POSITION 2, the
		// logo added third.
		intent.putExtra("POSITION", position);
		startActivityForResult(intent, notUsed);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		Log.d("DC", "EmailProviderListActivity.onActivityResult  resultCode: " + resultCode);
		// requestCode and resultCode are both ignored, so any return from the setup activity ends
		// this one too.
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();

		Log.d("DC", "EmailProviderListActivity.onResume");
		AudioFocusManager.getAudioFocus(this);
		
		BaseAdapter bAdapt = (BaseAdapter) getListAdapter();
		bAdapt.notifyDataSetChanged();
	}

	@Override
	protected void onPause() {
		super.onPause();

		Log.d("DC", "EmailProviderListActivity.onPause");
		
		AudioFocusManager.releaseAudioFocus();
	}

	private void loadList()
	{
		try {
			results.clear();

			Map<String, Integer> m2 = new HashMap<String, Integer>();
			m2.put("IMAGE", R.drawable.gmail);
			results.add(m2);

			Map<String, Integer> m3 = new HashMap<String, Integer>();
			m3.put("IMAGE", R.drawable.outlook);
			results.add(m3);

			Map<String, Integer> m4 = new HashMap<String, Integer>();
			m4.put("IMAGE", R.drawable.yahoo);
			results.add(m4);

			Map<String, Integer> m5 = new HashMap<String, Integer>();
			m5.put("IMAGE", R.drawable.aol);
			results.add(m5);
			
			Map<String, Integer> m6 = new HashMap<String, Integer>();
			m6.put("IMAGE", R.drawable.other);
			results.add(m6);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
