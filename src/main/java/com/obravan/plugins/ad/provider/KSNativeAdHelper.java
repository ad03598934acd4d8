/*
 * Builds the item view for a loaded KsNativeAd in one of three layouts (video, one image or a row
 * of images) and makes the whole inflated root the ad's click area through the SDK. Each builder
 * inflates with attachToRoot false, binds the root with bindCommonData, then fills it. A video
 * item gets the SDK's player view, and an image item gets image URLs handed to
 * OkHttpUtils.getRemoteBitmapAsync together with the target ImageView. The caller gets the view
 * back unattached and must add it to a container itself, as KSNativeAdProvider.showNativeAd does.
 */
package com.obravan.plugins.ad.provider;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.obravan.plugins.ad.ks.R;
import com.obravan.sdk.common.net.OkHttpUtils;
import com.kwad.sdk.api.KsAdVideoPlayConfig;
import com.kwad.sdk.api.KsImage;
import com.kwad.sdk.api.KsNativeAd;

import java.util.ArrayList;
import java.util.List;

class KSNativeAdHelper {

    /**
     * Caches the lone ImageView of the single-image layout, so the lookup by id happens once per
     * inflated item.
     */
    private static class AdSingleImageViewHolder {
        ImageView mAdImage;

        AdSingleImageViewHolder(View root) {
            mAdImage = root.findViewById(R.id.ad_image);
        }
    }

    /**
     * Caches the three ImageViews of the group layout, which are filled from image list indices 0,
     * 1 and 2.
     */
    private static class AdGroupImageViewHolder {
        ImageView mAdImageLeft;
        ImageView mAdImageMid;
        ImageView mAdImageRight;

        AdGroupImageViewHolder(View root) {
            mAdImageLeft = root.findViewById(R.id.ad_image_left);
            mAdImageMid = root.findViewById(R.id.ad_image_mid);
            mAdImageRight = root.findViewById(R.id.ad_image_right);
        }
    }

    /**
     * The player view from the SDK goes into the returned item, and only when it has no parent
     * yet, because addView throws for a view that is already attached.
     */
    static View getVideoItemView(Context context, ViewGroup parent, KsNativeAd ksNativeAd, final KsNativeAd.VideoPlayListener videoPlayListener, final KsNativeAd.AdInteractionListener interactionListener) {

        //最终返回的view
        View finalContentView = LayoutInflater.from(context).inflate(R.layout.native_item_video, parent, false);

        //将创意view和点击监听器进行绑定
        bindCommonData((ViewGroup) finalContentView, ksNativeAd, interactionListener);

        //设定播放器,可以设置播放监听
        ksNativeAd.setVideoPlayListener(videoPlayListener);

        // getVideoView may return null, and then the item is still returned with its click area
        // bound but without a player.
        View videoView = ksNativeAd.getVideoView(context, new KsAdVideoPlayConfig.Builder()
                .videoSoundEnable(false)//设置进入详情页时，视频播放是否有声音
                .dataFlowAutoStart(true)//设置详情页播放视频时，在无wifi状态下是否继续播放
                .build());

        //view 添加到容器
        if (videoView != null) {
            if (videoView.getParent() == null) {
                ((ViewGroup) finalContentView).addView(videoView);
            }
        }

        return finalContentView;

    }

    static View getSingleImageItemView(Activity context, ViewGroup parent, KsNativeAd ksNativeAd, KsNativeAd.AdInteractionListener interactionListener) {

        //最终返回的view
        View finalContentView = LayoutInflater.from(context).inflate(R.layout.native_item_single_image, parent, false);
        // The holder is built straight after inflating, so its views are found before any data is
        // bound.
        AdSingleImageViewHolder viewHolder = new AdSingleImageViewHolder(finalContentView);

        //将创意view和点击监听器进行绑定
        bindCommonData((ViewGroup) finalContentView, ksNativeAd, interactionListener);

        //初始化图片
        if (ksNativeAd.getImageList() != null && !ksNativeAd.getImageList().isEmpty()) {
            // Only the first list entry is used. If that entry is null or invalid, the ImageView
            // stays empty and later entries are not tried as a fallback.
            KsImage image = ksNativeAd.getImageList().get(0);
            if (image != null && image.isValid()) {
                OkHttpUtils.getRemoteBitmapAsync(
                        context,
                        viewHolder.mAdImage,
                        image.getImageUrl(),
                        true
                );
            }
        }

        return finalContentView;
    }

    static View getGroupImageItemView(Activity context, ViewGroup parent, KsNativeAd ksNativeAd, KsNativeAd.AdInteractionListener interactionListener) {

        //最终返回的view
        View finalContentView = LayoutInflater.from(context).inflate(R.layout.native_item_group_image, parent, false);
        AdGroupImageViewHolder viewHolder = new AdGroupImageViewHolder(finalContentView);

        //将创意view和点击监听器进行绑定
        bindCommonData((ViewGroup) finalContentView, ksNativeAd, interactionListener);

        //初始化图片
        List<KsImage> imageList = ksNativeAd.getImageList();
        // A null or empty list still returns a usable item with its click area bound and no
        // pictures.
        if (imageList == null || imageList.isEmpty()) {
            return finalContentView;
        }

        // The index picks the slot: 0 is left, 1 is mid and 2 is right, and entries from index 3
        // on are ignored. An invalid entry leaves its own slot empty instead of shifting later
        // images, so a list of [valid, invalid, valid] fills the left and right slots only.
        for (int i = 0; i < imageList.size(); i++) {
            KsImage image = ksNativeAd.getImageList().get(i);
            if (image != null && image.isValid()) {

                if (i == 0) {
                    OkHttpUtils.getRemoteBitmapAsync(
                            context,
                            viewHolder.mAdImageLeft,
                            image.getImageUrl(),
                            true
                    );
                } else if (i == 1) {
                    OkHttpUtils.getRemoteBitmapAsync(
                            context,
                            viewHolder.mAdImageMid,
                            image.getImageUrl(),
                            true
                    );
                } else if (i == 2) {
                    OkHttpUtils.getRemoteBitmapAsync(
                            context,
                            viewHolder.mAdImageRight,
                            image.getImageUrl(),
                            true
                    );
                }

            }
        }

        return finalContentView;

    }

    /**
     * 一些通用的数据及监听的设置，不同的View可以对应其中不同的子元素，这里直接采用容器View作为点击热区
     */
    private static void bindCommonData(ViewGroup parent, KsNativeAd ksNativeAd, KsNativeAd.AdInteractionListener interactionListener) {
        // The list holds the container alone, so taps on any child land on the same registered
        // view.
        List<View> clickViews = new ArrayList<>();
        clickViews.add(parent);
        ksNativeAd.registerViewForInteraction(parent, clickViews, interactionListener);
    }

}
