/*
 * Drives the app from the command line under Robolectric and prints what a person would see, using
 * one ScreenTestSupport for the whole run. With no screen property it lists the launcher's rows
 * and returns. Otherwise it opens that screen, optionally taps a track and lets it play, then
 * prints the title, the now-playing line, the visible controls, the track rows and the options
 * menu. close runs in every case.
 */
package com.mivorio.dev722938.app833853;

import android.view.Menu;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start of the app here: runs it under Robolectric from the launcher activity the manifest names, with the remote
 * tracks served on 127.0.0.1 (ScreenTestSupport), and prints what it shows. `mvn -B -q test -Dtest=RunApp` prints the
 * launcher's rows; `-Dscreen=Audio469942` taps that screen's row and prints the screen: title, controls, tracks, menu;
 * `-Dplay=N` also taps track N and lets it play for 2 s.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

    @Test
    public void run() throws Exception {
        ScreenTestSupport app = new ScreenTestSupport();
        try {
            String screen = System.getProperty("screen");
            // An absent or empty -Dscreen means only the launcher is started and listed; nothing
            // is tapped.
            if (screen == null || screen.isEmpty()) {
                ListView list = app.startLauncher();
                System.out.println("Launcher (" + app.launcher.getClass().getSimpleName() + "): " + app.launcher.getTitle());
                for (int i = 0; i < list.getAdapter().getCount(); i++)
                    System.out.println("  " + (i + 1) + ". " + list.getAdapter().getItem(i));
                return;
            }
            // The screen name is prefixed with the package to form a class name, for example
            // Audio469942 becomes PREFIX + "Audio469942". asSubclass rejects a class that is not a
            // MivorioActivity.
            app.openScreen(Class.forName(ScreenTestSupport.PREFIX + screen).asSubclass(MivorioActivity.class));
            String play = System.getProperty("play");
            if (play != null && !play.isEmpty()) {
                // -Dplay is 1-based as printed while rows are 0-based: -Dplay=1 taps row 0. Then
                // 2000 ms of clock is run so that the position moves.
                app.tapRow(Integer.parseInt(play) - 1);
                app.play(2000);
            }
            System.out.println(screen + ": " + app.screen.getTitle());
            System.out.println("  now playing: " + app.text(R.id.track_title) + "  " + app.text(R.id.time_current) + " / " + app.text(R.id.time_total));
            StringBuilder controls = new StringBuilder("  controls:");
            int[] ids = {R.id.indicator_shuffle, R.id.prev, R.id.play, R.id.pause, R.id.next, R.id.indicator_repeat};
            // Only controls that exist and are shown are printed, each under its resource entry
            // name, so the line shows which buttons the current state exposes.
            for (int id : ids) {
                View control = app.screen.findViewById(id);
                if (control != null && control.isShown())
                    controls.append(' ').append(app.screen.getResources().getResourceEntryName(id));
            }
            System.out.println(controls);
            System.out.println("  tracks:");
            int n = 0;
            for (String row : app.rows())
                System.out.println("    " + ++n + ". " + row);
            Menu menu = app.optionsMenu();
            StringBuilder items = new StringBuilder("  menu:");
            for (int i = 0; i < menu.size(); i++)
                items.append(i == 0 ? " " : ", ").append(menu.getItem(i).getTitle());
            System.out.println(items);
        } finally {
            // Runs even after a failure, so the local server stops and the shared statics are
            // reset.
            app.close();
        }
    }
}
