package epsilon.mobile.daurul.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import epsilon.mobile.daurul.activity.OneMinuteDawahActivity;

import io.vov.vitamio.widget.VideoView;

/**
 * One page of the dawah pager: page 0 the video, pages 1 to 7 the pictures, from the DAWAH tab's
 * list on that tab and from the intro's list elsewhere.
 */
public class OneMinutePagerFragment extends Fragment {
	private static final String ARG_INDEX = "index";

	public VideoView videoView;

	public static OneMinutePagerFragment newInstance(int index) {
		OneMinutePagerFragment fragment = new OneMinutePagerFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_INDEX, index);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		int index = getArguments().getInt(ARG_INDEX);
		String[] resources = getParentFragment() instanceof OneMinuteDawahFragment
				? OneMinuteDawahFragment.IMAGE_RESOURCE_ASSETS : OneMinuteDawahActivity.IMAGE_RESOURCE_ASSETS;
		String resource = resources[index];
		if (index == 0) {
			videoView = new VideoView(getActivity());
			videoView.setVideoURI(Uri.parse(resource));
			return videoView;
		}
		ImageView image = new ImageView(getActivity());
		image.setScaleType(ImageView.ScaleType.FIT_CENTER);
		ImageLoader.getInstance().displayImage(resource, image);
		return image;
	}
}
