/*
 * Profile header that shows the current user's picture, a blurred top half of that picture, name,
 * language and follower, following and smash counts, plus two tab buttons. Data comes from the
 * UserManager singleton on every invalidate(), which this class overrides to call setUser() and
 * then mark the button matching selectedTab as selected. Tab clicks go through onClick, which
 * checks login for the timeline tab, stores the clicked view id in selectedBtn and reports the tab
 * to the OnTabClickListener. All four constructors call setup(), which fills the view fields that
 * invalidate() and setUser() read.
 */
package it.tgs.facesmash.layout.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.annotation.IntDef;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import it.tgs.facesmash.R;
import it.tgs.facesmash.activity.FollowListActivity;
import it.tgs.facesmash.bean.User;
import it.tgs.facesmash.utils.DialogUtils;
import it.tgs.facesmash.utils.GlideUtils;
import it.tgs.facesmash.utils.LocaleUtils;
import it.tgs.facesmash.utils.UserManager;
import it.tgs.library.util.Log;
import it.tgs.library.util.StringUtils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Locale;

public class HeaderProfileView extends FrameLayout implements View.OnClickListener {
    /**
     * Starts on MY_VIDEOS, but selectedBtn is not set to match, so the first click on the videos
     * button still passes the selectedBtn check and notifies the listener.
     */
    @HeaderViewTab
    private int selectedTab = Tab.MY_VIDEOS;
    /**
     * View id of the last tab button whose click was accepted; onClick drops repeat clicks on the
     * same id.
     */
    private int selectedBtn;
    private TextView smashesTotalView;
    private TextView followersTotalView;
    private TextView followingTotalView;
    private CircleImageView userIcon;
    private TextView usernameView;
    private TextView countryView;
    private View myVideoBtn;
    private View timelineBtn;
    private OnTabClickListener listener;
    private ImageView blurredUserIcon;
    private BlurringView blurringView;

