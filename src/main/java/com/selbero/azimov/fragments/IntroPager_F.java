/*
 * Hosts a non-swipeable pager of intro pages for one Intro.IntroPage and advances it when an
 * OnNextIntroPage event arrives on the bus. On each event the current intro is marked shown and
 * the pager jumps to the next intro whose type is enabled, skipping disabled ones. When none
 * remain, done() ends a LoaderIntro_Activity host with the intro-done result. mIntros and mAdapter
 * are built once and kept across view recreation, while mPager is looked up again on each
 * onViewCreated.
 */
package com.selbero.azimov.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.squareup.otto.Subscribe;
import com.selbero.azimov.Loader;
import com.selbero.azimov.LoaderIntro_Activity;
import com.selbero.azimov.R;
import com.selbero.azimov.model.Intro;
import com.selbero.azimov.view.NonSwipeableViewPager;

import java.util.List;

public class IntroPager_F extends Azimov_F {

    private static final String ARG_PAGE = "ARG_PAGE";

    private List<Intro> mIntros;
    private IntroPagerAdapter mAdapter;
    private NonSwipeableViewPager mPager;
    private Intro.IntroPage mPage;

    /**
     * Bus event asking the pager to move to the next enabled intro page
     */
    public static class OnNextIntroPage {

    }

    /**
     * Stores the page in the arguments bundle so it survives fragment recreation; getPage reads
     * and caches it lazily.
     */
    public static IntroPager_F newInstance(Intro.IntroPage page) {
        Bundle args = new Bundle();
        args.putSerializable(ARG_PAGE, page);
        IntroPager_F f = new IntroPager_F();
        f.setArguments(args);
        return f;
    }

    public Intro.IntroPage getPage() {
        if (mPage == null) {
            mPage = (Intro.IntroPage) getArguments().getSerializable(ARG_PAGE);
        }

        return mPage;
    }

    @Subscribe
    public void onNextIntroPage(OnNextIntroPage onNextIntroPage) {
        // Example: with intros [A, B(disabled), C] and A current, A is marked shown, index 1 is
        // skipped, and the pager moves to 2; if C were also disabled the loop would end at 3, past
        // the last index 2, and done() is called.
        int index = mPager.getCurrentItem();
        Intro currentIntro = mIntros.get(index);
        currentIntro.setHasBeenShown();

        index += 1;

        for (; index < mIntros.size(); index++) {
            Intro intro = mIntros.get(index);
            if (intro.getIntroType().isEnabled()) {
                break;
            }
        }

        if (index > mIntros.size() - 1) {
            done();
        } else {
            mPager.setCurrentItem(index);
        }
    }

    @Override
    public boolean registerBusProviderOnResumeOnPause() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_intro_pager, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Only the first view creation loads the intros; later ones reuse the same list and
        // adapter, so the pager keeps its pages.
        if (mAdapter == null) {
            mIntros = Intro.getIntrosForPage(getApplicationContext(), getPage());
            mAdapter = new IntroPagerAdapter(getFragmentManager(), mIntros);
        }
        mPager = (NonSwipeableViewPager) view.findViewById(R.id.pager);
        // The adapter must be set again each time because the pager is a new view after every
        // onCreateView.
        mPager.setAdapter(mAdapter);

        mAdapter.notifyDataSetChanged();
    }

    public void done() {
        // set result
        FragmentActivity activity = getActivity();
        // Only a LoaderIntro_Activity host gets the result and is finished; with any other host,
        // passing the last page does nothing.
        if (activity instanceof LoaderIntro_Activity) {
            activity.setResult(Loader.RESULT_INTRO_DONE);
            activity.finish();
        }
    }

    public static class IntroPagerAdapter extends FragmentPagerAdapter {

        private List<Intro> intros;

        /**
         * Keeps the list by reference, so it shares mIntros with the fragment and getCount follows
         * its size.
         */
        public IntroPagerAdapter(FragmentManager fm, List<Intro> intros) {
            super(fm);
            this.intros = intros;
        }

        @Override
        public Fragment getItem(int i) {
            // Builds a fresh Intro_F for a position; FragmentPagerAdapter calls this only when no
            // fragment for that position is already in the manager.
            return Intro_F.newInstance(intros.get(i));
        }

        @Override
        public int getCount() {
            return intros.size();
        }
    }

    public boolean isIntroMandatory() {
        // An empty list means no page is on screen, so nothing is mandatory; this also avoids
        // indexing into an empty list.
        if (mIntros.isEmpty()) {
            return false;
        }

        int currentItemPosition = mPager.getCurrentItem();
        Intro intro = mIntros.get(currentItemPosition);

        return intro.isMandatory();
    }

}
