/*
 * Runs an eight-page walkthrough in which page 0 holds a video and pages 1 to 7 show bundled
 * images, with a dot indicator under the pager. Page changes start the video on page 0 and rewind
 * and pause it on every other page. To reach the live page 0 fragment, the adapter keeps the
 * FRAGMENT array pointed at the fragments the pager actually attached. The share dialog either
 * opens ShareActivity for the current page or copies that page's asset file to external storage on
 * a background task. Skip opens LoginActivity and closes this screen.
 */
package epsilon.mobile.daurul.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.dd.processbutton.iml.ActionProcessButton;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.ViewHolder;

import epsilon.mobile.daurul.R;
import epsilon.mobile.daurul.fragment.OneMinutePagerFragment;
import epsilon.mobile.daurul.util.CirclePageIndicator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class OneMinuteDawahActivity extends BaseFragmentActivity {

	private ViewPager mViewPager;
	private Button btnSkip;
	private ImageView btnShare;
	DisplayImageOptions options;
	ImageLoader imageLoader;

	/**
	 * Pager sources, indexed by page: entry 0 is the video and entries 1 to 7 are asset images;
	 * its length sets the page count in getCount.
	 */
	public static final String[] IMAGE_RESOURCE_ASSETS = new String[] {
			"https://s3-ap-southeast-1.amazonaws.com/darul-static-videos/One+Minute+Dawah+Final+3.mp4",
			"assets://dawah/be_cenerous.jpg", "assets://dawah/be_considerate.jpg",
			"assets://dawah/be_courteous.jpg", "assets://dawah/be_open_minded.jpg",
			"assets://dawah/be_responsible.jpg", "assets://dawah/be_tactful.jpg",
			"assets://dawah/be_trustworthy.jpg" };

	/**
	 * This screen's pages, built with it. getItem hands back the same object for a position each
	 * time, so index i maps to newInstance(i), or to the page the pager restored for it.
	 */
	private final Fragment[] FRAGMENT = new Fragment[] { OneMinutePagerFragment.newInstance(0),
			OneMinutePagerFragment.newInstance(1), OneMinutePagerFragment.newInstance(2),
			OneMinutePagerFragment.newInstance(3), OneMinutePagerFragment.newInstance(4),
			OneMinutePagerFragment.newInstance(5), OneMinutePagerFragment.newInstance(6),
			OneMinutePagerFragment.newInstance(7) };

	/**
	 * Created in onCreate and read by the delayed autoplay and by the page listener to reach page
	 * 0.
	 */
	private MyPagerAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_one_minute_dawah);
		btnSkip = (Button) findViewById(R.id.btn_skip);
		btnSkip.setOnClickListener(clickListener);
		btnShare = (ImageView) findViewById(R.id.btn_share);
		btnShare.setOnClickListener(clickListener);
		mViewPager = (ViewPager) findViewById(R.id.view_pager);

		// EXACTLY scaling with RGB_565 bitmaps and a 300 ms fade-in; these options are built here
		// but not passed to any call in this class.
		options = new DisplayImageOptions.Builder().imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565).displayer(new FadeInBitmapDisplayer(300)).build();
		imageLoader = ImageLoader.getInstance();
		imageLoader.init(ImageLoaderConfiguration.createDefault(this));

		Point size = new Point();
		Display display = getWindowManager().getDefaultDisplay();

		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		display.getSize(size);
		// Pager height is derived from screen width: 80 dp is taken off the width and the result
		// is scaled by 1.26, e.g. 1080 px at density 3 gives 1080 - 240 = 840, then 840 * 1.26 =
		// 1058 px.
		int prefixHeight = size.x - (int) (80 * metrics.density);

		mViewPager.getLayoutParams().height = (int) (prefixHeight * 1.26f);

		mAdapter = new MyPagerAdapter(this.getSupportFragmentManager());
		mViewPager.setAdapter(mAdapter);
		mViewPager.addOnPageChangeListener(new WalkthroughPageChangeListener());

		CirclePageIndicator indicator = (CirclePageIndicator) findViewById(R.id.indicator);
		indicator.setViewPager(mViewPager);

		// try auto play video at first item
		try {
			// Runs 200 ms later on the main thread, after the pager has had a layout pass to
			// attach page 0.
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					// getItem returns the fragment the pager built or restored for page 0. It has no
					// video yet when the screen comes back on another page.
					OneMinutePagerFragment fg = (OneMinutePagerFragment) mAdapter.getItem(0);
					if (fg.videoView != null)
						fg.videoView.start();

				}
			}, 200);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Routes both header buttons by view id; any other id does nothing.
	 */
	private OnClickListener clickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_share:
				showShareDialog();
				break;
			case R.id.btn_skip:
				startLogin();
				break;
			}
		}
	};

	/**
	 * finish() takes this screen off the back stack, so Back from login does not return here.
	 */
	private void startLogin() {
		Intent intent = new Intent(this, LoginActivity.class);
		startActivity(intent);
		finish();
	}

	/**
	 * Builds the share dialog anew on each call, with its content half the screen width; every
	 * button listener closes over this dialog and view.
	 */
	private void showShareDialog() {
		Display display = getWindowManager().getDefaultDisplay();
		Point outSize = new Point();
		display.getSize(outSize);

		LayoutInflater infalInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View convertView = infalInflater.inflate(R.layout.share_dialog, null, false);

		convertView.findViewById(R.id.layout_content).getLayoutParams().width = outSize.x / 2;
		ViewHolder viewHolder = new ViewHolder(convertView);
		final DialogPlus dialog = DialogPlus.newDialog(this).setContentHolder(viewHolder).setGravity(Gravity.CENTER).setMargin(0, 0, 0, 0).setBackgroundColorResId(R.color.transparent)
				.create();
		dialog.show();

		convertView.findViewById(R.id.btn_close).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		convertView.findViewById(R.id.btn_cancel).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();

			}
		});

		convertView.findViewById(R.id.btn_share_photo).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
			// Passes the current pager index, so 0 means the video page and 1 to 7 the image
			// pages.
			Intent it = new Intent(OneMinuteDawahActivity.this, ShareActivity.class);
			it.putExtra("res_index", mViewPager.getCurrentItem());
			startActivity(it);
			}
		});

		convertView.findViewById(R.id.btn_save_photo).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Save is hidden while the copy runs; SaveImageTask shows it again only if the
				// copy fails.
				v.setVisibility(View.GONE);
				new SaveImageTask(dialog, mViewPager.getCurrentItem(), (Button) v, (ActionProcessButton) convertView.findViewById(R.id.btn_save_photo_process)).execute();
			}
		});

	}

	/**
	 * Copies the asset for a pager position into an Islam4All folder on external storage and
	 * reports whether the copy finished without an exception.
	 */
	private boolean saveImageToSDCard(int position) {

		String[] assets_reosurce_path = new String[] { "https://s3-ap-southeast-1.amazonaws.com/darul-static-videos/One+Minute+Dawah+Final+3.mp4",
				"dawah/be_cenerous.jpg", "dawah/be_considerate.jpg", "dawah/be_courteous.jpg", "dawah/be_open_minded.jpg",
				"dawah/be_responsible.jpg", "dawah/be_tactful.jpg", "dawah/be_trustworthy.jpg" };

		boolean success = false;
		// Only positions 1 to 7 are image assets; position 0 is the video, and anything else is
		// out of range.
		if (position <= 0 || position >= 8) {
			return false;
		}

		InputStream in;
		try {
			in = getAssets().open(assets_reosurce_path[position]);
			// The file name is the segment after the folder, e.g. "dawah/be_tactful.jpg" becomes
			// "be_tactful.jpg".
			String fileName = assets_reosurce_path[position].split("/")[1];
			final String dirTemp = "Islam4All";
			final String dirPath = Environment.getExternalStorageDirectory().toString();
			(new File(dirPath + "/" + dirTemp)).mkdirs();

			File file = new File(dirPath + "/" + dirTemp, fileName);
			// An earlier copy with the same name is deleted, so each save replaces it rather than
			// failing.
			if (file.exists()) {
				file.delete();
				file = new File(dirPath + "/" + dirTemp, fileName);
			}

			FileOutputStream out = new FileOutputStream(dirPath + "/" + dirTemp + "/" + fileName);

			byte[] buff = new byte[1024];
			int read = 0;

			try {
				// Copies in 1 KB chunks until read returns -1 at end of stream; both streams are
				// closed even if a read or write throws.
				while ((read = in.read(buff)) > 0) {
					out.write(buff, 0, read);
				}
			} finally {
				in.close();
				out.close();
			}

			success = true;

		} catch (Exception e) {
			success = false;
			e.printStackTrace();
		}

		return success;

	}
	

	/**
	 * Runs saveImageToSDCard off the main thread and drives the progress button: in progress while
	 * copying, complete on success, and on failure the error state with Save visible again so the
	 * user can retry.
	 */
	private class SaveImageTask extends AsyncTask<Void, Void, Boolean> {

		DialogPlus dialog;
		int position;
		Button button;
		ActionProcessButton buttonProcess;

		public SaveImageTask(DialogPlus dialog, int position, Button button, ActionProcessButton buttonProcess) {
			this.dialog = dialog;
			this.position = position;
			this.button = button;
			this.buttonProcess = buttonProcess;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Shows the process button as in progress and disabled before the background copy
			// starts.
			buttonProcess.setProgress(1);
			buttonProcess.setEnabled(false);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean result;
			try {
				// Any exception escaping the copy is treated as a failed save.
				result = saveImageToSDCard(position);
			} catch (Exception e) {
				result = false;
			}
			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (result) {
				Toast.makeText(OneMinuteDawahActivity.this, "Saved the image to SDCard successful.", Toast.LENGTH_LONG).show();
				buttonProcess.setProgress(100);
				// The button stays disabled after a save, so the same dialog cannot save again.
				buttonProcess.setEnabled(false);
			} else {
				Toast.makeText(OneMinuteDawahActivity.this, "Failed to save file to SDCard.", Toast.LENGTH_LONG).show();
				buttonProcess.setProgress(-1);
				// Re-enabled on failure so the user can try again.
				buttonProcess.setEnabled(true);
				button.setVisibility(View.VISIBLE);
			}
		}

	}

	/**
	 * Keeps the video playing only while page 0 is selected.
	 */
	class WalkthroughPageChangeListener extends ViewPager.SimpleOnPageChangeListener {
		// This method will be invoked when a new page becomes selected.
		@Override
		public void onPageSelected(int position) {
			switch (position) {
			case 0:
				try {
					// If page 0 has no video view yet, start() throws and the exception is only
					// logged.
					OneMinutePagerFragment fg = (OneMinutePagerFragment) mAdapter.getItem(0);
					fg.videoView.start();
					
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				break;
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
				try {
						// Leaving page 0 rewinds the video to the start, so returning to it plays
						// from the beginning.
						OneMinutePagerFragment fg = (OneMinutePagerFragment) mAdapter.getItem(0);
						fg.videoView.seekTo(0);
						fg.videoView.pause();
						

				} catch (Exception ex) {
					ex.printStackTrace();
				}
				break;
			}
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		// Called when the scroll state changes:
		// SCROLL_STATE_IDLE, SCROLL_STATE_DRAGGING, SCROLL_STATE_SETTLING
		@Override
		public void onPageScrollStateChanged(int state) {
		}
	}

	/**
	 * FragmentStatePagerAdapter over the fixed FRAGMENT array; getCount and the array must stay
	 * the same length or getItem throws for the extra positions.
	 */
	public class MyPagerAdapter extends FragmentStatePagerAdapter {
		public MyPagerAdapter(FragmentManager fragmentManager) {
			super(fragmentManager);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Stores the fragment the pager actually attached, which may be one restored from
			// saved state, so later getItem calls return the page on screen.
			return FRAGMENT[position] = (Fragment) super.instantiateItem(container, position);
		}

		@Override
		public int getCount() {
			return IMAGE_RESOURCE_ASSETS.length;
		}

		@Override
		public Fragment getItem(int position) {
			return FRAGMENT[position];
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return "Page " + position;
		}

	}

}
