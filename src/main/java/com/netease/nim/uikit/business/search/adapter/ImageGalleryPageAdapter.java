/*
 * Turns a list of IM messages into ViewPager pages: video messages become JZ video players and all
 * other messages are treated as images shown in zoomable PhotoViews. instantiateItem picks the
 * view by message type, loads a thumbnail or local file with Glide, and starts an attachment
 * download when no local copy exists. For images, a finished download calls notifyDataSetChanged,
 * and because getItemPosition returns POSITION_NONE every page is rebuilt and reads the new path.
 * A long press on an image opens a shared dialog whose save item runs savePicture, which inserts
 * the image into MediaStore and falls back to copyFile.
 */
package com.netease.nim.uikit.business.search.adapter;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import cn.jzvd.JZUtils;
import cn.jzvd.JZVideoPlayer;
import cn.jzvd.JZVideoPlayerStandard;

import com.bumptech.glide.Glide;
import com.netease.nim.uikit.R;
import com.netease.nim.uikit.common.ToastHelper;
import com.netease.nim.uikit.common.ui.dialog.CustomAlertDialog;
import com.netease.nim.uikit.common.util.file.AttachmentStore;
import com.netease.nim.uikit.common.util.storage.StorageUtil;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.RequestCallback;
import com.netease.nimlib.sdk.msg.MsgService;
import com.netease.nimlib.sdk.msg.attachment.ImageAttachment;
import com.netease.nimlib.sdk.msg.attachment.VideoAttachment;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.permissionx.guolindev.PermissionX;

import io.dcloud.baselib.ExtensionKt;
import io.dcloud.baselib.util.UriUtils;

