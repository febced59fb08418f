/*
 * Feeds a pager with exactly one page, the fragment passed to the constructor. It reports that
 * page as changed whenever asked, so a data-set change rebuilds it.
 */
package pritedor.herzberg.com.pedometer;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

class HistoryPagerAdapter extends FragmentStatePagerAdapter {

    private Fragment fragment;

    HistoryPagerAdapter( FragmentManager fm, Fragment fragment ) {
        super(fm);
        this.fragment = fragment;
    }

    @Override
    public int getItemPosition(Object object) {
        //Return POSITION_NONE to destroy the fragment and create a new one
        return POSITION_NONE;
    }

    @Override
    public Fragment getItem( int position ) {
        // Any position other than 0 gets null; because getCount returns 1, only position 0 is
        // asked for.
        Fragment f = null;
        switch( position ) {
            case 0:
                f = fragment;
                break;
        }
        return f;
    }

    @Override
    public int getCount() {
        return 1;
    }
}
