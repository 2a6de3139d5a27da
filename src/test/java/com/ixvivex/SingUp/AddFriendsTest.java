/*
 * Drives the add-friends screen that a user with a name reaches right after logging in. It seeds
 * the server with people and a brand, then searches. It checks that a row's friend button switches
 * to a pending icon when it sends a request and back to the add icon when it withdraws it. Finally
 * it follows Ready through the tutorial to the main screen. Server-side effects are checked
 * through waitFor conditions rather than read once, because the requests finish after the click
 * returns.
 */
package com.ixvivex.SingUp;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import com.ixvivex.ImageItem.ProfileItem;
import com.ixvivex.Memster.ActivityMemster;
import com.ixvivex.OtherActivity.ActivityTutorial;
import com.ixvivex.R;
import com.ixvivex.server.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Add friends after sign-up: the people search, friend requests from its rows, then the tutorial. */
@RunWith(RobolectricTestRunner.class)
public class AddFriendsTest extends SignUpSteps {

    /**
     * Builds a waitFor condition that holds once the adapter reports exactly count rows; getCount
     * is read on every call, so it follows the adapter as search results arrive.
     */
    private static Callable<Boolean> rows(final ListView list, final int count) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getCount() == count;
            }
        };
    }

    @Test
    public void theSearchListsPeopleWhoseRowButtonAsksAndWithdrawsThenReadyEndsInTheMainScreen() {
        final User bob = server.makeUser("+7.9160000002", "Bob", "Fox");
        server.makeUser("+7.9160000003", "Bobby", "Stone");
        server.makeUser("+7.9160000004", "Carl", "Ray");
        server.makeBrand("Bob's Shop");
        // The signing-in user is made last, under PHONE and with a name, which is what sends logIn
        // straight to ActivityAddFriends instead of the profile screen.
        final User me = server.makeUser(PHONE, "Ann", "Lee");
        ActivityAddFriends activity = logIn(askCode(startApp().get()), ActivityAddFriends.class);

        EditText search = (EditText) activity.findViewById(R.id.edt_sing_up_friends_search);
        long now = SystemClock.uptimeMillis();
        // The search field gets a touch-down before any text is typed, and the list is expected
        // visible right after that touch.
        search.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        ListView list = (ListView) activity.findViewById(R.id.lv_sing_up_friends);
        assertEquals(View.VISIBLE, list.getVisibility());
        search.setText("bo");
        // The query matches the first two people and also the brand, yet the list must settle at
        // exactly two rows, so brands are expected to stay out of this search.
        waitFor("the people named bo, not the brand", rows(list, 2));
        // Runs the looper so the list lays out its child views before getChildAt is read.
        pass(100);
        assertTrue(texts(list.getChildAt(0)).contains("Fox"));
        assertTrue(texts(list.getChildAt(1)).contains("Stone"));

        ProfileItem row = (ProfileItem) list.getItemAtPosition(0);
        list.getChildAt(0).findViewById(R.id.img_friend_button).performClick();
        // The item's icon switches to the clock as soon as the click runs, before the server has
        // recorded the request.
        assertEquals(R.drawable.ic_clock, row.getImageButtonId());
        waitFor("the friend request", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return me.requestsOut.contains(bob.id);
            }
        });
        // The button is looked up again after the wait, so the check is on the drawable as drawn
        // now; the shadow tells which resource it was created from.
        ImageButton drawn = (ImageButton) list.getChildAt(0).findViewById(R.id.img_friend_button);
        assertEquals(R.drawable.ic_clock, shadowOf(drawn.getDrawable()).getCreatedFromResId());
        // A second click on the same row withdraws the request, and the item goes back to the
        // add-friend icon at once.
        list.getChildAt(0).findViewById(R.id.img_friend_button).performClick();
        assertEquals(R.drawable.ic_menu_add_friend, row.getImageButtonId());
        waitFor("the request withdrawn", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Both sides must drop the request: the sender's outgoing set and the receiver's
                // incoming set.
                return !me.requestsOut.contains(bob.id) && !bob.requestsIn.contains(me.id);
            }
        });

        click(activity, "Ready");
        ActivityTutorial tutorial = next(activity, ActivityTutorial.class);
        assertTrue(shows(tutorial, tutorial.getResources().getStringArray(R.array.slider_message)[0]));
        // The tutorial's begin button must finish the tutorial and start ActivityMemster.
        click(tutorial, tutorial.getString(R.string.sing_up_begin));
        assertTrue(tutorial.isFinishing());
        next(tutorial, ActivityMemster.class);
    }
}
