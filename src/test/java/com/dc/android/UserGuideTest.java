/*
 * Opens the user guide from the main screen and moves the pager to each page in turn. It checks
 * that the page count equals the length of the tutorials array and that each page's image comes
 * from the matching entry. It then checks the exit button's background, and that tapping it
 * finishes the guide and returns to the tab activity.
 */
package com.dc.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.TypedArray;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** Job 13: the user guide pages through the tutorial images and its exit button closes it. */
@RunWith(RobolectricTestRunner.class)
public class UserGuideTest {

	@Test
	public void guidePagesThroughEveryImageAndExitCloses() throws Exception {
		App app = App.launch(true);
		App.tap(app.view(R.id.user_guide_button));
		UserGuideActivity guide = app.screens.open(UserGuideActivity.class);

		TypedArray tutorials = guide.getResources().obtainTypedArray(R.array.tutorials);
		ViewPager pager = (ViewPager) guide.findViewById(R.id.pager);
		PagerAdapter pages = pager.getAdapter();
		assertEquals(tutorials.length(), pages.getCount());
		// More than one page means the loop really pages through the guide rather than checking a
		// single image.
		assertTrue(pages.getCount() > 1);
		for (int i = 0; i < pages.getCount(); i++) {
			pager.setCurrentItem(i);
			// Idling the main looper lets the page change settle before that page's fragment is
			// fetched.
			ShadowLooper.idleMainLooper();
			Fragment page = (Fragment) pages.instantiateItem(pager, i);
			// finishUpdate commits the adapter's pending fragment work, so the fragment has a view
			// to search.
			pages.finishUpdate(pager);
			ImageView image = (ImageView) page.getView().findViewById(R.id.imageView);
			assertEquals(tutorials.getResourceId(i, 0), shadowOf(image.getDrawable()).getCreatedFromResId());
		}

		assertEquals(R.drawable.exit_button, shadowOf(guide.findViewById(R.id.exitTutorial).getBackground()).getCreatedFromResId());
		App.tap(guide.findViewById(R.id.exitTutorial));
		assertTrue(guide.isFinishing());
		assertEquals(app.tabs, app.screens.back());
	}
}
