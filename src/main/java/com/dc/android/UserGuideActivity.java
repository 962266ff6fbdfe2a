/*
 * Pages through the images listed in the tutorials resource array, answering the base class's
 * image-count and image-id queries, and holds audio focus only while in the foreground.
 */
package com.dc.android;

import android.content.res.TypedArray;
import android.util.Log;

import com.dc.android.util.AudioFocusManager;
import com.obrelin.imageslider.ImageSliderActivity;

public class UserGuideActivity extends ImageSliderActivity {

	@Override
	public int getNumberOfImages() {
		// Each query obtains a fresh TypedArray and recycles it after reading, so no array is kept
		// between calls.
		TypedArray images = getResources().obtainTypedArray(R.array.tutorials);
		int count = images.length();
		images.recycle();
		return count;
	}

	@Override
	public int getImageResIdAtIndex(int index) {
		TypedArray images = getResources().obtainTypedArray(R.array.tutorials);
		// Yields 0 when the entry at index is not a resource reference.
		int id = images.getResourceId(index, 0);
		images.recycle();
		return id;
	}

	@Override
	public int getExitButtonDrawableId() {
		return R.drawable.exit_button;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Log.d("DC", "UserGuideActivity.onResume");
		AudioFocusManager.getAudioFocus(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.d("DC", "UserGuideActivity.onPause");
		// Releases the focus that onResume acquired, keeping the two paired.
		AudioFocusManager.releaseAudioFocus();
	}
}
