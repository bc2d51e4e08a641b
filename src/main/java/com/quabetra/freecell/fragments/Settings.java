/*
 * Shows the game's settings as a bottom-anchored dialog whose single ListView is filled by
 * SettingsAdapter.update(), which rebuilds a list of row objects: optional game-mode rows from the
 * active game's SettingItem list, then fixed customize, graphics, advanced, screen and
 * other-option rows. Each row object implements AdapterItem and builds or rebinds its own view.
 * Switch and seekbar rows write through Preferences.notifyChange only when the value differs from
 * the stored one, while text and dialog rows share one click handler keyed by the view tag. A
 * broadcast receiver registered in onCreateView and unregistered in onDismiss rebuilds the list
 * when another screen changes the card back or winning-deal setting. Toggling the player account
 * switch opens a confirmation Message whose answer returns through onButtonClicked and sets flags
 * that onDismiss turns into listener callbacks or a background stats removal.
 */
package com.quabetra.freecell.fragments;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.quabetra.freecell.AdapterItem;
import com.quabetra.freecell.Constants;
import com.quabetra.freecell.Debugging;
import com.quabetra.freecell.IValidation;
import com.quabetra.freecell.R;
import com.quabetra.freecell.QuabetraApp;
import com.quabetra.freecell.Utils;
import com.quabetra.freecell.adapters.AbsBaseAdapter;
import com.quabetra.freecell.data.GameCache;
import com.quabetra.freecell.data.Preferences;
import com.quabetra.freecell.data.SettingItem;
import com.quabetra.freecell.game.Game;
import com.quabetra.freecell.helper.FontHelper;
import com.quabetra.freecell.helper.ShareHelper;
import com.quabetra.freecell.helper.SimpleHttpListener;
import com.quabetra.freecell.server.CreateAccount;
import com.quabetra.freecell.server.RemoveAllSolitaireStats;
import com.quabetra.freecell.server.ServerBase;

import java.util.ArrayList;

/**
 * Implements the PlayerName and Message listener interfaces so the dialogs it opens with
 * setTargetFragment can report back; the inherited dialogCallback receives the SettingsListener
 * calls when this dialog closes.
 */
public class Settings extends BaseDialogFragment<Settings.SettingsListener> implements PlayerName.PlayerNameChangedListener, Message.MessageButtonListener {
    /**
     * Request codes passed to Message.newInstance; onButtonClicked tells the disable and enable
     * confirmations apart by them.
     */
    private static final int REQUEST_STATS_DISABLE_SYNC = 100;
    private static final int REQUEST_STATS_ENABLE_SYNC = 101;

    private static final String TAG = "Settings";

    /**
     * Called from onDismiss: onBackgroundColor after the background color row was tapped,
     * onSyncStats after the user confirmed enabling stats sync.
     */
    public interface SettingsListener {
        void onBackgroundColor();
        void onSyncStats();
    }
    
	/**
	 * Set when the user answers yes to the enable-sync confirmation; read only in onDismiss.
	 */
	private boolean mSyncStats = false;
    /**
     * Set when the user answers yes to the disable-sync confirmation; onDismiss starts
     * RemoveAllSolitaireStats only if this and mSyncEnabled are both true.
     */
    private boolean mUnsyncStats = false;
    /**
     * Sync state read once when the fragment is constructed, so it records whether sync was on
     * before any toggle made in this dialog.
     */
    private boolean mSyncEnabled = Preferences.syncPlayerStatsEnabled();
	/**
	 * Set by the background color row just before dismiss(); onDismiss then skips the popup-closed
	 * broadcast and calls onBackgroundColor instead.
	 */
	private boolean mUpdateBackgroundColor = false;
    /**
     * Snapshot of the sound setting used for the click sounds of the rows and the Done button;
     * BooleanPref.notifyChange refreshes it only when the changed pref is named prefMuteSound.
     */
    private boolean mSoundEnabled = Preferences.isSoundEnabled();

    /**
     * Kept so BooleanPref.notifyChange can reach the Done button after the view is built.
     */
    private View mRootView;
	
    private SettingsAdapter mAdapter;

    /**
     * Shared by the switch of every boolean row. The tag holds the BooleanPref bound to that
     * switch, so the write goes to the row currently shown even after list recycling; rebinding
     * with setChecked also fires this, but notifyChange ignores values equal to the stored one.
     */
    private CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener = (buttonView, isChecked) -> {
        if (buttonView.getTag() instanceof BooleanPref) {
            BooleanPref pref = (BooleanPref) buttonView.getTag();
            pref.notifyChange(isChecked);

            // Only the status bar pref needs an immediate effect here, applied through the
            // inherited updateNavigation with the value re-read from Preferences.
            if (pref.mPrefName.equals("prefStatusBar")) {
                updateNavigation(Preferences.isStatusBarEnabled());
            }
        }
    };

