package epsilon.mobile.daurul.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import epsilon.mobile.daurul.R;
import epsilon.mobile.daurul.common.GlobalAuthen;
import epsilon.mobile.daurul.entity.Video;
import epsilon.mobile.daurul.fragment.VideoFragment;
import epsilon.mobile.daurul.service.RemoteVideoService;
import epsilon.mobile.daurul.util.DialogUtils;
import epsilon.mobile.daurul.util.PreferencesUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the video list. A video the user may watch (free, bought, or any while subscribed)
 * gets Play, which asks the server for its link; the others get Buy.
 */
public class VideoListItemAdapter extends BaseAdapter {
	private final VideoFragment fragment;
	private List<Video> videos;
	private List<String> purchasedProductIds = new ArrayList<String>();

	public VideoListItemAdapter(VideoFragment fragment, List<Video> videos) {
		this.fragment = fragment;
		this.videos = new ArrayList<Video>(videos);
	}

	/** Shows exactly these videos, in this order. */
	public void addAll(List<Video> list) {
		videos = new ArrayList<Video>(list);
		notifyDataSetChanged();
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void setPurchasedProductIds(List productIds) {
		purchasedProductIds = new ArrayList<String>(productIds);
		notifyDataSetChanged();
	}

	public void reset() {
		videos = new ArrayList<Video>();
		purchasedProductIds = new ArrayList<String>();
		notifyDataSetChanged();
	}

	private boolean canWatch(Video video) {
		return "free".equalsIgnoreCase(video.getPrice()) || purchasedProductIds.contains(video.getProductId())
				|| fragment.mIsSubcribe;
	}

	@Override
	public int getCount() {
		return videos.size();
	}

	@Override
	public Video getItem(int position) {
		return videos.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.video_list_item, parent, false);
		}
		final Video video = getItem(position);
		final boolean watchable = canWatch(video);
		((TextView) convertView.findViewById(R.id.title)).setText(video.getTitle());
		((TextView) convertView.findViewById(R.id.author)).setText(video.getAuthorSpeaker());
		((TextView) convertView.findViewById(R.id.price_value)).setText(
				"free".equalsIgnoreCase(video.getPrice()) ? parent.getContext().getString(R.string.free) : video.getPrice());
		ImageView thumbnail = (ImageView) convertView.findViewById(R.id.cover_image);
		if (!TextUtils.isEmpty(video.getThumbnail())) {
			Picasso.with(parent.getContext()).load(video.getThumbnail()).into(thumbnail);
		}
		Button action = (Button) convertView.findViewById(R.id.btn_play);
		action.setText(watchable ? R.string.play : R.string.text_buy);
		action.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (video.isRequireRegister() && GlobalAuthen.getCurrentUser() == null) {
					DialogUtils.createAlertDialog(fragment.getActivity(), R.string.video_dialog_message_title,
							R.string.video_dialog_message_require_account, null).show();
				} else if (watchable) {
					new RemoteVideoService().getVideoLink(fragment.getActivity(), video.getProductId(),
							PreferencesUtils.getToken(fragment.getActivity()),
							PreferencesUtils.getUserName(fragment.getActivity()));
				} else {
					fragment.buyVideo(video);
				}
			}
		});
		return convertView;
	}
}