import java.io.File;
import java.util.List;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class ImageGalleryPageAdapter extends PagerAdapter {
    /**
     * Holds the caller's list reference as given; a null list yields zero pages.
     */
    private List<IMMessage> mMessageList;
    private Context mContext;
    /**
     * One dialog is shared by all pages and refilled on each long press.
     */
    private CustomAlertDialog alertDialog;

    public ImageGalleryPageAdapter(Context context, List<IMMessage> messageList) {
        mContext = context;
        mMessageList = messageList;
        alertDialog = new CustomAlertDialog(mContext);

    }

    @Override
    public int getCount() {
        //查询所有分页
        return mMessageList == null ? 0 : mMessageList.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Each page is keyed by the view itself, since instantiateItem returns the same view it
        // adds to the container.
        return view == object;
    }


    /**
     * POSITION_NONE makes the pager destroy and recreate every page on notifyDataSetChanged, which
     * is how a page picks up a newly downloaded attachment.
     */
    @Override
    public int getItemPosition(Object object) {
        // 重写该方法，实现viewpager动态更新
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        final IMMessage message = mMessageList.get(position);
        if (message.getMsgType() == MsgTypeEnum.video) {
            //创建video
            VideoAttachment attachment = (VideoAttachment) message.getAttachment();
            // These are static flags on JZVideoPlayer, so they apply to every player, not just
            // this page.
            JZVideoPlayer.TOOL_BAR_EXIST = false;
            //设置默认WIFI状态使用默认模式
            JZVideoPlayer.WIFI_TIP_DIALOG_SHOWED = true;
            JZVideoPlayerStandard videoPlayerStandard = new JZVideoPlayerStandard(mContext);
            // Saved playback progress keyed by the local path is cleared, so the video starts from
            // the beginning each time the page is built.
            JZUtils.clearSavedProgress(mContext, attachment.getPath());
            if (!TextUtils.isEmpty(attachment.getPath())) {
                videoPlayerStandard.setUp(
                        attachment.getPath(), 0);
            } else {
                // With no local file, a download is started and the player streams from the remote
                // URL meanwhile; no callback is attached, so this page is not refreshed when it
                // finishes.
                NIMClient.getService(MsgService.class).downloadAttachment(message, false);
                videoPlayerStandard.setUp(
                        attachment.getUrl(), 0);
            }

            // Thumbnail order is the thumb path, then the video file itself; if both are empty the
            // thumbnail is left unset.
            if (!TextUtils.isEmpty(attachment.getThumbPath())) {
                Glide.with(mContext).load(attachment.getThumbPath()).into(videoPlayerStandard.thumbImageView);
            } else {
                if (!TextUtils.isEmpty(attachment.getPath())) {
                    Glide.with(mContext).load(attachment.getPath()).into(videoPlayerStandard.thumbImageView);
                }
            }
            videoPlayerStandard.fullscreenButton.setVisibility(View.INVISIBLE);
            container.addView(videoPlayerStandard);
            return videoPlayerStandard;
        } else {
            //图片处理
            ImageAttachment attachment = (ImageAttachment) message.getAttachment();
            PhotoView photoView = new PhotoView(mContext);
            // A tap anywhere on the image closes the screen, which requires mContext to be an
            // Activity or the cast throws.
            photoView.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
                @Override
                public void onPhotoTap(View view, float x, float y) {
                    ((Activity) mContext).finish();
                }
            });
            photoView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    showWatchPictureAction(message);
                    // Returning false leaves the long click unconsumed.
                    return false;
                }
            });
            // The thumbnail is preferred over the full file. When neither exists, the download's
            // onSuccess calls notifyDataSetChanged so this page is rebuilt and takes one of the
            // first two branches. Failures are ignored and the page stays blank.
            if (!TextUtils.isEmpty(attachment.getThumbPath())) {
                Glide.with(mContext).load(attachment.getThumbPath()).into(photoView);
            } else {
                if (!TextUtils.isEmpty(attachment.getPath())) {
                    Glide.with(mContext).load(attachment.getPath()).into(photoView);
                } else {
                    NIMClient.getService(MsgService.class).downloadAttachment(message, false).setCallback(new RequestCallback() {
                        @Override
                        public void onSuccess(Object o) {
                            notifyDataSetChanged();
                        }

                        @Override
                        public void onFailed(int i) {

                        }

                        @Override
                        public void onException(Throwable throwable) {

                        }
                    });
                }
            }
            container.addView(photoView);
            return photoView;
        }
    }

    /**
     * A long press while the dialog is open only dismisses it. Otherwise items are cleared first
     * so repeated presses do not stack duplicate entries, and no menu appears until the image has
     * a local path.
     */
    protected void showWatchPictureAction(IMMessage message) {
        if (alertDialog.isShowing()) {
            alertDialog.dismiss();
            return;
        }
        alertDialog.clearData();
        if (TextUtils.isEmpty(((ImageAttachment) message.getAttachment()).getPath())) {
            return;
        }
        if (!TextUtils.isEmpty(((ImageAttachment) message.getAttachment()).getPath())) {
            String copy = mContext.getString(R.string.save_to_device);
            alertDialog.addItem(copy, new CustomAlertDialog.onSeparateItemClickListener() {

                @Override
                public void onClick() {
                    // Saving runs only if write permission is already granted; it is not requested
                    // here, so without it the tap does nothing.
                    if (PermissionX.isGranted(mContext, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                        savePicture(message);
                    }
                }
            });
        }
        alertDialog.show();
    }

    public void savePicture(IMMessage message) {
        ImageAttachment imageAttachment = (ImageAttachment) message.getAttachment();
        String path = imageAttachment.getPath();
        if (TextUtils.isEmpty(path)) {
            return;
        }
        // Name is the attachment name plus its extension, defaulting to jpg: name "abc" with no
        // extension gives "abc.jpg".
        String fileName = imageAttachment.getFileName() + "." + (TextUtils.isEmpty(imageAttachment.getExtension()) ? "jpg" : imageAttachment.getExtension());
        String newPath = StorageUtil.getAppCachePath(mContext) + fileName;
        File file = new File(path);
        if (file.exists()) {
            Bitmap bitmap = UriUtils.INSTANCE.getBitmapFromUri(mContext, Uri.fromFile(file));
            if (bitmap != null) {
                try {
                    // insertImage stores the decoded bitmap, with title and description both built
                    // from the current time. A null result or any exception falls back to copying
                    // the raw file.
                    String inserted = MediaStore.Images.Media.insertImage(mContext.getContentResolver(), bitmap,
                            System.currentTimeMillis() + ".jpg", System.currentTimeMillis() + ".jpg");
                    if (inserted == null) {
                        copyFile(path, newPath);
                    } else {
                        ToastHelper.showToastLong(mContext, mContext.getString(R.string.picture_save_to));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    copyFile(path, newPath);
                }
            } else {
                // The bitmap could not be decoded, so the raw file is copied instead.
                copyFile(path, newPath);
            }
        } else {
            // Same raw-copy fallback when the path does not point to an existing file.
            copyFile(path, newPath);
        }
    }

    private void copyFile(String path, String newPath) {
        // A result of -1 means the copy failed. On success the copy is registered in MediaStore by
        // its file path with an image/jpeg type, whatever its real extension.
        long copySize = AttachmentStore.copy(path, newPath);
        if (copySize != -1) {
            try {
                ContentValues values = new ContentValues(2);
                values.put("mime_type", "image/jpeg");
                values.put(MediaStore.Images.Media.DATA, newPath);
                mContext.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                ExtensionKt.showToast(mContext, mContext.getString(R.string.picture_save_to));
            } catch (Exception e) {
                ExtensionKt.showToast(mContext, mContext.getString(R.string.picture_save_fail));
            }
        } else {
            ExtensionKt.showToast(mContext, mContext.getString(R.string.picture_save_fail));
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removes exactly the view that instantiateItem added for this page.
        container.removeView((View) object);
    }

}
