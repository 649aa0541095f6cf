/*
 * Pages the home screen with a ViewPager whose adapter reads two index-aligned lists, screen ids
 * in mScreenOrder and views in mScreens, with FIRST_SCREEN_ID marking home and custom pages
 * inserted before it. setup() seeds home and the page listener and must run first. Each add or
 * remove goes through notifyPagesChanged, which refreshes the adapter and reselects a remembered
 * screen by id, while onPageShown tracks the single shown page, sends hidden and shown calls to
 * right-swipe pages and reports each change to the Launcher.
 */
package com.veldaren.rocketl;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.veldaren.rocketl.customcontent.RightSwipeContentView;

import java.util.ArrayList;

/**
 * The home screen pages: the right-swipe content pages to the left, then the home page. Pages
 * are told when they are shown and hidden.
 */
public class Workspace extends ViewPager {

    public static final long FIRST_SCREEN_ID = 0;

    private final ArrayList<Long> mScreenOrder = new ArrayList<>();
    private final ArrayList<View> mScreens = new ArrayList<>();
    private final WorkspaceAdapter mAdapter = new WorkspaceAdapter();
    private Launcher mLauncher;
    /**
     * Last page passed to onPageShown; null before setup and between removing the shown custom
     * page and the following notifyPagesChanged.
     */
    private View mShownPage;

    public Workspace(Context context) {
        this(context, null);
    }

    public Workspace(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    void setup(Launcher launcher, View homePage) {
        mLauncher = launcher;
        mScreenOrder.add(FIRST_SCREEN_ID);
        mScreens.add(homePage);
        setAdapter(mAdapter);
        addOnPageChangeListener(new SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                onPageShown(mScreens.get(position));
            }
        });
        // Setting mShownPage directly skips onPageShown, so the Launcher is not notified for the
        // initial home page.
        setCurrentItem(0, false);
        mShownPage = homePage;
    }

    public int getPageCount() {
        return mScreens.size();
    }

    public long getScreenIdForPageIndex(int index) {
        return index >= 0 && index < mScreenOrder.size() ? mScreenOrder.get(index) : -1;
    }

    public int getPageIndexForScreenId(long screenId) {
        return mScreenOrder.indexOf(screenId);
    }

    public View getScreenWithId(long screenId) {
        int index = getPageIndexForScreenId(screenId);
        return index < 0 ? null : mScreens.get(index);
    }

    public long getCurrentScreenId() {
        return getScreenIdForPageIndex(getCurrentItem());
    }

    public boolean isOnDefaultScreen() {
        return getCurrentScreenId() == FIRST_SCREEN_ID;
    }

    public boolean hasCustomContent() {
        // Custom pages are only ever inserted before home, so a non-home first id means at least
        // one exists.
        return !mScreenOrder.isEmpty() && mScreenOrder.get(0) != FIRST_SCREEN_ID;
    }

    /** Creates the right-swipe pages (anew: existing ones are removed first) to the left of home. */
    public void createCustomContentContainer() {
        removeAllCustomContentPages();
        mLauncher.populateCustomContentContainer();
    }

    /** Adds a page at the right end of the custom content, next to the home page. */
    void addToCustomContentPage(RightSwipeContentView page) {
        // The current id is saved because inserting at home's index shifts later pages right: with
        // [c1, 0] and home current at index 1, adding c2 gives [c1, c2, 0] and home is reselected
        // at index 2.
        long currentId = getCurrentScreenId();
        int index = mScreenOrder.indexOf(FIRST_SCREEN_ID);
        mScreenOrder.add(index, page.getCustomScreenId());
        mScreens.add(index, page);
        notifyPagesChanged(currentId);
    }

    public void removeCustomContentPage(long screenId) {
        int index = mScreenOrder.indexOf(screenId);
        // Unknown ids and home itself are ignored, so home is never removed.
        if (index < 0 || screenId == FIRST_SCREEN_ID) {
            return;
        }
        long currentId = getCurrentScreenId();
        View page = mScreens.remove(index);
        mScreenOrder.remove(index);
        mLauncher.rightSwipeContentViews.remove(page);
        // Clearing mShownPage after hiding the page makes notifyPagesChanged announce whichever
        // page becomes current.
        if (page == mShownPage && page instanceof RightSwipeContentView) {
            ((RightSwipeContentView) page).onContentHidden();
            mShownPage = null;
        }
        // Removing the current page falls back to home; otherwise the current screen is kept by id
        // though its index may drop by one.
        notifyPagesChanged(currentId == screenId ? FIRST_SCREEN_ID : currentId);
    }

    void removeAllCustomContentPages() {
        for (int i = mScreenOrder.size() - 1; i >= 0; i--) {
            if (mScreenOrder.get(i) != FIRST_SCREEN_ID) {
                removeCustomContentPage(mScreenOrder.get(i));
            }
        }
    }

    public void moveToDefaultScreen(boolean animate) {
        moveToScreen(FIRST_SCREEN_ID, animate);
    }

    public void moveToScreen(long screenId, boolean animate) {
        int index = getPageIndexForScreenId(screenId);
        if (index >= 0) {
            setCurrentItem(index, animate);
            if (mScreens.get(index) != mShownPage) {
                onPageShown(mScreens.get(index));
            }
        }
    }

    private void notifyPagesChanged(long keepScreenId) {
        mAdapter.notifyDataSetChanged();
        // Keeping every page within the offscreen limit stops the pager destroying custom views;
        // with only home the limit would be 0, so it is raised to 1.
        setOffscreenPageLimit(Math.max(1, mScreens.size() - 1));
        int index = getPageIndexForScreenId(keepScreenId);
        setCurrentItem(Math.max(index, 0), false);
        if (mShownPage == null) {
            onPageShown(mScreens.get(getCurrentItem()));
        }
    }

    private void onPageShown(View page) {
        // Makes repeated calls a no-op, so the listener and moveToScreen cannot double the
        // callbacks.
        if (page == mShownPage) {
            return;
        }
        if (mShownPage instanceof RightSwipeContentView) {
            ((RightSwipeContentView) mShownPage).onContentHidden();
        }
        mShownPage = page;
        boolean hideNavBar = false;
        if (page instanceof RightSwipeContentView) {
            RightSwipeContentView content = (RightSwipeContentView) page;
            content.onContentShown(false);
            hideNavBar = content.shouldHideNavBar();
        }
        if (mLauncher != null) {
            mLauncher.onWorkspacePageShown(page, hideNavBar);
        }
    }

    /** The page now shown, or null while none is. */
    public View getShownPage() {
        return mShownPage;
    }

    private class WorkspaceAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return mScreens.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View page = mScreens.get(position);
            // Pages are kept views, not created here: one already in this container is reused, and
            // one held by another parent is detached first, since a View has only one parent.
            if (page.getParent() != container) {
                if (page.getParent() != null) {
                    ((ViewGroup) page.getParent()).removeView(page);
                }
                container.addView(page);
            }
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getItemPosition(Object object) {
            // Reporting the current index lets notifyDataSetChanged move surviving pages; a page
            // no longer in mScreens gets POSITION_NONE and is destroyed.
            int index = mScreens.indexOf(object);
            return index < 0 ? POSITION_NONE : index;
        }
    }
}
