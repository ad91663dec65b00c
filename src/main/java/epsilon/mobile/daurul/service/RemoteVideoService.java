/*
 * Posts video-portal requests (video pages, purchased product ids, categories, subscription state,
 * playback links, purchase and subscription receipts) and turns each JSON reply into a listener
 * callback. Results travel back through three listener fields set by the setters, and those fields
 * are read when the response arrives, not when the request is made; only getSubscription takes its
 * listener as an argument. Replies are read either as a named array or as a numeric result code
 * where 0 means success, and a missing key raises JSONException, which each handler catches and
 * logs. getVideoLink acts on its reply itself by opening the player screen instead of calling
 * back.
 */
package epsilon.mobile.daurul.service;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import epsilon.mobile.daurul.activity.VitamioPlayerActivity;
import epsilon.mobile.daurul.entity.Video;
import epsilon.mobile.daurul.service.impl.BaseServiceImpl;
import epsilon.mobile.daurul.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Inherits postData from BaseServiceImpl, so every call here builds its own client and returns at
 * once; the outcome only arrives later through a handler.
 */
public class RemoteVideoService extends BaseServiceImpl {

    /**
     * Receives the results of getVideos, getPurchagedVideos and getCategories; each of their
     * handlers checks it for null and skips the callback when it is unset.
     */
    private OnGetVideoListFinish onGetVideoList;
    /**
     * Told only of a successful purchase by submitVideoBuyingInfor; every other outcome is just
     * logged.
     */
    private OnBuyVideoFinish onBuyVideo;
    /**
     * Called by submitSubscibeInfor only when the server answers with result 0.
     */
    private OnSubcribeFinish onSubcribeFinish;

    public void setOnGetVideoList(OnGetVideoListFinish onGetVideoList) {
        this.onGetVideoList = onGetVideoList;
    }

    public void setOnBuyVideo(OnBuyVideoFinish onBuyVideo) {
        this.onBuyVideo = onBuyVideo;
    }

    public void setOnSubcribeFinish(OnSubcribeFinish onSubcribeFinish) {
        this.onSubcribeFinish = onSubcribeFinish;
    }

    public void getVideos(String username, String category) {
        getVideos(1, 10, username, category);
    }

    public void getPurchagedVideos(String token, String username, String category) {
        getPurchagedVideos(token, username, 1, 10, category);
    }

