/*
 * Exercises the RecyclerView-based social stream screen against the stub server's seeded posts,
 * reusing SocialTest's text and dialog helpers. In a RecyclerView, only bound rows exist, so every
 * row read goes through row, which scrolls to the position and idles the main looper before asking
 * for the view holder. The tests cover switching between all posts and the user's own, deleting an
 * own post, an earlier filter's answer arriving after a later choice, and the comment counter
 * refreshing when the comments screen returns.
 */
package com.belriren.app.social;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.belriren.app.AppTestSupport;
import com.belriren.app.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class SocialStreamOriginalTest extends AppTestSupport {

    /** The row view at a position, scrolled into view and laid out. */
    private static View row(RecyclerView list, int position) {
        // scrollToPosition only requests a layout; idling the main looper runs it, otherwise
        // findViewHolderForAdapterPosition would return null for a row never bound.
        list.scrollToPosition(position);
        shadowOf(getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        // Walks every adapter position, so the list reflects all items the adapter holds, not only
        // the rows on screen.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            titles.add(SocialTest.text(row(list, i), R.id.title));
        }
        return titles;
    }

    @Test
    public void aQuickSwitchShowsOnlyTheLastChosenPosts() throws Exception {
        // The Home screen that signIn returns serves as the intent's context.
        SocialListActivityOriginal stream = open(new Intent(signIn(), SocialListActivityOriginal.class));
        RecyclerView list = stream.findViewById(R.id.recycler_view);
        // The full seeded stream has seven posts.
        waitUntil("the social stream", () -> list.getAdapter().getItemCount() == 7);
        stream.findViewById(R.id.onlyMyPosts).performClick();
        waitForQueuedAnswer(); // its answer is in, not yet shown
        // All posts is chosen while the own-posts answer is still pending; that stale answer must
        // not win, so row 0 is the newest post of all rather than the user's first post.
        stream.findViewById(R.id.allPosts).performClick();
        waitUntil("all posts", () -> list.getAdapter().getItemCount() == 7);
        assertEquals("Welcome Giulia!", SocialTest.text(row(list, 0), R.id.title));
    }

    @Test
    public void recyclerStreamShowsFiltersDeletesOwnAndCountsComments() {
        SocialListActivityOriginal stream = open(new Intent(signIn(), SocialListActivityOriginal.class));
        RecyclerView list = stream.findViewById(R.id.recycler_view);
        waitUntil("the social stream", () -> list.getAdapter().getItemCount() == 7);
        // Newest first, the seven seeded titles in publish order.
        assertEquals(List.of("Welcome Giulia!", "Anniversary celebration", "Lost and found", "New coffee machine on floor 2",
                "Team building on the lake", "Ready for the charity run", "Lunch with the sales team"), titles(list));
        View welcome = row(list, 0);
        assertEquals("Sara Colombo", SocialTest.text(welcome, R.id.user_name));
        // This screen shows the short numeric date form, unlike the ListView stream.
        assertEquals("12/5/25 9:00 AM", SocialTest.text(welcome, R.id.publish_date));
        assertEquals("5 people like this", SocialTest.text(welcome, R.id.like_counter));
        // The menu is hidden on a post by someone else.
        assertEquals(View.INVISIBLE, welcome.findViewById(R.id.dotsButton).getVisibility());
        assertEquals("PE", SocialTest.text(row(list, 2), R.id.user_initials));

        stream.findViewById(R.id.onlyMyPosts).performClick();
        waitUntil("only my posts", () -> list.getAdapter().getItemCount() == 2);
        assertEquals(List.of("Anniversary celebration", "Ready for the charity run"), titles(list));
        // Row 1 of the own posts is the user's second post, and deleting it leaves one.
        row(list, 1).findViewById(R.id.dotsButton).performClick();
        SocialTest.chooseDelete();
        waitUntil("the deleted row to go", () -> list.getAdapter().getItemCount() == 1);
        assertEquals(List.of("Anniversary celebration"), titles(list));

        stream.findViewById(R.id.allPosts).performClick();
        // Back on all posts, six remain because the server kept the deletion.
        waitUntil("all posts", () -> list.getAdapter().getItemCount() == 6);
        assertEquals("Lunch with the sales team", SocialTest.text(row(list, 5), R.id.title));
        row(list, 5).findViewById(R.id.social_stream_element_comment_icon).performClick();
        Intent request = nextStartedIntent();
        // The post at row 5 already has two comments, so adding one makes three.
        SocialDetailCommentsActivity comments = open(request);
        ListView rows = comments.findViewById(R.id.comment_list_view);
        assertEquals("Next time invite me too!", SocialTest.text(SocialTest.row(rows, 0), R.id.comment));
        ((EditText) comments.findViewById(R.id.new_comment_edit_text)).setText("Count me in");
        SocialTest.tap(comments, "Send");
        waitUntil("the comment", () -> rows.getAdapter().getCount() == 3);
        // Even a cancelled result, handed back by hand, must make the stream refresh the row's
        // counter to 3.
        shadowOf(stream).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertEquals("3", SocialTest.text(row(list, 5), R.id.comment_counter));
    }
}
