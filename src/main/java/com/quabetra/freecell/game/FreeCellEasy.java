/*
 * Keeps every FreeCell rule but reports 999 empty stacks, so the free-cell limit on moving runs of
 * cards effectively never applies. It also turns off the unstack animation and drops that option
 * from the settings list. Its game type, 36, is appended to the preference keys, so its settings
 * are stored apart from standard FreeCell's.
 */
package com.quabetra.freecell.game;

import com.quabetra.freecell.data.SettingItem;

import java.util.ArrayList;

/**
 * @note Logic for the easy version of Freecell, with unlimited
 * free cells and no unstack animation.
 */
public class FreeCellEasy extends FreeCell {

    @Override
    public ArrayList<SettingItem> getSettings() {
        ArrayList<SettingItem> settings = new ArrayList<>();
        settings.add(new SettingItem("Mute Sound", "prefMuteSound", "boolean", "false"));
        settings.add(new SettingItem("Tap to Play", "prefTapToPlay" + getGameType(), "boolean", "true"));
        settings.add(new SettingItem("Tap to Reserve", "prefTapToReserve" + getGameType(), "boolean", "true"));
        settings.add(new SettingItem("Disable Undo Button", "prefDisableUndo" + getGameType(), "boolean", "false"));
        return settings;
    }

    @Override
    protected String TAG() {
        return "FreeCellEasy";
    }

    @Override
    protected int countEmptyStacks() {
        // FreeCell subtracts one when the target is empty and compares this to the run length, so
        // 998 still allows any run a 52-card deal can hold.
        return 999;
    }

    @Override
    protected boolean showUnstackAnimation() {
        return false;
    }


    @Override
    public int getGameType() {
        return 36;
    }
}
