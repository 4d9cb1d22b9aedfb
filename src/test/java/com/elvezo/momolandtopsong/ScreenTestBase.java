package com.elvezo.momolandtopsong;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;


/**
 * Opens the track-list screen as the app is started, and works it as a user does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTestBase {
    Host host;
    ActivityController<Audio358315> controller;
    Audio358315 activity;

    /** Opens the screen and lets it load its playlist. */
    Audio358315 open() {
        if (host == null) {
            host = new Host();
        }
        controller = Robolectric.buildActivity(Audio358315.class).setup();
        activity = controller.get();
        host.run();
        return activity;
    }

    Playlist playlist() {
        return ((PlaylistAdapter) recycler().getAdapter()).playlist;
    }

    RecyclerView recycler() {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    View row(int position) {
        RecyclerView recycler = recycler();
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    void click(int id) {
        activity.findViewById(id).performClick();
        host.run();
    }

    /** The toolbar's options menu item. */
    MenuItem option(int id) {
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        MenuItem item = toolbar.getMenu().findItem(id);
        activity.onPrepareOptionsMenu(toolbar.getMenu());
        return item;
    }

    void choose(int optionId) {
        activity.onOptionsItemSelected(option(optionId));
        host.run();
    }

    /** The row's context menu, as a long press opens it. */
    ContextMenuBuilder contextMenu(int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(position).createContextMenu(menu);
        return menu;
    }

    /** The entry of that group in the row's context menu, or null. */
    MenuItem entry(int position, int group) {
        ContextMenuBuilder menu = contextMenu(position);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    void select(int position, int group) {
        activity.onContextItemSelected(entry(position, group));
        host.run();
    }

    /** Turns the screen while the playlist manager still saves the list, as a turn starts a save. */
    void rotateWhileTheManagerSaves() {
        activity.getSharedPreferences("com.elvezo.momolandtopsong.Audio358315.PlaylistManager", Context.MODE_PRIVATE)
                .edit().putString("STATUS", PlaylistStatus.SAVING.name()).commit();
        controller.recreate();
        activity = controller.get();
        host.run();
    }

    static void advance(long millis) {
        ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

}
