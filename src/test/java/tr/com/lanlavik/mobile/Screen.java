/*
 * Reads an activity's view tree the way a user sees it and drives Robolectric's paused main
 * looper. lines and text flatten shown views depth-first into text lines, and find matches a label
 * against a view's content description or text. click and await keep idling the main looper until
 * a condition holds, so work that the app's background threads post to it actually runs.
 */
package tr.com.lanlavik.mobile;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Reads and drives what a screen shows, as a user would: shown texts and content descriptions. */
final class Screen {
    private Screen() {}

    static List<String> lines(View view) {
        List<String> lines = new ArrayList<>();
        collect(view, lines);
        return lines;
    }

    private static void collect(View view, List<String> lines) {
        // An invisible view is skipped together with its whole subtree, because its children are
        // never visited.
        if (view.getVisibility() != View.VISIBLE) return;
        // Descriptions are bracketed to keep them apart from visible text; AppTest.count matches
        // on "[" + prefix for this reason.
        if (view.getContentDescription() != null && view.getContentDescription().length() > 0)
            lines.add("[" + view.getContentDescription() + "]");
        // A TextView that also has a description yields two lines, with the description first.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) lines.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) collect(((ViewGroup) view).getChildAt(index), lines);
    }

    static String text(Activity activity) {
        return String.join("\n", lines(activity.getWindow().getDecorView()));
    }

    /** The first shown view whose text or content description is label. */
    static View find(View view, String label) {
        return find(view, label, false);
    }

    private static View find(View view, String label, boolean clickable) {
        // isShown also checks the ancestors, so a match inside a hidden parent is rejected.
        if (!view.isShown()) return null;
        // A null content description is compared as an empty one, so only text can match such a
        // view.
        if ((!clickable || view.isClickable()) && (label.contentEquals(view.getContentDescription() == null ? "" : view.getContentDescription())
                || view instanceof TextView && label.contentEquals(((TextView) view).getText()))) return view;
        if (view instanceof ViewGroup)
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
                View found = find(((ViewGroup) view).getChildAt(index), label, clickable);
                if (found != null) return found;
            }
        return null;
    }

    static View find(Activity activity, String label) {
        return find(activity.getWindow().getDecorView(), label);
    }

    /** Clicks the first shown clickable view with that label, once one shows. */
    static void click(Activity activity, String label) {
        View root = activity.getWindow().getDecorView();
        // The view is looked up a second time after the wait instead of being kept from the
        // condition.
        await(() -> find(root, label, true) != null);
        find(root, label, true).performClick();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, as the app's threads post to it, until condition holds. */
    static void await(BooleanSupplier condition) {
        // Allows 20 seconds in wall-clock time and sleeps 20 ms between rounds, giving background
        // threads time to post.
        long deadline = System.currentTimeMillis() + 20_000;
        // The looper is idled before the first check as well, so a condition that is already met
        // after pending work costs no sleep.
        for (idle(); !condition.getAsBoolean(); idle()) {
            if (System.currentTimeMillis() > deadline) fail("Timed out");
            try { Thread.sleep(20); } catch (InterruptedException error) { throw new AssertionError(error); }
        }
    }
}
