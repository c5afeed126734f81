/*
 * Renders each workspace page of a started Launcher as a PNG and prints its texts, so the home
 * screen can be inspected without a device. Native graphics mode and fixed screen qualifiers make
 * the screenshots draw real pixels at a set size.
 */
package com.android.launcher3;

import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;

import extend.assist.AuditManager;

import io.dcloud.streamapps.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.server.StandInServer;

import static io.dcloud.qapp.QuickAppBaseActivityTest.waitFor;
import static io.dcloud.qapp.StartQuickApp.printTexts;
import static io.dcloud.qapp.StartQuickApp.screenshot;
import static io.dcloud.qapp.StartQuickApp.settle;

/**
 * The app's start: DCloudApplication, then the home screen (Launcher) with the stand-in server up. The run plays the
 * user once: it opens the first favourite app (in the first folder), so the history lists it. Writes a screenshot of
 * each workspace page to target/launcher-N.png and prints its visible texts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        // The server is started before the Launcher is built so its first loads can reach it.
        StandInServer.start();
        Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        settle();
        ExpandableListView favorites = (ExpandableListView) launcher.findViewById(R.id.expandableListView);
        // The taps wait for the audit state, as in LauncherTest.
        waitFor(() -> AuditManager.getInstance(launcher).isAudit());
        // The first click expands the first folder, so its first app sits at flat position 1 for
        // the second click.
        favorites.performItemClick(favorites.getChildAt(0), 0, 0);
        favorites.performItemClick(favorites.getChildAt(1), 1, 0);
        ListView history = (ListView) launcher.findViewById(R.id.listView);
        waitFor(() -> history.getCount() > 0);
        Workspace workspace = (Workspace) launcher.findViewById(R.id.workspace);
        View root = launcher.getWindow().getDecorView();
        for (int page = 0; page < workspace.getAdapter().getCount(); page++) {
            // The page is set without animation, so the screenshot taken after settle() shows it
            // in place.
            workspace.setCurrentItem(page, false);
            settle();
            screenshot(root, "target/launcher-" + page + ".png");
            for (int i = 0; i < workspace.getChildCount(); i++) {
                // the pager keeps its pages near the current one, laid out a page width apart
                if (workspace.getChildAt(i).getLeft() == workspace.getScrollX()) {
                    printTexts(workspace.getChildAt(i));
                }
            }
        }
        // Waits for the Launcher's start work before the run ends.
        AppsPageTest.finishStartWork();
    }
}
