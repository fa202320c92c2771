/*
 * Two-tab switcher with a text label and an underline view per tab. Clicks on the labels go
 * through onClick, which drops repeat clicks on the selected tab, requires login for the right tab
 * and notifies the OnTabListener; setSelectedTab changes the visual state directly, without the
 * login check or the listener call. Label texts come from the TabView styleable attributes read in
 * setup.
 */
package it.tgs.facesmash.layout.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import it.tgs.facesmash.R;
import it.tgs.facesmash.utils.DialogUtils;
import it.tgs.facesmash.utils.UserManager;

public class TabView extends FrameLayout implements View.OnClickListener {
    private TextView tabLeft;
    private TextView tabRight;
    private View tabLeftLine;
    private View tabRightLine;
    private Tab selectedTab;
    /**
     * View id of the selected label, or -1 after setSelectedTab(null); onClick compares against it
     * to drop repeat clicks.
     */
    private int selectedBtn;
    private OnTabListener listener;
    
    public enum Tab {TAB_LEFT, TAB_RIGHT}
    
    
    public TabView(Context context) {
        super(context);
        setup(context, null, -1);
    }
    
    public TabView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(context, attrs, -1);
    }
    
    public TabView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup(context, attrs, defStyle);
    }
    
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public TabView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        
        setup(context, attrs, -1);
    }
    
    /**
     * A guest tapping the right tab gets the login dialog and nothing changes. The listener is
     * told the new tab only after selectedBtn is updated.
     */
    @Override
    public void onClick(View v) {
        if(selectedBtn != v.getId()){
            switch (v.getId()) {
                case R.id.tab_left:
                    setSelectedTab(Tab.TAB_LEFT);
                    break;
                case R.id.tab_right:
                    if (UserManager.getInstance(getContext()).isUserLoggedIn()) {
                        setSelectedTab(Tab.TAB_RIGHT);
                    } else {
                        DialogUtils.showRequiredLoginDialog(getContext());
                        return;
                    }
                    break;
            }
            selectedBtn = v.getId();
            if (listener != null) {
                listener.onTabSelected(selectedTab);
            }
        }
    }

    /**
     * setTabListener(OnTabListener listener) set the listener
     * @param listener
     */
    public void setTabListener(OnTabListener listener) {
        this.listener = listener;
    }

    /**
     * Get selected tab
     */
    public Tab getSelectedTab(){
        return selectedTab;
    }

    /**
     * selectTab(Tab tab) select $tab
     * @param tab Target: Tab
     */
    public void selectTab(Tab tab){
        // Routes through onClick so a programmatic selection gets the same login check and
        // listener call as a tap; selecting the current tab or passing null does nothing.
        if(Tab.TAB_LEFT == tab){
            onClick(tabLeft);
        }else if(Tab.TAB_RIGHT == tab){
            onClick(tabRight);
        }
    }

    /**
     * setSelectedTab(Tab selectedTab) set $selectedTab selected
     * @param selectedTab Target: Tab
     */
    public void setSelectedTab(Tab selectedTab) {
        // Each tab's line view takes the opposite selected state from its label: with the left tab
        // selected, the right line is marked selected. With null, both labels are unselected, both
        // lines selected and selectedBtn becomes -1, so the next click on either label is
        // accepted.
        this.selectedTab = selectedTab;
        if(selectedTab != null){
            switch (selectedTab){
                case TAB_LEFT:
                    tabLeft.setSelected(true);
                    tabRight.setSelected(false);
                    
                    tabRightLine.setSelected(true);
                    tabLeftLine.setSelected(false);
                    selectedBtn = tabLeft.getId();
                    break;
                case TAB_RIGHT:
                    tabLeft.setSelected(false);
                    tabRight.setSelected(true);
                    
                    tabRightLine.setSelected(false);
                    tabLeftLine.setSelected(true);
                    selectedBtn = tabRight.getId();
                    break;
            }
        }else{
            tabLeft.setSelected(false);
            tabRight.setSelected(false);
            
            tabRightLine.setSelected(true);
            tabLeftLine.setSelected(true);
            selectedBtn = -1;
        }
        invalidate();
    }
    
    /**
     * Only constructors that pass attrs set the labels: index 0 is the left text and 1 the right,
     * and the TypedArray is recycled after use. Without attrs the labels keep the layout's text.
     */
    private void setup(Context context, AttributeSet attrs, int defStyle) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View root = inflater.inflate(R.layout.tab_layout, this, true);
        tabLeft = (TextView) root.findViewById(R.id.tab_left);
        tabRight = (TextView) root.findViewById(R.id.tab_right);
        tabLeftLine = root.findViewById(R.id.tab_left_line);
        tabRightLine = root.findViewById(R.id.tab_right_line);
        tabLeft.setOnClickListener(this);
        tabRight.setOnClickListener(this);
        if (attrs != null) {
            TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.TabView);
            String tabTextLeft = attributes.getString(0);
            String tabTextRight = attributes.getString(1);
            tabLeft.setText(tabTextLeft);
            tabRight.setText(tabTextRight);
            attributes.recycle();
        }
    }
    
    /**
     * Called with the new tab after each accepted click.
     */
    public interface OnTabListener {
        void onTabSelected(Tab tab);
    }

}
