/*
 * Models the targets for sharing or sending a local video file. Each constant carries a drawable,
 * a name string and a color resource, and overrides onShare to launch its target from the given
 * Activity. SHARE_ITEMS and SEND_ITEMS group the constants for display. Instagram, WhatsApp and
 * email catch ActivityNotFoundException and show the app_not_present toast.
 */
package it.tgs.facesmash.bean;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.ColorRes;

import com.facebook.share.model.ShareVideo;
import com.facebook.share.model.ShareVideoContent;
import com.facebook.share.widget.ShareDialog;

import it.tgs.facesmash.R;
import it.tgs.facesmash.utils.AnalyticsUtils;
import it.tgs.facesmash.utils.IntentUtils;
import it.tgs.library.util.ToastUtils;

import java.io.File;

public enum ShareItem {
    INSTAGRAM(R.drawable.ic_upload_instagram, R.string.instagram, R.color.instagram_blue) {
        @Override
        public void onShare(Activity context, File contentFile){
            // The package name limits the intent to that one app, so startActivity throws
            // ActivityNotFoundException when the app is not installed.
            Intent intent = IntentUtils.getShareVideoIntent(contentFile, "com.instagram.android");
            try{
                // The analytics event is sent before startActivity, so it is recorded even when
                // the app is missing and only the toast is shown.
                AnalyticsUtils.sendShareInstagram(context);
                context.startActivity(intent);
            }catch (ActivityNotFoundException e){
                ToastUtils.show(context, R.string.app_not_present);
            }

        }
    },
    FACEBOOK(R.drawable.ic_upload_fb, R.string.facebook, R.color.fb_blue) {
        @Override
        public void onShare(Activity context, File contentFile){
            // Shares through the Facebook SDK dialog rather than an intent, using a file Uri for
            // the video and a fixed "#facesmash" title.
            AnalyticsUtils.sendShareFacebook(context);
            ShareVideo shareVideo = new ShareVideo.Builder()
                    .setLocalUrl(Uri.fromFile(contentFile))
                    .build();
            ShareVideoContent content = new ShareVideoContent.Builder()
                    .setVideo(shareVideo)
                    .setContentTitle("#facesmash")
                    .build();
            ShareDialog.show(context, content);
        }
    },
    WHATSAPP(R.drawable.ic_upload_whatsapp, R.string.whatsapp, R.color.green_whatsapp) {
        @Override
        public void onShare(Activity context, File contentFile){
            Intent intent = IntentUtils.getShareVideoIntent(contentFile, "com.whatsapp");
            try{
                AnalyticsUtils.sendShareWhatsapp(context);
                context.startActivity(intent);
            }catch (ActivityNotFoundException e){
                ToastUtils.show(context, R.string.app_not_present);
            }
        }
    },
    OTHERS(R.drawable.ic_upload_share, R.string.others, R.color.purple) {
        @Override
        public void onShare(Activity context, File contentFile) {
           // This overload takes a Uri and names no target package; this branch sends no analytics
           // event.
           context.startActivity(IntentUtils.getShareVideoIntent(Uri.fromFile(contentFile)));
        }
    },
    EMAIL(0, R.string.email, R.color.purple ) {
        @Override
        public void onShare(Activity context, File contentFile) {
            // ACTION_SENDTO with a bare "mailto:" Uri resolves to email apps, and the file goes
            // along as EXTRA_STREAM.
            Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
            emailIntent.setData(Uri.parse("mailto:"));
            emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(contentFile) );
            try{
                context.startActivity(emailIntent);
            }catch (ActivityNotFoundException e){
                ToastUtils.show(context, R.string.app_not_present);
            }
        }
    }
    ;

    /**
     * Array order sets the order of each group, and OTHERS belongs to both groups.
     */
    public static final ShareItem[]  SHARE_ITEMS = { FACEBOOK,  INSTAGRAM, WHATSAPP, OTHERS } ;
    public static final ShareItem[]  SEND_ITEMS = { EMAIL,  OTHERS } ;

    /**
     * The constructor fixes these per constant; EMAIL passes 0 as its drawable id.
     */
    private int drawableId, nameResId, colorResId;

    ShareItem(int drawableId, int nameResID, int colorResId) {
        this.drawableId = drawableId;
        this.nameResId = nameResID;
        this.colorResId = colorResId;
    }

    public int getDrawableResId() { return drawableId; }
    public int getNameResId() { return nameResId; }

    @ColorRes
    public int getColorResId() { return colorResId; }

    public void onShare(Activity context, File contentFile) { }


    @Override
    public String toString() {
        // Capitalises only the first letter of the constant name, so INSTAGRAM becomes "Instagram"
        // and OTHERS becomes "Others".
        return name().charAt(0)+name().substring(1).toLowerCase();
    }
}