    /**
     * Shared by both count buttons and branches on the clicked view's id; for a guest a tap does
     * nothing.
     */
    private View.OnClickListener onFollowClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.btn_followers:
                    if(UserManager.getInstance(getContext()).isUserLoggedIn()) {
                        startFollowerActivity();
                    }
                    break;
                case R.id.btn_following:
                    if(UserManager.getInstance(getContext()).isUserLoggedIn()) {
                        startFollowingActivity();
                    }
                    break;
            }
        }
    };

    public HeaderProfileView(Context context) {
        super(context);
        setup(context);
    }
    
    public HeaderProfileView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(context);
    }
    
    public HeaderProfileView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup(context);
    }
    
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public HeaderProfileView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setup(context);
    }
    
    /**
     * Because user data is rebound here, every repaint request, including each tab change through
     * setSelectedTab, reloads the icons and counts before the tab buttons' selected state is
     * synced to selectedTab.
     */
    @Override
    public void invalidate() {
        setUser();
        switch (selectedTab){
            case Tab.MY_VIDEOS:
                myVideoBtn.setSelected(true);
                timelineBtn.setSelected(false);
                break;
            case Tab.TIMELINE:
                timelineBtn.setSelected(true);
                myVideoBtn.setSelected(false);
                break;
            // Any value other than the two constants clears both buttons.
            default:
                myVideoBtn.setSelected(false);
                timelineBtn.setSelected(false);
                break;
        }
        super.invalidate();
    }
    
    /**
     * A click on the same id as selectedBtn is dropped. For the timeline button a guest gets the
     * login dialog, and the method returns before selectedBtn changes or the listener hears of it,
     * so a later click after login is still accepted.
     */
    @Override
    public void onClick(View v) {
        if(selectedBtn != v.getId()){
            switch (v.getId()){
                case R.id.my_video_btn:
                    setSelectedTab(Tab.MY_VIDEOS);
                    break;
                case R.id.timeline_btn:
                    if(UserManager.getInstance(getContext()).isUserLoggedIn()) {
                        setSelectedTab(Tab.TIMELINE);
                    }else {
                        DialogUtils.showRequiredLoginDialog(getContext());
                        return;
                    }
                    break;
            }
            selectedBtn = v.getId();
            if(listener != null){
                listener.onTabClick(v, selectedTab);
            }
        }
    }
    
    public void setTabListener(OnTabClickListener listener){
        this.listener = listener;
    }

    /**
     * Get selected tab
     */
    public @HeaderViewTab int getSelectedTab(){
        return selectedTab;
    }
    
    /**
     * Goes through onClick so the login check and listener call apply as for a real tap; asking
     * for the tab whose button was last accepted does nothing, and any other int is ignored.
     */
    public void selectTab(@HeaderViewTab int tab){
        if(tab == Tab.MY_VIDEOS){
            onClick(myVideoBtn);
        }else if(tab == Tab.TIMELINE){
            onClick(timelineBtn);
        }
    }
    
    /**
     * Calls the overridden invalidate(), which redraws the button states and also rebinds the
     * user.
     */
    private void setSelectedTab(@HeaderViewTab int selectedTab) {
        this.selectedTab = selectedTab;
        invalidate();
    }
    
    /**
     * The language text is first set from the device locale and replaced only when the user has a
     * non-empty locale code. For a logged-in user the blurring view becomes visible only once the
     * 500x500 bitmap request succeeds; on error it is just logged and the blurring view keeps its
     * previous visibility. A guest gets placeholder images, the guest name, "..." for each count
     * and a hidden blurring view.
     */
    public void setUser(){
        countryView.setText(Locale.getDefault().getDisplayLanguage());
        User user = UserManager.getInstance(getContext()).getUser();
        if(user != null) {
            GlideUtils.loadUserIcon(getContext(), user, userIcon);
            GlideUtils.getBitmap(getContext(), user.getImageUrl(), 500, 500, new GlideUtils.TargetListener<Bitmap>() {
                @Override
                public void onResponse(Bitmap cacheFile) {
                    blurredUserIcon.setImageBitmap(cropUserIcon(cacheFile));
                    blurringView.setVisibility(View.VISIBLE);
                    blurringView.invalidate();
                }

                @Override
                public void onErrorResponse() {
                    Log.d("it.tgs.facesmash.layout.view.HeaderProfileView", "onErrorResponse");
                }
            });

            usernameView.setText(user.getUserName());
            followersTotalView.setText(String.valueOf(UserManager.getInstance(getContext()).getFollowersCount()));
            followingTotalView.setText(String.valueOf(UserManager.getInstance(getContext()).getFollowingCount()));
            smashesTotalView.setText(String.valueOf(UserManager.getInstance(getContext()).getSmashesCount()));

            if (StringUtils.isNotEmpty(user.getLocaleCode())) {
                countryView.setText(LocaleUtils.formatLanguageForView(user.getLocaleCode()));
            }
        }else{
            userIcon.setImageResource(R.drawable.ic_logo_img_profile);
            blurredUserIcon.setImageResource(R.drawable.sf_img_profile);
            usernameView.setText(getContext().getString(R.string.guest));
            followersTotalView.setText("...");
            followingTotalView.setText("...");
            smashesTotalView.setText("...");
            blurringView.setVisibility(View.GONE);
        }
    }
    
    /**
     * Inflates the layout into this view, caches the child views, wires both click listeners,
     * gives the blurring view blurredUserIcon and the white_25 overlay color, and ends with
     * invalidate() so the header is bound to the current user right after construction.
     */
    private void setup(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View root = inflater.inflate(R.layout.header_profile_view, this, true);
        blurringView = (BlurringView) root.findViewById(R.id.blurring_view);
        blurredUserIcon = (ImageView) root.findViewById(R.id.blurred_image);
        userIcon = (CircleImageView) root.findViewById(R.id.user_icon_view);
        usernameView = (TextView) root.findViewById(R.id.username_view);
        countryView = (TextView) root.findViewById(R.id.country_view);
        myVideoBtn = root.findViewById(R.id.my_video_btn);
        timelineBtn = root.findViewById(R.id.timeline_btn);

        followersTotalView = (TextView) root.findViewById(R.id.followers_total_view);
        followingTotalView = (TextView) root.findViewById(R.id.following_total_view);
        smashesTotalView = (TextView) root.findViewById(R.id.smash_total_view);
        View followBtnFollower = root.findViewById(R.id.btn_followers);
        View followBtnFollowing = root.findViewById(R.id.btn_following);
        myVideoBtn.setOnClickListener(this);
        timelineBtn.setOnClickListener(this);
        followBtnFollower.setOnClickListener(onFollowClickListener);
        followBtnFollowing.setOnClickListener(onFollowClickListener);

        blurringView.setBlurredView(blurredUserIcon);
        blurringView.setOverlayColor(getResources().getColor(R.color.white_25));

        invalidate();
    }

    private void startFollowingActivity() {
        getContext().startActivity(FollowListActivity.newIntentForFollowing(getContext()));
    }

    private void startFollowerActivity() {
        getContext().startActivity(FollowListActivity.newIntentForFollower(getContext()));
    }

    /**
     * cropUserIcon get only the top of the icon for blurring
     */
    Bitmap cropUserIcon(Bitmap bitmap) {
        // Keeps the full width and the top height / 2 rows using integer division: a 500x500
        // bitmap becomes 500x250, and a 500x501 one also becomes 500x250.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight() / 2, null, false);
    }

    /**
     * Tab
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({Tab.MY_VIDEOS, Tab.TIMELINE})
    public @interface HeaderViewTab {}
    public static class Tab{
        // My video tab: 5000
        public final static int MY_VIDEOS = 5000;
        // Timeline tab: 5001
        public final static int TIMELINE = 5001;
    }
    
    /**
     * Receives the clicked button view and the newly selected tab constant after each accepted tab
     * click.
     */
    public interface OnTabClickListener{
        void onTabClick(View view, @HeaderViewTab int tab);
    }
}
