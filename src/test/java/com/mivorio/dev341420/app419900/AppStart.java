/*
 * Runs the app headless under Robolectric as one test. It takes the screens to open from system
 * properties, or else the first launcher activity. It starts the local feed and stream servers,
 * gives every media source a one-minute duration, and launches each screen through an AppHost. It
 * then optionally replays menu steps and a row tap, follows the activity these start, prints the
 * visible text and saves a PNG of the window. Every later step acts on the last screen launched,
 * and start.millis sets how long each step settles.
 */
package com.mivorio.dev341420.app419900;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * The start command (see README): launches a launcher screen, or the one named by
 * -Dstart.activity (a comma list opens each in turn), lets its looper and the services it starts run, prints the screen's visible
 * text and writes target/&lt;screen&gt;.png. Left out of the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        String names = System.getProperty("start.activity", "");
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // An empty value or one beginning with "$" counts as unset; the other properties below
        // follow the same rule.
        if (names.isEmpty() || names.startsWith("$")) {
            List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager()
                    .queryIntentActivities(launcher, 0);
            // The first launcher activity the package manager lists is used; an empty list throws
            // here.
            names = launchers.get(0).activityInfo.name;
        }
        // The hosts the app's arrays name: the feed host and the live stream (stand-ins, stubs/server).
        FeedServer.start();
        StreamServer.start();
        // The host's player: every source it is given plays for a minute.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        AppHost host = new AppHost();
        Activity activity = null;
        String name = null;
        // Each named screen is started in turn, as a user would open one after the other.
        for (String each : names.split(",")) {
            // A name without a dot is taken as a class in this package: "Audio112282" becomes
            // com.mivorio.dev341420.app419900.Audio112282.
            name = each.contains(".") ? each : getClass().getPackage().getName() + "." + each;
            Intent intent = new Intent(launcher);
            // When given, TRACK_INDEX is put on every launched screen's intent; a value that is
            // not a number throws NumberFormatException.
            String extra = System.getProperty("start.extra.TRACK_INDEX", "");
            if (!extra.isEmpty() && !extra.startsWith("$"))
                intent.putExtra("TRACK_INDEX", Integer.parseInt(extra));
            activity = host.launch(Class.forName(name).asSubclass(Activity.class), intent).get();
            host.run(Long.getLong("start.millis", 3000));
        }
        // -Dstart.menu=a,b,...: then, in turn, the options item of that id name (refresh), N:G (row N's
        // context entry of group G) or NAME=VALUE (a system property, e.g. feedserver.root: the host changes).
        String steps = System.getProperty("start.menu", "");
        for (String step : steps.split(",")) {
            if (step.isEmpty() || step.startsWith("$"))
                continue;
            // The split happens at the first ':' or '=' only: "feedserver.root=a:b" gives the key
            // and "a:b", "3:2" gives row 3 and group 2, and "refresh" stays one part.
            String[] part = step.split("[:=]", 2);
            if (step.contains("=")) {
                System.setProperty(part[0], part[1]);
            } else if (part.length == 1) {
                // The step is looked up as an id resource of the app; an unknown name gives id 0,
                // which is passed on as it is.
                activity.onOptionsItemSelected(new RoboMenuItem(activity.getResources().getIdentifier(step, "id", activity.getPackageName())));
            } else {
                // The row's view fills a fresh menu builder with its context menu, and every entry
                // whose group id matches is selected, in menu order.
                ContextMenuBuilder menu = new ContextMenuBuilder(activity);
                ((RecyclerView) activity.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(Integer.parseInt(part[0]))
                        .itemView.createContextMenu(menu);
                for (int i = 0; i < menu.size(); i++)
                    if (menu.getItem(i).getGroupId() == Integer.parseInt(part[1]))
                        activity.onContextItemSelected(menu.getItem(i));
            }
            host.run(Long.getLong("start.millis", 3000));
        }
        // -Dstart.tap=N taps row N of the screen's list; a tap or a step follows to the screen it opens.
        String tap = System.getProperty("start.tap", "");
        boolean tapped = !tap.isEmpty() && !tap.startsWith("$");
        if (tapped) {
            RecyclerView list = activity.findViewById(R.id.recycler);
            list.findViewHolderForAdapterPosition(Integer.parseInt(tap)).itemView.performClick();
            host.run(100);
        }
        // The next started activity is followed only after a tap or menu steps. It is launched
        // with its own intent, and printing and the image then use that screen.
        Intent next = tapped || !steps.isEmpty() && !steps.startsWith("$") ? shadowOf(activity).getNextStartedActivity() : null;
        if (next != null && next.getComponent() != null) {
            name = next.getComponent().getClassName();
            activity = host.launch(Class.forName(name).asSubclass(Activity.class), next).get();
            host.run(Long.getLong("start.millis", 3000));
        }
        if (ShadowToast.getTextOfLatestToast() != null)
            System.out.println("== toast: " + ShadowToast.getTextOfLatestToast());

        System.out.println("== " + name + ": " + activity.getTitle());
        print(activity.getWindow().getDecorView());

        View root = activity.getWindow().getDecorView();
        // A size of at least 1 keeps createBitmap from failing on a window that has not been laid
        // out.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The file takes the simple class name, e.g. target/Audio112282.png, so the target
        // directory must exist.
        File png = new File("target", name.substring(name.lastIndexOf('.') + 1) + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screen written to " + png.getAbsolutePath());
    }

    private static void print(View view) {
        // Only views that are shown, with all their ancestors visible, are printed, depth first in
        // child order, one line per non-empty TextView.
        if (!view.isShown())
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }
}
