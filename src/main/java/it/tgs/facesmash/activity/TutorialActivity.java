/*
 * Shows a swipeable series of full-screen images, by default the three tutorial drawables, with a
 * DotPageIndicator bound to the pager and a close button that finishes. The drawable ids travel as
 * an int array extra. The adapter builds an ImageView for each page on demand and removes it when
 * the pager discards that page.
 */
package it.tgs.facesmash.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import it.tgs.facesmash.R;
import it.tgs.facesmash.layout.view.DotPageIndicator;

/**
 * Slides of images with a page indicator: the tutorial, or the slides given.
 */
public class TutorialActivity extends BaseActivity {

    private static final String DRAWABLES = "drawables";
    private static final int[] TUTORIAL = {R.drawable.tutorial_1, R.drawable.tutorial_2, R.drawable.tutorial_3};

    public static Intent newIntent(Context context) {
        return newIntent(context, TUTORIAL);
    }

    /**
     * Varargs: a call with no drawables stores an empty array, which gives a pager with no pages.
     */
    public static Intent newIntent(Context context, int... drawables) {
        return new Intent(context, TutorialActivity.class).putExtra(DRAWABLES, drawables);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);
        final int[] drawables = getIntent().getIntArrayExtra(DRAWABLES);

        ViewPager viewPager = (ViewPager) findViewById(R.id.view_pager);
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return drawables.length;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // instantiateItem returns the page view itself as its key, so the pager matches
                // views to keys by identity.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ImageView imageView = new ImageView(container.getContext());
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                imageView.setImageResource(drawables[position]);
                // The view must be added to the container before it is returned, or the pager
                // would hold a page that never shows.
                container.addView(imageView);
                return imageView;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // Undoes instantiateItem for pages the pager drops, so only nearby pages stay in
                // memory.
                container.removeView((View) object);
            }
        });
        ((DotPageIndicator) findViewById(R.id.page_indicator)).setViewPager(viewPager);
        findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
