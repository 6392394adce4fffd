/*
 * Pages through slides in a ViewPager whose inner adapter reads the view's own mSlides list. Each
 * page is built on demand as a vertical, centred image above a text in the oxford_blue colour.
 * setItems replaces the list and notifies the adapter, which then reports every page as changed,
 * so the pager rebuilds all pages instead of keeping stale ones.
 */
package com.brilabex.aura.views;

import android.content.Context;
import android.support.annotation.DrawableRes;
import android.support.annotation.StringRes;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brilabex.aura_voucher.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A swipeable tutorial: one page per slide, each an image above its text.
 */
public class TutorialView extends ViewPager {

    /**
     * Holds only resource ids, which the adapter resolves each time it builds a page, so one slide
     * can back any number of pages.
     */
    public static class Slide {
        @StringRes
        private final int mTextResId;
        @DrawableRes
        private final int mImageResId;

        public Slide(@StringRes int textResId, @DrawableRes int imageResId) {
            mTextResId = textResId;
            mImageResId = imageResId;
        }
    }

    private final List<Slide> mSlides = new ArrayList<>();

    public TutorialView(Context context) {
        this(context, null);
    }

    public TutorialView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Set in the constructor, so getAdapter in setItems never returns null.
        setAdapter(new SlidesAdapter());
    }

    public void setItems(List<Slide> slides) {
        // Because the slides are copied into the view's own list, later changes to the caller's
        // list do not reach the pager until setItems runs again.
        mSlides.clear();
        mSlides.addAll(slides);
        getAdapter().notifyDataSetChanged();
    }

    private class SlidesAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return mSlides.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The page layout itself is the key object that instantiateItem returns.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            final Context context = container.getContext();
            final Slide slide = mSlides.get(position);
            final LinearLayout page = new LinearLayout(context);
            page.setOrientation(LinearLayout.VERTICAL);
            page.setGravity(Gravity.CENTER);
            final ImageView image = new ImageView(context);
            image.setImageResource(slide.mImageResId);
            page.addView(image);
            final TextView text = new TextView(context);
            text.setGravity(Gravity.CENTER);
            text.setTextColor(ContextCompat.getColor(context, R.color.oxford_blue));
            text.setText(slide.mTextResId);
            page.addView(text);
            // ViewPager expects instantiateItem to attach the page itself, and the returned object
            // is only matched through isViewFromObject.
            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getItemPosition(Object object) {
            // Without POSITION_NONE, notifyDataSetChanged would keep the existing pages and go on
            // showing old slides after setItems.
            return POSITION_NONE;
        }
    }
}