    /**
     * Click handler shared by TextPref and DialogPref rows; the tag on each row view names the
     * action. Any exception, such as a null activity or no app able to handle a VIEW intent, is
     * reported through Debugging rather than thrown.
     */
    private View.OnClickListener mOnClickTextPref = view -> {
        try {
            if ("sendLogs".equals(view.getTag())) {
                Utils.sendDeviceLogs(getActivity());
            } else if ("tapToRate".equals(view.getTag())) {
                QuabetraApp.logEvent("ratingDialogDisplayed", null);

                // Builds the store URI from this app's package name; the web-based link below
                // replaces it when the store check on the next line passes.
                String url = "market://details?id=" + getActivity().getPackageName();
                if (QuabetraApp.isAmazon()) {
                    url = "http://www.amazon.com/gp/mas/dl/android?p=" + getActivity().getPackageName();
                }

                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                // The rated flag is written only after startActivity returns; if no activity
                // handles the URI, the exception skips this line and goes to the catch.
                Utils.setSimplePref("prefRatedApp", true);
            } else if ("privacyPolicy".equals(view.getTag())) {
                QuabetraApp.logEvent("clickedPrivacyPolicy", null);

                String url = "http://www.cardgamesite.example/legalese.html";
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } else if ("contactUs".equals(view.getTag())) {
                QuabetraApp.logEvent("clickedContactUs", null);

                String url = "http://www.cardgamesite.example/contact.html";
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } else if ("shareThisApp".equals(view.getTag())) {
                QuabetraApp.logEvent("clickedShareThisApp", null);

                ShareHelper.shareApp(getActivity());
            } else if ("removeAds".equals(view.getTag())) {
                QuabetraApp.logEvent("clickedRemoveAds", null);
                // The purchase flow is started by broadcast, so whichever receiver listens for
                // ACTION_START_IAP handles it; this dialog stays open.
                getActivity().sendBroadcast(new Intent(Constants.ACTION_START_IAP));
            } else if ("prefBackgroundColor".equals(view.getTag())) {
                // The flag must be set before dismiss(), because onDismiss reads it to choose
                // between the popup-closed broadcast and the onBackgroundColor callback.
                mUpdateBackgroundColor = true;
                dismiss();
            } else if ("prefAllWinningDeals".equals(view.getTag())) {
                // Opens the winning-deal chooser on the activity's fragment manager; if the
                // prefAllWinningDeals setting is later broadcast as changed, mReceiver rebuilds
                // the list and DialogPref recomputes the row title.
                WinningDealPref winningdeal = new WinningDealPref();
                winningdeal.show(getActivity().getSupportFragmentManager(), "winningdeals");
            } else if ("cardFace".equals(view.getTag())) {
                SelectCardFace def = new SelectCardFace();
                def.show(getActivity().getSupportFragmentManager(), "cardface");
            }
        }
        catch (Exception e) {
            Debugging.reportError(e);
        }
    };

    /**
     * Rebuilds the whole item list each time the dialog resumes; onCreateView creates the adapter
     * without calling update(), so this is where rows pick up current values, including after
     * returning from other dialogs.
     */
    @Override
    public void onResume() {
        super.onResume();
        Debugging.d(TAG, "onResume(), mSyncEnabled=" + mSyncEnabled);
        // The adapter is null only if onCreateView has not run.
        if (mAdapter != null) {
            mAdapter.update();
        }
    }

    // Rebuilds the list when the card back or winning deal setting changes elsewhere
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        // Only the two names below trigger a rebuild; broadcasts for any other setting, or with no
        // name extra, leave the list as it is.
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String name = intent.getStringExtra(Preferences.INTENT_EXTRA_SETTING_NAME);

