/*
 * Base fragment that sends the back key to its activity's fragment stack and runs a broadcast
 * receiver whose actions subclasses choose. Subclasses add actions in setReceiverFilters and
 * handle them in onHandledIntentAction. registerBroadcastReceiver registers only once, and only if
 * some action was added; onDestroyView unregisters it.
 */
package com.quabetra.freecell.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.quabetra.freecell.Debugging;
import com.quabetra.freecell.activity.AbsBaseActivity;

public abstract class AbsBaseFragment extends Fragment {

  protected View mRootView;

  private boolean mIsReceiverRegistered = false;

  abstract public String TAG();

  BroadcastReceiver mReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Exceptions from subclass handlers are reported, not rethrown out of onReceive.
      try {
        if (!onHandledIntentAction(intent)) {
          intent.getAction();
        }

      } catch (Exception e) {
        Debugging.reportError(e);
      }
    }
  };

  /**
   * Returns false when the host is not an AbsBaseActivity.
   */
  public boolean onHandledBackKey() {
    //intercept back key (android)
    if (getActivity() instanceof AbsBaseActivity) {
      return ((AbsBaseActivity) getActivity()).popFragment();
    }

    return false;
  }

  public boolean onCreateOptionsMenu(Menu menu) {
    return false;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    return false;
  }

  protected int getColor(int id) {
    return getResources().getColor(id);
  }

  protected boolean onHandledIntentAction(Intent intent) {
    return false;
  }

  protected void setReceiverFilters(IntentFilter intentFilter) {
  }

  protected void registerBroadcastReceiver() {
    if (!mIsReceiverRegistered) {
      IntentFilter intentFilter = new IntentFilter();
      setReceiverFilters(intentFilter);
      if (intentFilter.countActions() > 0) {
        getActivity().registerReceiver(mReceiver, intentFilter);
        mIsReceiverRegistered = true;
      }
    }
  }

  /**
   * Unregisters before super.onDestroyView; on failure the error is reported and the flag stays
   * set.
   */
  @Override public void onDestroyView() {
    try {
      if (mIsReceiverRegistered) {
        getActivity().unregisterReceiver(mReceiver);
        mIsReceiverRegistered = false;
      }
    } catch (Exception e) {
      Debugging.reportError(e);
    }

    super.onDestroyView();
  }

}
