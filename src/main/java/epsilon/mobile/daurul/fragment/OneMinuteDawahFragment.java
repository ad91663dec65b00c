/*
 * Shows eight pages in a ViewPager with a page indicator: a video at index 0 and seven images from
 * the app's assets. A share dialog either opens ShareActivity with the current page index or
 * copies that page's image to external storage. onCreateView builds the pager and starts page 0's
 * video after a short delay. The page-change listener replays that video when page 0 is selected
 * and rewinds it when the user leaves. Saving runs in SaveImageTask off the main thread through
 * saveImageToSDCard, which reads the AssetManager captured in onCreateView, and reports back on
 * the dialog's two save buttons.
 */
package epsilon.mobile.daurul.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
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
import epsilon.mobile.daurul.activity.MainTabActivity;
import epsilon.mobile.daurul.activity.ShareActivity;
import epsilon.mobile.daurul.util.CirclePageIndicator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class OneMinuteDawahFragment extends Fragment {

    /**
     * Shared instance handed out by getInstance(), created on the first call and again once the
     * activity it was shown in is gone.
     */
    private static OneMinuteDawahFragment fragment;

    /**
     * Pages are built with this screen and the adapter returns these same objects, or the pages it
     * restored in their place, so getItem(0) yields the page whose videoView the listeners control.
     * Index i here matches index i in IMAGE_RESOURCE_ASSETS.
     */
    private final Fragment[] FRAGMENT = {
            OneMinutePagerFragment.newInstance(0),
            OneMinutePagerFragment.newInstance(1),
            OneMinutePagerFragment.newInstance(2),
            OneMinutePagerFragment.newInstance(3),
            OneMinutePagerFragment.newInstance(4),
            OneMinutePagerFragment.newInstance(5),
            OneMinutePagerFragment.newInstance(6),
            OneMinutePagerFragment.newInstance(7)
    };

    static final String[] IMAGE_RESOURCE_ASSETS = {
	        "https://media.example/One+Minute+Dawah+Final+3.mp4",
	        "assets://dawah/be_cenerous.jpg",
	        "assets://dawah/be_considerate.jpg",
	        "assets://dawah/be_courteous.jpg",
	        "assets://dawah/be_open_minded.jpg",
	        "assets://dawah/be_responsible.jpg",
	        "assets://dawah/be_tactful.jpg",
	        "assets://dawah/be_trustworthy.jpg",
	    };

    private ViewPager mViewPager;
    public MyPagerAdapter mAdapter;

    private Button btnSkip;
    private ImageView btnShare;
    /** Kept from the screen, so a save still under way when the screen closes can finish. */
    private AssetManager assets;


    /**
     * The cached fragment is reused only while getActivity() is non-null, that is, while it is
     * attached. A never-created or detached one is replaced with a new instance.
     */
    public static OneMinuteDawahFragment getInstance() {
        if (fragment == null || fragment.getActivity() == null) {
            fragment = new OneMinuteDawahFragment();
        }

        return fragment;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_one_minute_dawah, container, false);
        btnSkip = (Button) view.findViewById(R.id.btn_skip);
        btnSkip.setVisibility(View.GONE);
        btnSkip.setOnClickListener(clickListener);
        
        btnShare = (ImageView) view.findViewById(R.id.btn_share);
        btnShare.setOnClickListener(clickListener);

        mViewPager = (ViewPager) view.findViewById(R.id.view_pager);
        
        // Create global configuration and initialize ImageLoader with this configuration
        options = new DisplayImageOptions.Builder()
				.imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.displayer(new FadeInBitmapDisplayer(300))
				.build();

        // The shared ImageLoader singleton is configured with library defaults built from this
        // activity each time the view is created.
        imageLoader = ImageLoader.getInstance();
        imageLoader.init(ImageLoaderConfiguration.createDefault(getActivity()));
        assets = getActivity().getAssets();
        
        Point size = new Point();
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics displaymetrics = new DisplayMetrics();
        display.getMetrics(displaymetrics);
        display.getSize(size);
    	
        // Pager height follows screen width: width minus 100dp in pixels, then 1.26 times that.
        // For example, 1080px at density 3.0 gives 1080 - 300 = 780 and (int)(982.8) = 982px. Only
        // the height is applied; width stays as the layout sets it.
        int width = size.x - (int) (100 * displaymetrics.density);
        int height = (int) (1.26f * width); 
        
        mViewPager.getLayoutParams().height = height;

        // The child fragment manager is used because the pages are nested inside this fragment.
        mAdapter = new MyPagerAdapter(getChildFragmentManager());
        mViewPager.setAdapter(mAdapter);
        mViewPager.addOnPageChangeListener(new WalkthroughPageChangeListener());

        CirclePageIndicator indicator = (CirclePageIndicator)view.findViewById(R.id.indicator);	
		indicator.setViewPager(mViewPager);
        
		// The 200 ms delay gives the pager time to attach page 0 and its video view before
		// playback starts. If the page isn't ready yet, the exception is printed and the video
		// just doesn't start.
		try {
			new Handler().postDelayed(new Runnable() {
				public void run() {
					try {
						OneMinutePagerFragment fg = (OneMinutePagerFragment) mAdapter.getItem(0);
						fg.videoView.start(); 
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
	        }, 200);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
        return view;
    }

    /**
     * Shared by the skip and share buttons, dispatching on the clicked view's id.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_skip:
                    startLogin();
                    break;
                case R.id.btn_share:
                    showShareDialog();
                default:
                    break;
            }
        }

    };

    private void startLogin() {
    }
    
    /**
     * Does nothing when the fragment is detached. The dialog content is half the screen width, so
     * 1080px gives 540px. Close and cancel both just dismiss it.
     */
    private void showShareDialog() {
		if (getActivity() != null) {
	        Display display = getActivity().getWindowManager().getDefaultDisplay();
	        final Point size = new Point();
	        display.getSize(size);
	        
	        final LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        final View convertView = layoutInflater.inflate(R.layout.share_dialog, null, false);
	        View viewContent = convertView.findViewById(R.id.layout_content);
	        viewContent.getLayoutParams().width = size.x / 2;
	        ViewHolder viewHolder = new ViewHolder(convertView);
	        
	        final DialogPlus dialog = DialogPlus.newDialog(getActivity())
	        		.setContentHolder(viewHolder)
	        		.setGravity(Gravity.CENTER)
	        		.setMargin(0, 0, 0, 0)
                    .setBackgroundColorResId(R.color.transparent)
	        		.create();
	        dialog.show();
	        
	        convertView.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {			
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
	        
	        convertView.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {			
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
	        
	        convertView.findViewById(R.id.btn_share_photo).setOnClickListener(new View.OnClickListener() {			
				@Override
				public void onClick(View v) {
					// The dialog stays open behind ShareActivity, and the activity receives the
					// pager's current position as "res_index".
					Intent it = new Intent(getActivity(), ShareActivity.class);
					it.putExtra("res_index", mViewPager.getCurrentItem());
					startActivity(it);
				}
			});
	        
	        convertView.findViewById(R.id.btn_save_photo).setOnClickListener(new View.OnClickListener() {			
				@Override
				public void onClick(View v) {
					// Hiding the plain save button stops a second save from starting.
					// SaveImageTask shows it again only when saving fails.
					v.setVisibility(View.GONE);
					new SaveImageTask(dialog, mViewPager.getCurrentItem(), (Button)v, (ActionProcessButton)convertView.findViewById(R.id.btn_save_photo_process)).execute();
				}
			});
		}
    }

    class WalkthroughPageChangeListener extends ViewPager.SimpleOnPageChangeListener {

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int pos) {

            switch (pos) {
                case 0:
                	try {
                		// Playback resumes only when this fragment is visible and is
                		// MainTabActivity's current tab. Selecting page 0 while the tab is in the
                		// background therefore plays nothing.
                		if (isVisible() && getActivity() instanceof MainTabActivity) {
                			Fragment currentFragment = ((MainTabActivity)getActivity()).getCurrentFragment();
                			if (currentFragment != null && currentFragment instanceof OneMinuteDawahFragment) {
                				OneMinutePagerFragment fg = (OneMinutePagerFragment) mAdapter.getItem(0);
    			                fg.videoView.start(); 
                			}
                		}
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
                	// Moving to any image page rewinds page 0's video and pauses it, so returning
                	// to page 0 plays it from the start.
                	try {
                		OneMinutePagerFragment fg = (OneMinutePagerFragment) mAdapter.getItem(0);
    	                fg.videoView.seekTo(0);
    	                fg.videoView.pause();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
                    break;
            }

        }
    }


    /**
     * Count and pages come from the two arrays. getItem returns this screen's pages rather than new
     * fragments.
     */
    public class MyPagerAdapter extends FragmentStatePagerAdapter {
        public MyPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // super.instantiateItem may hand back a fragment the manager restored from saved state
            // instead of the one in FRAGMENT. Writing it back into the slot makes getItem(0) reach
            // the page actually on screen.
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
    
    private boolean saveImageToSDCard(int position) {
	    boolean result = false;
	    String[] assets_reosurce_path = new String[] {
	        "https://media.example/One+Minute+Dawah+Final+3.mp4",
	        "dawah/be_cenerous.jpg",
	        "dawah/be_considerate.jpg",
	        "dawah/be_courteous.jpg",
	        "dawah/be_open_minded.jpg",
	        "dawah/be_responsible.jpg",
	        "dawah/be_tactful.jpg",
	        "dawah/be_trustworthy.jpg",
	    };
	    
	    if (position > 0 && position < 8) {
		    try{
		        InputStream in = assets.open(assets_reosurce_path[position]);
		        // The file name is the part after the first slash, for example
		        // "dawah/be_tactful.jpg" gives "be_tactful.jpg". This relies on every asset path
		        // having exactly one folder level.
		        String fName = assets_reosurce_path[position].split("/")[1];
		        String dirTemp = "Islam4All";
		        
		        final String path = Environment.getExternalStorageDirectory().toString();
		        // mkdirs returns false when the folder already exists. Its result is ignored, so a
		        // repeat save still goes ahead.
		        new File(path + "/" + dirTemp).mkdirs();
		        File file = new File(path + "/" + dirTemp, fName);
		        if (file.exists()) {
		        	file.delete();
		        	file = new File(path + "/" + dirTemp, fName);
		        }
		        
		        OutputStream out = new FileOutputStream(path + "/" + dirTemp + "/" + fName);
		        // Copies in 1024-byte chunks until read stops returning data. The finally block
		        // closes both streams even if a write throws. That exception then reaches the
		        // outer catch, and the method returns false.
		        byte[] buff = new byte[1024];
		        int read = 0;

		        try {
		            while((read = in.read(buff)) > 0) {
		                out.write(buff, 0, read);
		            }
		        } finally {
		            in.close();
		            out.close();
		        }
		        result = true;
		    } catch(Exception ex) {
		    	ex.printStackTrace();
		    	result = false;
		    }
	    }
	    
	    return result;
	}
	
	/**
	 * Holds the dialog's two save buttons so the outcome can be shown on them once the background
	 * copy finishes.
	 */
	private class SaveImageTask extends AsyncTask<Void, Void, Boolean> {
		DialogPlus dialog;
		Button button;
		int position;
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
	        // In the ActionProcessButton library, progress 1 shows the in-progress state, 100
	        // shows completion and -1 shows an error. Disabling the button blocks repeat taps
	        // during the copy.
	        buttonProcess.setProgress(1);
	        buttonProcess.setEnabled(false);
	    }
	    
		@Override
		protected Boolean doInBackground(Void... params) {
			boolean result;
			try {
				result = saveImageToSDCard(position);
			} catch (Exception ex) {
				result = false;
			}
			return result;
		}
		
	    @Override
        protected void onPostExecute(Boolean result) {
	        super.onPostExecute(result);
	        // Nothing is shown once the user has left the screen. Success leaves the process button
	        // disabled. On failure it is re-enabled and the plain save button is shown again so the
	        // user can retry.
	        if (getActivity() == null) {
	        	return;
	        }
	        if (result) {
	        	Toast.makeText(getActivity(), "Saved the image to SDCard successful.", Toast.LENGTH_LONG).show();
	        	buttonProcess.setProgress(100);
	        	buttonProcess.setEnabled(false);
	        } else {
	        	Toast.makeText(getActivity(), "Failed to save file to SDCard.", Toast.LENGTH_LONG).show();
	        	buttonProcess.setProgress(-1);
	        	buttonProcess.setEnabled(true);
	        	button.setVisibility(View.VISIBLE);
	        }
		}
	}
    
    ImageLoader imageLoader;
	DisplayImageOptions options;
}