    /**
     * Requests one page of videos and hands the parsed list to onGetVideoList. For page 1 and 10
     * per page the body carries limit=10 and offset=1: the page number goes out as the offset as
     * it is, with no multiplication by perPage.
     */
    public void getVideos(int page, int perPage, String username, String category) {
        Log.d("Load video list from server");
        // Created per call and filled only by this call's handler, so overlapping loads never
        // share a list.
        final List<Video> videos = new ArrayList<Video>();

        RequestParams params = new RequestParams();
        params.add("limit", perPage + "");
        params.add("offset", page + "");
        // Concatenating with an empty string turns a null username or category into the text null
        // rather than leaving the field out.
        params.add("username", username + "");
        params.add("category", category + "");
        postData(URL_VIDEO_LIST, params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, JSONObject response) {

                try {
                    Log.w("Video list updated from server response = " + response);

                    // Throws JSONException if "videos" is missing, which is reported as a failure.
                    JSONArray arrayData = response.getJSONArray("videos");

                    // A single bad element makes getJSONObject throw and the whole page is
                    // dropped: the videos parsed so far are discarded and only
                    // onGetVideoListFailure runs.
                    for (int i = 0; i < arrayData.length(); i++) {
                        JSONObject object = arrayData.getJSONObject(i);
                        final Video video = getVideoFromJson(object);
                        videos.add(video);
                    }


                    // An empty list is a success too, so the caller learns the load finished.
                    if (onGetVideoList != null) {
                        onGetVideoList.onGetVideoListSucess(videos);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.w(e.getMessage());
                    if (onGetVideoList != null) {
                        onGetVideoList.onGetVideoListFailure();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Throwable e, JSONObject errorResponse) {
                e.printStackTrace();
                Log.e("Error get video from remote server!");


                // HTTP or connection errors reach the listener the same way a malformed body does,
                // so the caller sees one failure callback for both.
                if (onGetVideoList != null) {
                    onGetVideoList.onGetVideoListFailure();
                }
            }
        });
    }

    /**
     * Fetches the product ids of the videos the token's user has paid for, in the same limit and
     * offset form as getVideos, and reports them through onGetPurchagedVideoListSucess.
     */
    public void getPurchagedVideos(String token, String username, int page, int perPage, String category) {
        Log.d("Load video list from server");
        final List<String> productIds = new ArrayList<String>();

        RequestParams params = new RequestParams();
        // Token and username are added as passed, unlike category, which is concatenated and so
        // becomes the text null when null.
        params.add("token", token);
        params.add("username", username);
        params.add("limit", perPage + "");
        params.add("offset", page + "");
        params.add("category", category + "");
        postData(URL_PURCHASED_VIDEO_LIST, params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, JSONObject response) {

                try {
                    Log.w("Video list updated from server response = " + response);

                    JSONArray arrayData = response.getJSONArray("videos");

                    for (int i = 0; i < arrayData.length(); i++) {
                        // Each element of the videos array is read as a string id here, not as a
                        // video object as in getVideos.
                        String productId = arrayData.getString(i);
                        productIds.add(productId);
                    }


                    // An empty list is passed on too. An HTTP failure below is only logged, and the
                    // listener is not told.
                    if (onGetVideoList != null) {
                        onGetVideoList.onGetPurchagedVideoListSucess(productIds);
                    }
                } catch (JSONException e) {
                    // A malformed body is only logged as well; no callback runs.
                    e.printStackTrace();
                    Log.w(e.getMessage());
                }
            }

            @Override
            public void onFailure(int statusCode, Throwable e, JSONObject errorResponse) {
                e.printStackTrace();
                Log.e("Error get video from remote server!");
            }
        });
    }

    /**
     * Loads the category names and hands them to onGetCategoryListSucess; the request carries no
     * parameters.
     */
    public void getCategories() {
        Log.d("Load categoy list from server");

        RequestParams params = new RequestParams();

        postData(URL_CATEGORY, params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, JSONObject response) {

                try {
                    Log.w("Category list updated from server response = " + response);

                    // The array key here is the singular category, and each element is taken as a
                    // string.
                    JSONArray arrayData = response.getJSONArray("category");
                    List<String> listResult = new ArrayList<String>();
                    for (int i = 0; i < arrayData.length(); i++) {
                        listResult.add(arrayData.getString(i));
                    }


                    if (onGetVideoList != null) {
                        onGetVideoList.onGetCategoryListSucess(listResult);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.w(e.getMessage());

                    // A body without a readable category array is still delivered as success, as
                    // an empty list, so to the listener it looks the same as a server with no
                    // categories.
                    if (onGetVideoList != null) {
                        onGetVideoList.onGetCategoryListSucess(new ArrayList<String>());
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Throwable e, JSONObject errorResponse) {
                e.printStackTrace();
                Log.e("Error get video from remote server!");


                // An HTTP failure, by contrast, goes through onGetVideoListFailure, the same
                // callback a failed video-page load uses.
                if (onGetVideoList != null) {
                    onGetVideoList.onGetVideoListFailure();
                }
            }
        });
    }

    /**
     * Asks whether the token's user has a subscription; the listener comes as an argument, so
     * overlapping checks each report to their own caller.
     */
    public void getSubscription(String token, String username, final OnGetSubcribeFinish onGetSubcribeFinish) {
        Log.d("Check user is subcribe or not");

        RequestParams params = new RequestParams();
        params.add("token", token);
        params.add("username", username);

        postData(URL_SUBCRIBE_INFO, params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, JSONObject response) {

                try {
                    // Result 0 means subscribed and any other number means not, e.g. result 1
                    // gives onFinish(false); a missing result key, or an HTTP failure, skips the
                    // callback altogether.
                    boolean subscribed = response.getInt("result") == 0;
                    if (onGetSubcribeFinish != null) {
                        onGetSubcribeFinish.onFinish(subscribed);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.w(e.getMessage());
                }
            }

            @Override
            public void onFailure(int statusCode, Throwable e, JSONObject errorResponse) {
                e.printStackTrace();
                Log.e("Error get video from remote server!");
            }
        });
    }

    /**
     * Asks for a playable link to one product and, on result 0 with a non-empty url, starts
     * VitamioPlayerActivity with it under the extra video_url. Any other result, an empty url, a
     * malformed body or an HTTP failure ends with nothing shown and no callback.
     */
    public void getVideoLink(final Context context, final String productId, final String token, final String username) {
        Log.d("Load video list from server");

        RequestParams params = new RequestParams();
        params.add("product_id", productId);
        params.add("token", token);
        params.add("username", username);
        postData(URL_VIDEO_GET_LINK, params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, JSONObject response) {

                try {
                    Log.d("Video", "Video link got from server response = " + response);

                    int resultCode = response.getInt("result");

                    if (resultCode == 0) {
                        String url = response.getString("url");
                        if (!TextUtils.isEmpty(url)) {
                            Intent intent = new Intent(context, VitamioPlayerActivity.class);
                            intent.putExtra("video_url", url);
                            // The activity is started from the context passed to getVideoLink,
                            // which the handler holds until the reply arrives.
                            context.startActivity(intent);
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.w(e.getMessage());
                }
            }

            @Override
            public void onFailure(int statusCode, Throwable e, JSONObject errorResponse) {
                e.printStackTrace();
                Log.e("Error get video from remote server!");


            }
        });
    }

    /**
     * Sends a store receipt and its signature for one product, tagged platform android, and on
     * result 0 tells onBuyVideo.
     */
    public void submitVideoBuyingInfor(final Context context, String token, String username, final String productId, String receiptData, String receiptSignature) {
        RequestParams params = new RequestParams();
        params.add("token", token);
        params.add("username", username);
        params.add("product_id", productId);
        params.add("receipt_data", receiptData);
        params.add("receipt_signature", receiptSignature);
        params.add("platform", "android");

        postData(URL_BUY_VIDEO, params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                Log.d(response.toString());
                try {
                    int resultCode = response.getInt("result");

                    if (resultCode == 0) {
                        // The response's product_id only gates the callback: when it is present
                        // and non-empty, the listener receives the productId this method was
                        // called with, not the value read here.
                        String producId = response.optString("product_id");
                        if (onBuyVideo != null && !TextUtils.isEmpty(producId)) {
                            onBuyVideo.onSucess(productId);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.w(e.getMessage());
                }
            }

            @Override
            public void onFailure(int statusCode, Throwable e, JSONObject errorResponse) {
                e.printStackTrace();
                Log.e("Error get video from remote server!");
            }
        });
    }

    /**
     * Sends a subscription receipt and signature in the same form as a purchase but without a
     * product id; only result 0 reaches onSubcribeFinish, and a null listener means the result is
     * dropped.
     */
    public void submitSubscibeInfor(String token, String username, String receiptData, String receiptSignature) {
        RequestParams params = new RequestParams();
        params.add("token", token);
        params.add("username", username);
        params.add("receipt_data", receiptData);
        params.add("receipt_signature", receiptSignature);
        params.add("platform", "android");

        postData(URL_SUBCRIBE, params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                Log.d(response.toString());
                try {
                    int resultCode = response.getInt("result");

                    if (resultCode == 0) {
                        if (onSubcribeFinish != null) {
                            onSubcribeFinish.onSucess();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.w(e.getMessage());
                }
            }

            @Override
            public void onFailure(int statusCode, Throwable e, JSONObject errorResponse) {
                e.printStackTrace();
                Log.e("Error get video from remote server!");
            }
        });
    }

    /**
     * Maps one video object field by field with the opt getters, so missing keys never throw:
     * absent strings become empty and an absent size becomes 0.
     */
    private Video getVideoFromJson(JSONObject object) {
        Video video = new Video();
        video.setTitle(object.optString("title"));
        video.setProductId(object.optString("product_id"));
        video.setDescription(object.optString("description"));
        video.setPrice(object.optString("price"));
        // A video without a url key falls back to its video_id, so the stored url may hold either
        // a link or an id.
        video.setUrl(object.has("url") ? object.optString("url") : object.optString("video_id"));
        video.setThumbnail(object.optString("thumbnail"));
        video.setSize(object.optLong("size"));
        video.setLength(object.optString("length"));
        video.setId(object.optString("_id"));
        video.setCreatedDate(object.optString("create_date"));
        video.setAuthorSpeaker(object.optString("author_speaker"));
        // Only the text yes, in any letter case, marks the video as requiring registration; no, an
        // empty value or a missing key all give false.
        video.setRequireRegister(object.optString("register").equalsIgnoreCase("yes"));
        return video;
    }

    /**
     * Implemented by the caller of the list and category loads; all four methods may be called on
     * the same instance, depending on which loads were started.
     */
    public interface OnGetVideoListFinish {
        void onGetVideoListSucess(List<Video> videos);

        void onGetVideoListFailure();

        void onGetPurchagedVideoListSucess(List productIds);

        void onGetCategoryListSucess(List<String> categories);
    }

    public interface OnBuyVideoFinish {
        void onSucess(String productId);
    }

    public interface OnSubcribeFinish {
        void onSucess();
    }

    /**
     * Used only by getSubscription, which takes it per call instead of from a field.
     */
    public interface OnGetSubcribeFinish {
        void onFinish(boolean isSubcribed);
    }
}