                if ("prefCardBack".equals(name) ||
                    "prefAllWinningDeals".equals(name)) {

                    if (mAdapter != null) {
                        mAdapter.update();
                    }
                }
            }
            catch (Exception e) {
                Debugging.reportError(e);
            }
        }
    };

	/**
	 * Inflates the dialog body, wires the Done button, attaches an empty SettingsAdapter to the
	 * list, registers mReceiver and, if no user id is stored, creates an account on a background
	 * thread.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

        mRootView = inflater.inflate(R.layout.dialog_settings, container);

        TextView done = (TextView) mRootView.findViewById(R.id.done);
        done.setSoundEffectsEnabled(mSoundEnabled);
        done.setTypeface(FontHelper.getHelveticaNeueMedium());
        // Done closes the dialog only when every IValidation item passes; otherwise the tap does
        // nothing.
        done.setOnClickListener((v) -> {
            if (isValid()) {
                dismiss();
            }
        });

        TextView title = (TextView) mRootView.findViewById(R.id.title);
        title.setTypeface(FontHelper.getHelveticaNeueBold());

        ListView listview = (ListView) mRootView.findViewById(R.id.listview_content);
        listview.setClipChildren(false);
        listview.setDivider(null);
        // A transparent selector and no divider leave each row to draw its own look;
        // setClipChildren(false) lets row content draw outside its bounds.
        listview.setSelector(new ColorDrawable(0));

        // The adapter starts empty here; update() in onResume fills it.
        mAdapter = new SettingsAdapter();
        mAdapter.setListView(listview);

        IntentFilter filter = new IntentFilter();
        filter.addAction(Preferences.ACTION_SETTINGS_CHANGED);

        // Registered on the activity, so onDismiss must unregister it through the same activity.
        getActivity().registerReceiver(mReceiver, filter);

        // The back key is swallowed while any item is invalid
        getDialog().setOnKeyListener((dialog, keyCode, event) -> (keyCode == KeyEvent.KEYCODE_BACK) && !isValid());

        // With no stored user id, an account is created on a new thread; when the listener's
        // onFinishedProgress fires, the list is refreshed so the account and name rows redraw.
        if (TextUtils.isEmpty(Utils.getUserid())) {
            new Thread(new CreateAccount(new SimpleHttpListener() {
                @Override
                public void onFinishedProgress(ServerBase server, int level) {
                    mAdapter.notifyDataSetChanged();
                }
            })).start();
        }

        // Registers this dialog as the current popup; onDismiss clears it with null.
        Utils.setPopupDialog(this);
        
        return mRootView;
	}

    /**
     * Walks every adapter item and returns false at the first IValidation that fails; rows that do
     * not implement it are skipped, and an empty list counts as valid. Used by Done and the back
     * key.
     */
    private boolean isValid() {
        for ( int i = 0; i < mAdapter.getCount(); i++) {
            Object item = mAdapter.getItem(i);

            if (item instanceof IValidation) {
                IValidation v = (IValidation) item;

                if (!v.isValid())
                    return false;
            }
        }

        return true;
    }

	/**
	 * Called back by the PlayerName dialog, which targets this fragment; the new name goes
	 * straight into the existing row view without rebuilding the list.
	 */
	@Override
	public void onNameChanged(String name) {
        PlayerNamePref item = mAdapter.getPlayerNameItem();
        if (item != null) {
            item.setNewName(name);
        }
	}

	/**
	 * Adapter over a flat list of row objects in mItems; each row supplies its own view, and
	 * rebuilding means clearing and re-adding all of them in display order.
	 */
	class SettingsAdapter extends AbsBaseAdapter {

		@Override
		public String TAG() {
			return "EditListAdapter";
		}

		/**
		 * Clears mItems and rebuilds it from scratch, so each call makes new row objects and drops
		 * any views they cached. Sections are Header to Footer runs; the game-mode section is
		 * added only when there is an active game whose getSettings list is non-empty.
		 */
		@Override
		public void update() {
			clear();

            // game specific items....
            Game game = GameCache.getInstance().getActiveGame();
            if (game != null) {
                ArrayList<SettingItem> list = game.getSettings();

                if (list.size() > 0) {
                    mItems.add(new Header("Game Mode"));

                    for (SettingItem item : list) {
                        // Maps each SettingItem by its Type string: a boolean default is true only
                        // for the exact text "true", an integer default goes through
                        // Integer.parseInt so a non-numeric Default throws NumberFormatException,
                        // a custom item is added as its own object, and unknown types are dropped.
                        switch (item.Type) {
                            case "boolean":
                                mItems.add(new BooleanPref(item.Name, item.Desc, "true".equals(item.Default)));
                                break;

                            case "integer":
                                mItems.add(new IntegerPref(item.Name, item.Desc, Integer.parseInt(item.Default), item.MaxValue));
                                break;

                            case "dialog":
                                mItems.add(new DialogPref(item.Name, item.Desc));
                                break;

                            case "custom":
                                // A custom item that is not an AdapterItem falls through to the
                                // base adapter's getView.
                                mItems.add(item.mCustomItem);
                                break;

                            default:
                                break;
                        }
                    }

                    mItems.add(new Footer());
                }
            }

            mItems.add(new Header("Customize"));
            mItems.add(new PlayerAccount());
            mItems.add(new PlayerNamePref());
            mItems.add(new PlayerEmailPref());
            mItems.add(new Subheader("Graphics and Sounds"));
            mItems.add(new TextPref("cardFace", "Card Face"));
            mItems.add(new DialogPref("prefBackgroundColor", getString(R.string.settings_background_color)));
            // Integer rows take a default then a seekbar maximum; card speed starts at 50 with a
            // range of 0 to 100.
            mItems.add(new IntegerPref("prefCardSpeed", getString(R.string.settings_card_speed), 50, 100));
            mItems.add(new IntegerPref("prefSoundLevel", getString(R.string.settings_sound_level), 75, 100));
            mItems.add(new BooleanPref("prefDealAnimation", getString(R.string.settings_deal_animation), true));
            mItems.add(new BooleanPref("prefWinningAnimation", getString(R.string.settings_winning_animation), true));
            mItems.add(new BooleanPref("prefWinningSounds", getString(R.string.settings_winning_sounds), true));
            mItems.add(new BooleanPref("prefIllegalMoveAnim", getString(R.string.settings_illegal_move_animation), true));
            mItems.add(new BooleanPref("prefIllegalMoveSound", getString(R.string.settings_illegal_move_sound), true));
            mItems.add(new Subheader(getString(R.string.settings_advanced_options)));
            mItems.add(new DialogPref("prefAllWinningDeals", getString(R.string.settings_all_winning_deals)));
            // The title passed here is replaced in the IntegerPref constructor by a label built
            // from the stored delay.
            mItems.add(new IntegerPref("prefHintDelay", "Hint Delay:", 17, 100));
            mItems.add(new BooleanPref("prefAutoplayHint", getString(R.string.settings_autoplay_hint), true));
            mItems.add(new BooleanPref("prefDealPreview", "Deal Preview Popup", true));
            mItems.add(new BooleanPref("prefAutoplayToWin", getString(R.string.settings_autoplay_to_win), false));
            mItems.add(new BooleanPref("prefStreakProtector", getString(R.string.settings_streak_protector), true));
            mItems.add(new Subheader(getString(R.string.settings_screen_options)));
            // Changing this switch also triggers updateNavigation in mOnCheckedChangeListener.
            mItems.add(new BooleanPref("prefStatusBar", getString(R.string.settings_status_bar), false));
            mItems.add(new BooleanPref("prefReverseLayout", getString(R.string.settings_left_handed_layout), false));
            mItems.add(new BooleanPref("prefPinchToZoom", getString(R.string.settings_enable_pinch_to_zoom), false));
            mItems.add(new BooleanPref("prefLongPressHidesToolbar", getString(R.string.settings_long_press_hides), false));
            mItems.add(new BooleanPref("prefLockOrientation", getString(R.string.settings_lock_orientation), false));
            mItems.add(new BooleanPref("prefShowScore", getString(R.string.settings_show_score), true));
            mItems.add(new BooleanPref("prefShowTime", getString(R.string.settings_show_time), true));
            mItems.add(new BooleanPref("prefShowMoves", getString(R.string.settings_show_moves), true));
            mItems.add(new BooleanPref("prefShowIconLabels", getString(R.string.settings_show_icon_labels), true));
            mItems.add(new BooleanPref("prefSwapUndoAndInfo", getString(R.string.settings_swap_undo_and_info), false));

			mItems.add(new Footer());
			mItems.add(new Header("Other Options"));
            mItems.add(new TextPref("shareThisApp", getString(R.string.settings_share_this_app)));
            mItems.add(new TextPref("privacyPolicy", getString(R.string.settings_privacy_policy)));

            // The remove-ads row is left out for paid builds and for the store variant flagged by
            // QuabetraApp.
            if (!QuabetraApp.isAmazon() && !QuabetraApp.isPaid()) {
                mItems.add(new TextPref("removeAds", getString(R.string.settings_remove_ads)));
            }

            mItems.add(new TextPref("tapToRate", getString(R.string.settings_tap_to_rate)));
            mItems.add(new TextPref("contactUs", "Contact Us"));

            mItems.add(new Footer());
            mItems.add(new Version());

			// Tells the ListView the list has been replaced; without it the old rows stay on
			// screen.
			notifyDataSetChanged();
		}

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Row objects that implement AdapterItem build their own views; anything else is drawn
            // by AbsBaseAdapter.
            Object obj = getItem(position);

            if (obj instanceof AdapterItem) {
                return ((AdapterItem) obj).getView(convertView, parent);
            }

            return super.getView(position, convertView, parent);
        }

        /**
         * Returns the first PlayerNamePref in the list, or null when the list has not been built
         * yet.
         */
        public PlayerNamePref getPlayerNameItem() {
            for (Object obj : mItems) {
                if (obj instanceof PlayerNamePref) {
                    return (PlayerNamePref) obj;
                }
            }

            return null;
        }

        /**
         * Same lookup for the account row; onButtonClicked uses it to flip the sync switch back.
         */
        public PlayerAccount getPlayerAccountItem() {
            for (Object obj : mItems) {
                if (obj instanceof PlayerAccount) {
                    return (PlayerAccount) obj;
                }
            }

            return null;
        }
    }

    /**
     * Player name row; it inflates one view on first use and returns that same view afterwards,
     * ignoring convertView, so its click listener and fonts are set once.
     */
    class PlayerNamePref implements AdapterItem {

        private View mView;

        @Override
        public View getView(View convertView, ViewGroup parent) {

            if (mView == null) {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                mView = inflater.inflate(R.layout.view_pref_player_name, null);

                TextView textview = (TextView) mView.findViewById(R.id.text);
                textview.setTypeface(FontHelper.getHelveticaNeueRegular());

                TextView playername = (TextView) mView.findViewById(R.id.playername);
                playername.setTypeface(FontHelper.getHelveticaNeueRegular());

                // Tapping opens the PlayerName editor only while stats sync is on; with sync off
                // the row shows the inactive text and ignores taps.
                mView.setOnClickListener((v) -> {
                    if (!Preferences.syncPlayerStatsEnabled()) {
                        return;
                    }

                    try {
                        PlayerName dialog = new PlayerName();
                        // The target fragment is how the editor's result reaches onNameChanged.
                        dialog.setTargetFragment(Settings.this, 0);
                        dialog.show(getActivity().getSupportFragmentManager(), "popup");
                    }
                    catch (Exception e) {
                        Debugging.reportError(e);
                    }
                });
            }

             // The name text is refreshed on every getView, so rebinding after a sync change
             // switches it between the user name and the inactive label.
             TextView playername = (TextView) mView.findViewById(R.id.playername);
            if (Preferences.syncPlayerStatsEnabled()) {
                playername.setText( Utils.getUsername());
            }
            else {
                playername.setText(R.string.inactive);
            }

            return mView;
        }

        /**
         * Does nothing if the row has never been drawn; the next getView then reads the name from
         * Utils instead.
         */
        public void setNewName(String newname) {
            if (mView != null) {
                TextView text = (TextView) mView.findViewById(R.id.playername);
                text.setText( newname );
            }
        }
    }

    /**
     * Email row, cached the same way as the name row; its tap picks which safeguard dialog to
     * show.
     */
    class PlayerEmailPref implements AdapterItem {

        private View mView;

        @Override
        public View getView(View convertView, ViewGroup parent) {

            if (mView == null) {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                mView = inflater.inflate(R.layout.view_pref_text, null);

                TextView textview = (TextView) mView.findViewById(R.id.text);
                textview.setText(R.string.settings_player_email);
                textview.setTypeface(FontHelper.getHelveticaNeueRegular());

                mView.setOnClickListener((v) -> {
                    if (!Preferences.syncPlayerStatsEnabled()) {
                        return;
                    }

                    try {
                        // A pending address wins, then an already connected address; with neither
                        // set the first step is shown. As with the name row, taps are ignored
                        // while sync is off.
                        if (!TextUtils.isEmpty(Preferences.getPendingEmailAddress())) {
                            new SafeguardStep2().show(getActivity().getSupportFragmentManager(), "popup");
                        }
                        else if ( !TextUtils.isEmpty(Preferences.getMatchPlayEmailAddress()) ) {
                            new SafeguardConnected().show(getActivity().getSupportFragmentManager(), "popup");
                        }
                        else {
                            new SafeguardStep1().show(getActivity().getSupportFragmentManager(), "popup");
                        }
                    }
                    catch (Exception e) {
                        Debugging.reportError(e);
                    }
                });
            }

            // Sound effects are reapplied on each bind so the cached view follows mSoundEnabled.
            mView.setSoundEffectsEnabled(mSoundEnabled);

            return mView;
        }
    }

    /**
     * Account row holding the stats sync switch. Each user toggle asks for confirmation through a
     * Message dialog; a no answer comes back through onButtonClicked, which calls enableSwitch to
     * put the switch back.
     */
    class PlayerAccount implements AdapterItem {

        private View mView;
        /**
         * True only while enableSwitch changes the switch, so that programmatic change does not
         * open another confirmation.
         */
        boolean mIgnoreSyncStatsChanged;

        /**
         * Sets the switch without prompting. The pref is still written, because the change
         * listener calls Preferences.notifyChange before it checks mIgnoreSyncStatsChanged, so
         * reverting the switch also restores the stored setting. Exceptions, such as the row not
         * having been drawn yet, are only printed.
         */
        public void enableSwitch( Boolean enabled ) {
            try {
                Debugging.d(TAG, "enableSwitch(), checked=" + enabled);
                SwitchCompat enable;
                mIgnoreSyncStatsChanged = true;
                enable = (SwitchCompat) mView.findViewById(R.id.enabled);
                enable.setChecked(enabled);
                mIgnoreSyncStatsChanged = false;
            }
            catch( Exception e ) {
                e.printStackTrace();
            }
        }

        @Override
        public View getView(View convertView, ViewGroup parent) {

            if (mView == null) {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                mView = inflater.inflate(R.layout.view_pref_player_account, null);

                View info = mView.findViewById(R.id.info);
                info.setOnClickListener((v) -> {
                    try {
                        QuabetraApp.logEvent("settingsPlayerAccountInfo", null);

                        PlayerAccountInfo dialog = new PlayerAccountInfo();
                        dialog.show(getActivity().getSupportFragmentManager(), "popup");
                    } catch (Exception e) {
                        Debugging.reportError(e);
                    }
                });

                TextView textview = (TextView) mView.findViewById(R.id.text);
                textview.setTypeface(FontHelper.getHelveticaNeueRegular());

                SwitchCompat enable;
                enable = (SwitchCompat) mView.findViewById(R.id.enabled);
                // The initial state is read only when the view is first inflated; later changes
                // come from the user or enableSwitch.
                enable.setChecked(Preferences.syncPlayerStatsEnabled());
                enable.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    // Written before the ignore check, so the stored sync setting always follows
                    // the switch, including when enableSwitch reverts it.
                    Preferences.notifyChange("prefSyncStatsEnabled", isChecked);

                    if (mIgnoreSyncStatsChanged) {
                        return;
                    }


                    // Both branches build the same yes/no Message and differ only in request code,
                    // text and tablet size; the size is 280 DIP on phones and 360 or 380 DIP on
                    // tablets, passed under the "height" argument.
                    if (!isChecked) {
                        int width = Utils.getDIP(280.0);
                        if (Utils.isTabletLayout()) {
                            width = Utils.getDIP(360.0);
                        }

                        Message message = Message.newInstance( REQUEST_STATS_DISABLE_SYNC );

                        Bundle args = message.getArguments();
                        // If the Message has no arguments bundle, nothing is shown and the switch
                        // stays in its new position with the pref already written.
                        if ( args != null ) {
                            args.putString( "message", getString( R.string.disable_stats_message) );
                            args.putString( "title", getString( R.string.disable_stats_title) );
                            args.putString( "button1-text", getString( R.string.yes) );
                            args.putString( "button2-text", getString( R.string.no) );
                            args.putInt( "height", width );

                            // Targeting this fragment routes the chosen button to onButtonClicked
                            // along with the request code given to newInstance.
                            message.setTargetFragment(Settings.this, 0);
                            message.show(getActivity().getSupportFragmentManager(), "message");
                        }
                    }
                    else {

                        int width = Utils.getDIP(280.0);
                        if (Utils.isTabletLayout()) {
                            width = Utils.getDIP(380.0);
                        }

                        Message message = Message.newInstance( REQUEST_STATS_ENABLE_SYNC );

                        Bundle args = message.getArguments();
                        if ( args != null ) {
                            args.putString( "message", getString( R.string.enable_stats_message) );
                            args.putString( "title", getString( R.string.enable_stats_title) );
                            args.putString( "button1-text", getString( R.string.yes) );
                            args.putString( "button2-text", getString( R.string.no) );
                            args.putInt( "height", width );

                            message.setTargetFragment(Settings.this, 0);
                            message.show(getActivity().getSupportFragmentManager(), "message");
                        }
                    }
                });

            }

            return mView;
        }
    }

    /**
     * Shows the version name followed by the version code in parentheses, built once when the view
     * is first inflated and reused after that.
     */
    static class Version implements AdapterItem {
        private View mView;

        @Override
        public View getView(View convertView, ViewGroup parent) {

            if (mView == null) {

                String text = "Version " + Utils.getVersionName() + " (" + Utils.getVersionCode() +")";

                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                mView = inflater.inflate(R.layout.view_pref_version, null);

                TextView textview = (TextView) mView.findViewById(R.id.text);
                textview.setText(text);
            }

            return mView;
        }
    }

    /**
     * Section title row; the title is fixed at construction and written once into the cached view.
     */
    static class Header implements AdapterItem {
        private String mTitle;
        private View mView;

        Header(String title) {
            mTitle = title;
        }

        @Override
        public View getView(View convertView, ViewGroup parent) {
            if (mView == null) {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                mView = inflater.inflate(R.layout.view_pref_header, null);

                TextView textview = (TextView) mView.findViewById(R.id.text);
                textview.setTypeface(FontHelper.getHelveticaNeueBold());
                textview.setText(mTitle);
            }

            return mView;
        }
    }

    /**
     * Section closing row with no content of its own; update() places one after each section.
     */
    static class Footer implements AdapterItem {
        private View mView;

        @Override
        public View getView(View convertView, ViewGroup parent) {
            if (mView == null) {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                mView = inflater.inflate(R.layout.view_pref_footer, null);
            }

            return mView;
        }
    }

    /**
     * Smaller title inside a section, cached like Header but set in the medium font.
     */
    static class Subheader implements AdapterItem {
        private String mTitle;
        private View mView;

        Subheader(String title) {
            mTitle = title;
        }

        @Override
        public View getView(View convertView, ViewGroup parent) {
            if (mView == null) {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                mView = inflater.inflate(R.layout.view_pref_subheader, null);

                TextView textview = (TextView) mView.findViewById(R.id.text);
                textview.setTypeface(FontHelper.getHelveticaNeueMedium());
                textview.setText(mTitle);
            }

            return mView;
        }
    }

    /**
     * Switch row for one boolean preference, read with Utils.getSimplePref and the given default.
     * Unlike the cached rows, it reuses convertView when that view was inflated as a boolean row,
     * so each bind must rewrite the tag, checked state and title.
     */
    class BooleanPref implements AdapterItem {
        private String mPrefName;
        private String mTitle;
        private boolean mDefault;

        BooleanPref(String name, String title, boolean def) {
            mPrefName = name;
            mTitle = title;
            mDefault = def;
        }

        @Override
        public View getView(View convertView, ViewGroup parent) {
            View view = convertView;

            // The id set after inflation marks the view as a boolean row; any other recycled view
            // is replaced.
            if (view == null || view.getId() != R.id.view_pref_boolean) {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                view = inflater.inflate(R.layout.view_pref_boolean, null);
                view.setId(R.id.view_pref_boolean);

                TextView textview = (TextView) view.findViewById(R.id.text);
                textview.setTypeface(FontHelper.getHelveticaNeueRegular());

                SwitchCompat enabled = (SwitchCompat) view.findViewById(R.id.enabled);
                // The shared listener is attached once; it finds the bound item through the tag,
                // not through a captured reference.
                enabled.setOnCheckedChangeListener(mOnCheckedChangeListener);
            }

            SwitchCompat enabled = (SwitchCompat) view.findViewById(R.id.enabled);
            // The tag must be set before setChecked, because setChecked can fire the listener,
            // which writes to whichever BooleanPref is in the tag.
            enabled.setTag(this);
            enabled.setChecked(Utils.getSimplePref(mPrefName, mDefault));
            enabled.setSoundEffectsEnabled(mSoundEnabled);

            TextView text = (TextView) view.findViewById(R.id.text);
            text.setText(mTitle);

            return view;
        }

        /**
         * Writes only when value differs from the stored value or default, so rebinding a switch
         * to its own value writes nothing. For prefMuteSound it also refreshes mSoundEnabled, the
         * Done button and the visible rows.
         */
        void notifyChange(boolean value) {

            if (Utils.getSimplePref(mPrefName, mDefault) != value) {
                Preferences.notifyChange(mPrefName, value);

                if (mPrefName.equals("prefMuteSound")) {
                    mSoundEnabled = Preferences.isSoundEnabled();
                    mRootView.findViewById(R.id.done).setSoundEffectsEnabled(mSoundEnabled);
                    mAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Seekbar row for an integer preference ranging from 0 to mMaxValue. The hint delay and corner
     * radius prefs show their current value in the title, which the seekbar listener rewrites as
     * the value changes.
     */
    class IntegerPref implements AdapterItem {
        private String mPrefName;
        private String mTitle;
        private int mDefault;
        private int mMaxValue;

        IntegerPref(String name, String title, int def, int maxvalue) {
            mPrefName = name;
            mTitle = title;
            mDefault = def;
            mMaxValue = maxvalue;

            // Computes the title once at construction from the stored value, filling the {delay}
            // placeholder; for these two prefs the title passed in is not shown.
            if (mPrefName.equals("prefHintDelay")) {
                String delay = Integer.toString(Preferences.getHintDelay());
                mTitle = getString(R.string.settings_hint_delay_label).replace("{delay}", delay);
            } else if (mPrefName.equals("prefCardCornerRadius")) {
                mTitle = "Card Corner Radius: " + Preferences.getCardCornerRadius();
            }
        }

        @Override
        public View getView(View convertView, ViewGroup parent) {
            View view = convertView;

            // A recycled row is reused only if it was built as this item's integer row. The
            // seekbar listener and max are set only on inflation.
            if (view == null || view.getId() != R.id.view_pref_integer || view.getTag() != this) {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                view = inflater.inflate(R.layout.view_pref_integer, null);
                view.setId(R.id.view_pref_integer);
                // The row tag records its owner, because the listener below captures this item's
                // mPrefName and mTitle; a row inflated for another IntegerPref would write to the
                // wrong pref.
                view.setTag(this);

                TextView text = (TextView) view.findViewById(R.id.text);
                text.setTypeface(FontHelper.getHelveticaNeueRegular());

                SeekBar seekbar = (SeekBar) view.findViewById(R.id.seekbar);
                // The maximum is set only at inflation, which holds because a row is reused only
                // by the same item.
                seekbar.setMax(mMaxValue);

                seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
                        // Fires for user drags and for setProgress during binding; notifyChange
                        // skips the write when progress equals the stored value, so binding does
                        // not rewrite it.
                        notifyChange(progress);

                        if (mPrefName.equals("prefHintDelay")) {
                            // Progress 0 means hints are off; any other value shows the delay read
                            // back from Preferences.getHintDelay after the write, not the raw
                            // progress.
                            if (progress == 0) {
                                mTitle = getString(R.string.settings_hints_are_off);
                            } else {
                                String delay = Integer.toString(Preferences.getHintDelay());
                                mTitle = getString(R.string.settings_hint_delay_label).replace("{delay}", delay);
                            }

                            // On the first bind setProgress runs before setTag, so the tag is
                            // still null here and the title set earlier in getView stands.
                            View view = (View) seekbar.getTag();

                            if (view != null) {
                                TextView text = (TextView) view.findViewById(R.id.text);
                                text.setText(mTitle);
                            }
                        } else  if (mPrefName.equals("prefCardCornerRadius")) {
                            mTitle = "Card Corner Radius: " + Preferences.getCardCornerRadius();

                            View view = (View) seekbar.getTag();

                            if (view != null) {
                                TextView text = (TextView) view.findViewById(R.id.text);
                                text.setText(mTitle);
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                        // Plays a sample sound when the user lets go of the sound level seekbar,
                        // after the level has been written.
                        if (mPrefName.equals("prefSoundLevel")) {
                            Utils.playSound(R.raw.win);
                        }
                    }
                });
            }

            TextView title = (TextView) view.findViewById(R.id.text);
            title.setText(mTitle);

            SeekBar seekbar = (SeekBar) view.findViewById(R.id.seekbar);
            // Setting progress here runs onProgressChanged above; the seekbar tag is assigned only
            // after it.
            seekbar.setProgress( Utils.getSimplePref(mPrefName, mDefault));
            seekbar.setTag(view);

            return view;
        }

        /**
         * Same write guard as BooleanPref.notifyChange, for integer values.
         */
        void notifyChange(int value) {

            if (Utils.getSimplePref(mPrefName, mDefault) != value) {
                Preferences.notifyChange(mPrefName, value);
            }
        }
    }

    /**
     * Row that opens another screen through mOnClickTextPref, keyed by its pref name. It reuses
     * any recycled dialog row, so the tag and title are rewritten on every bind.
     */
    class DialogPref implements AdapterItem {
        private String mPrefName;
        private String mTitle;

        DialogPref(String name, String title) {
            mPrefName = name;
            mTitle = title;
        }

        @Override
        public View getView(View convertView, ViewGroup parent) {
            View view = convertView;

            // A recycled row is reused only if it was built as a dialog row. The click listener
            // is set only on inflation, the tag on each bind.
            if (view == null || view.getId() != R.id.view_pref_dialog) {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                view = inflater.inflate(R.layout.view_pref_dialog, null);
                view.setId(R.id.view_pref_dialog);

                TextView title = (TextView) view.findViewById(R.id.text);
                title.setTypeface(FontHelper.getHelveticaNeueRegular());

                view.setOnClickListener(mOnClickTextPref);
            }
            // Rewritten each bind because a recycled row may have been bound to another
            // DialogPref; the shared click handler dispatches on this tag.
            view.setTag(mPrefName);

            String title = mTitle;

            // The winning-deal title comes from the stored percentage: 100 shows the all-deals
            // text, 0 the all-random text, and for example 40 shows "40% " followed by the
            // winning-deal title string.
            if (mPrefName.equals("prefAllWinningDeals")) {
                int value = Preferences.getWinningDealPercentage();

                if (value == 100) {
                    title = getString(R.string.winningdeal_pref_alldeals);
                } else if (value == 0) {
                    title = getString(R.string.winningdeal_pref_allrandom);
                } else {
                    title = value + "% " + getString(R.string.winningdeal_pref_title);
                }
            }

            TextView text = (TextView) view.findViewById(R.id.text);
            text.setText(title);

            view.setSoundEffectsEnabled(mSoundEnabled);

            return view;
        }
    }

    /**
     * Action row such as share, rate or contact; cached like the name row, so its tag is set once
     * at inflation.
     */
    class TextPref implements AdapterItem {
        private String mPrefName;
        private String mTitle;

        private View mView;

        TextPref(String name, String title) {
            mPrefName = name;
            mTitle = title;
        }

        @Override
        public View getView(View convertView, ViewGroup parent) {
            if (mView == null) {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                mView = inflater.inflate(R.layout.view_pref_text, null);

                TextView textview = (TextView) mView.findViewById(R.id.text);
                textview.setTypeface(FontHelper.getHelveticaNeueRegular());

                mView.setOnClickListener(mOnClickTextPref);
                mView.setTag(mPrefName);
            }

            TextView title = (TextView) mView.findViewById(R.id.text);
            title.setText(mTitle);

            mView.setSoundEffectsEnabled(mSoundEnabled);

            return mView;
        }
    }

    /**
     * Receives the answer to either sync confirmation; button 1 is the yes button set in
     * PlayerAccount. A yes only records a flag for onDismiss to act on; a no flips the switch back
     * through enableSwitch without another prompt.
     */
    @Override
    public void onButtonClicked(int requestCode, int resultButton) {

        if (requestCode == REQUEST_STATS_DISABLE_SYNC) {
            if (resultButton == 1) {
                // Refreshes rows so the name row shows its sync-dependent text.
                mAdapter.notifyDataSetChanged();
                mUnsyncStats = true;
            }
            else {
                mAdapter.getPlayerAccountItem().enableSwitch(true);
            }
        }
        else if (requestCode == REQUEST_STATS_ENABLE_SYNC) {
            if (resultButton == 1) {
                mAdapter.notifyDataSetChanged();
                mSyncStats = true;
            }
            else {
                mAdapter.getPlayerAccountItem().enableSwitch(false);
            }
        }
    }

    /**
     * Adds the slide animation style to the window built by the base class, which sets how the
     * dialog enters and leaves.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().getAttributes().windowAnimations = R.style.SlideDialogAnimation;

        return dialog;
    }

    /**
     * Sizes the window once the activity exists: 320 DIP wide, or 480 on tablets, and as tall as
     * getScreenHeight() less 24 DIP in portrait, less a further 24 DIP on extra-large tablets in
     * portrait. For example, a portrait extra-large tablet gets the screen height minus two
     * getDIP(24.0) values.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        int iWidth = Utils.getDIP(320.0);
        int iHeight = getScreenHeight();

        if (Utils.isPortrait()) {
            iHeight -= Utils.getDIP(24.0);
        }

        if (Utils.isTabletLayout()) {
            iWidth = Utils.getDIP(480.0);

            if (Utils.isXLargeLayout()) {
                if (Utils.isPortrait()) {
                    iHeight -= Utils.getDIP(24.0);
                }
            }
        }

        // Anchored to the bottom with a transparent window background; outside taps do not close
        // it, while back still can unless isValid fails.
        getDialog().getWindow().setGravity(Gravity.BOTTOM);
        getDialog().getWindow().setLayout(iWidth, iHeight);
        getDialog().getWindow().setBackgroundDrawable( new ColorDrawable(Color.TRANSPARENT));
        getDialog().setCanceledOnTouchOutside(false);
        getDialog().setCancelable(true);
    }
	
	/**
	 * Runs the exit work in order: clear the popup slot, unregister mReceiver and broadcast
	 * popup-closed while an activity is attached, then fire the listener callbacks the flags
	 * select, and last start stats removal if needed.
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {
        Utils.setPopupDialog(null);

        if (getActivity() != null) {
            getActivity().unregisterReceiver(mReceiver);

            // When the background color row closed the dialog, the popup-closed broadcast is
            // skipped and onBackgroundColor below is called instead.
            if (!mUpdateBackgroundColor) {
                getActivity().sendBroadcast(new Intent(Constants.ACTION_POPUP_CLOSED));
            }
        }

        if (mUpdateBackgroundColor && dialogCallback != null) {
			dialogCallback.onBackgroundColor();
		}

        // A confirmed enable hands syncing to the listener; nothing is synced in this class.
        if (mSyncStats && dialogCallback != null) {
            dialogCallback.onSyncStats();
        }

        // Stats are removed on a new thread, with a null listener, only if sync was on when the
        // dialog opened and the user confirmed turning it off.
        if ( mUnsyncStats && mSyncEnabled ) {
            new Thread(new RemoveAllSolitaireStats(null)).start();
        }

		super.onDismiss(dialog);
	}
}
