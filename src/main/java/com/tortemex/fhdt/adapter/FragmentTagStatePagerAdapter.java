/*
 * Pages fragments in a ViewPager by tag: instantiateItem and destroyItem queue attach, add and
 * detach operations on one shared pending transaction, and finishUpdate commits it immediately and
 * clears it. The ViewPager calls these between startUpdate and finishUpdate, so every page change
 * of one pass lands in a single commit. setPrimaryItem tracks the shown fragment so that only it
 * has its menu and user-visible hint switched on, and isViewFromObject matches a page by the
 * fragment's own view.
 */
package com.tortemex.fhdt.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

/**
 * ViewPager 的 Fragment 适配器：每页的 Fragment 以 getTag(position) 为标签加入 FragmentManager，
 * 所以 Activity 重建后能用 findFragmentByTag 找回同一个 Fragment（getItem 可返回 Activity 持有的实例）。
 * 离开的页只 detach（保留 Fragment 及其状态，销毁视图），回来时按标签找到后重新 attach。
 */
public abstract class FragmentTagStatePagerAdapter extends PagerAdapter {

    private final FragmentManager mFragmentManager;
    /**
     * Begun lazily by instantiateItem or destroyItem and set back to null after the commit, so one
     * transaction gathers all the changes of an update pass.
     */
    private FragmentTransaction mCurTransaction;
    private Fragment mCurrentPrimaryItem;

    public FragmentTagStatePagerAdapter(FragmentManager fm) {
        mFragmentManager = fm;
    }

    public abstract Fragment getItem(int position);

    public abstract String getTag(int position);

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        if (mCurTransaction == null) {
            mCurTransaction = mFragmentManager.beginTransaction();
        }
        // The tag must be stable and unique per position; two positions sharing a tag would find
        // and attach the same fragment.
        String tag = getTag(position);
        Fragment fragment = mFragmentManager.findFragmentByTag(tag);
        if (fragment != null) {
            mCurTransaction.attach(fragment);
        } else {
            fragment = getItem(position);
            mCurTransaction.add(container.getId(), fragment, tag);
        }
        // New or reattached pages start hidden unless they are already primary; setPrimaryItem
        // turns the current one on afterwards.
        if (fragment != mCurrentPrimaryItem) {
            fragment.setMenuVisibility(false);
            fragment.setUserVisibleHint(false);
        }
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (mCurTransaction == null) {
            mCurTransaction = mFragmentManager.beginTransaction();
        }
        mCurTransaction.detach((Fragment) object);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        if (fragment != mCurrentPrimaryItem) {
            if (mCurrentPrimaryItem != null) {
                mCurrentPrimaryItem.setMenuVisibility(false);
                mCurrentPrimaryItem.setUserVisibleHint(false);
            }
            if (fragment != null) {
                fragment.setMenuVisibility(true);
                fragment.setUserVisibleHint(true);
            }
            mCurrentPrimaryItem = fragment;
        }
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (mCurTransaction != null) {
            // Committing now rather than later lets isViewFromObject see the views created in this
            // pass, and allowing state loss keeps a commit after state saving from throwing.
            mCurTransaction.commitNowAllowingStateLoss();
            mCurTransaction = null;
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment) object).getView() == view;
    }
}
