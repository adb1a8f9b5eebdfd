/*
 * Checks through Robolectric that Audioplayer_1586151083_fddcc2550c, once its track list's adapter
 * has items, shows exactly two titles in a set order and hides its progress view; listedTitles
 * lays the list out at a fixed size so its rows exist as child views that can be read.
 */
package lukas.graham.aslam.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The start: the launcher activity lists the playlist expanded from the arrays. Also the README's
 * start command, which prints the titles listed.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    static List<String> listedTitles(RecyclerView list) {
        // A RecyclerView creates its child rows only during measure and layout, so without this
        // pass getChildCount would be zero; the 480 by 800 size bounds how many rows are laid out,
        // and only those are read.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each row must hold a TextView with id android.R.id.text1, or the cast or getText
            // call fails.
            titles.add(((TextView) list.getChildAt(i).findViewById(android.R.id.text1)).getText().toString());
        }
        return titles;
    }

    @Test
    public void listsTheTracksOfThePlaylistExpandedFromTheArrays() throws Exception {
        AppHost host = new AppHost();
        host.bindable(AudioCacheService.class);
        Audioplayer_1586151083_fddcc2550c activity
                = Robolectric.buildActivity(Audioplayer_1586151083_fddcc2550c.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.track_list);
        // The test asserts that host.runUntil returns true for a non-empty adapter before it reads
        // any rows.
        assertTrue(host.runUntil(() -> list.getAdapter().getItemCount() > 0));

        List<String> titles = listedTitles(list);
        titles.forEach(System.out::println);
        // Order counts: the laid-out rows must show exactly these two titles and no others.
        assertEquals(Arrays.asList("Morning Light", "Harbour Night"), titles);
        assertEquals(View.GONE, activity.findViewById(R.id.progress).getVisibility());
    }
}
