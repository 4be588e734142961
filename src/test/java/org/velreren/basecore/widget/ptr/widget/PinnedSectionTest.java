/*
 * Checks that the ListView and RecyclerView wrappers both pin the section row of the first visible
 * row and route taps on it. Each test fills 40 rows, scrolls 660px so position 13 is first (inside
 * section 10, which covers positions 10 to 19), then calls check. check draws the list and expects
 * exactly one off-tree draw, of section 10, then taps near the top. The ListView reports the click
 * through its OnItemClickListener with position and id 10, while the RecyclerView row's own click
 * listener reports it.
 */
package org.velreren.basecore.widget.ptr.widget;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.widget.ListViewCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;
import android.widget.AdapterView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.velreren.basecore.widget.ptr.PtrTestSupport;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.velreren.basecore.widget.ptr.PtrTestSupport.*;

@RunWith(RobolectricTestRunner.class)
public class PinnedSectionTest {

    private static void draw(View view) {
        // Draws into a bitmap matching the view's size so the pinned row's shadow draw runs like a
        // real frame.
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /** 滚到第13行（第10行的分组里）：分组行画在顶部，点顶部就是点它 */
    @Test
    public void listViewPinsTheSectionOfTheFirstRowAndClicksIt() {
        Activity activity = activity();
        PtrSimpleListView ptr = new PtrSimpleListView(activity);
        final ListRows rows = new ListRows(40);
        ptr.setAdapter(rows);
        ptr.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                rows.events.add("item " + position + " " + id);
            }
        });
        PtrTestSupport.show(activity, ptr);
        // Two 330px scrolls total 660px, i.e. 13.2 rows of 50px, leaving position 13 as the first
        // visible row.
        ListViewCompat.scrollListBy(ptr.getContentView(), 330);
        ListViewCompat.scrollListBy(ptr.getContentView(), 330);
        idle(100);
        assertEquals(13, ptr.getFirstVisiblePosition());

        check(ptr, ptr.getContentView(), rows.events, "item 10 10");
    }

    @Test
    public void recyclerViewPinsTheSectionOfTheFirstRowAndClicksIt() {
        Activity activity = activity();
        PtrSimpleRecyclerView ptr = new PtrSimpleRecyclerView(activity);
        RecyclerRows rows = new RecyclerRows(40);
        ptr.setLayoutManager(new LinearLayoutManager(activity));
        ptr.setAdapter(rows);
        PtrTestSupport.show(activity, ptr);
        ptr.getContentView().scrollBy(0, 660);
        idle(100);
        assertEquals(13, ptr.getFirstVisiblePosition());

        check(ptr, ptr.getContentView(), rows.events, "click section 10");
    }

    private static void check(View ptr, View list, List<String> events, String click) {
        // Drops events logged while showing and scrolling so only the draw below is checked.
        events.clear();
        draw(list);
        // Only the pinned copy is drawn off-tree, and it is section 10 because position 13 falls
        // between 10 and 19.
        assertEquals("[drawn section 10]", events.toString());
        events.clear();
        // The tap goes to the outer widget at y=10, inside the top 50px band where the pinned
        // section is drawn, so it must reach section 10 rather than the row underneath.
        tap(ptr, 100, 10);
        assertEquals("[" + click + "]", events.toString());
    }
}
