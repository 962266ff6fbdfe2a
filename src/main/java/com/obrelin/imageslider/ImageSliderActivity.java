/*
 * Builds a pager of image pages whose count and images come from the subclass's abstract methods,
 * which are asked each time the pager needs them. Each page is a fragment that carries its image's
 * resource id in its arguments and shows that image when its view is made. The exit button's
 * background comes from the subclass, and a tap on it finishes the activity.
 */
package com.obrelin.imageslider;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Shows a series of full-screen images that the user pages through by swiping, with an exit
 * button that closes the slider. Subclasses name the images and the exit button's drawable.
 */
public abstract class ImageSliderActivity extends FragmentActivity {

	/**
	 * The adapter's getCount returns this value whenever the pager asks for it.
	 */
	public abstract int getNumberOfImages();

	/**
	 * The pager passes page positions starting at 0.
	 */
	public abstract int getImageResIdAtIndex(int index);

	public abstract int getExitButtonDrawableId();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.userguide_layout);

		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(new ImagePagerAdapter());

		View exit = findViewById(R.id.exitTutorial);
		exit.setBackgroundResource(getExitButtonDrawableId());
		exit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * FragmentStatePagerAdapter keeps only the fragments of nearby pages, so getItem can be called
	 * again for a page that was already shown.
	 */
	private class ImagePagerAdapter extends FragmentStatePagerAdapter {

		ImagePagerAdapter() {
			super(getSupportFragmentManager());
		}

		@Override
		public int getCount() {
			return getNumberOfImages();
		}

		@Override
		public Fragment getItem(int position) {
			return ImageDetailFragment.newInstance(getImageResIdAtIndex(position));
		}
	}

	/**
	 * One page: a single image.
	 */
	public static class ImageDetailFragment extends Fragment {
		private static final String IMAGE_RES_ID = "imageResId";

		/**
		 * The id goes in the arguments because the framework re-creates a fragment through its
		 * empty constructor and restores only its arguments.
		 */
		static ImageDetailFragment newInstance(int imageResId) {
			ImageDetailFragment fragment = new ImageDetailFragment();
			Bundle args = new Bundle();
			args.putInt(IMAGE_RES_ID, imageResId);
			fragment.setArguments(args);
			return fragment;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View view = inflater.inflate(R.layout.image_detail_fragment, container, false);
			ImageView image = (ImageView) view.findViewById(R.id.imageView);
			// Each fragment that newInstance made has its arguments set, so getArguments is not
			// null here.
			image.setImageResource(getArguments().getInt(IMAGE_RES_ID));
			return view;
		}
	}
}
