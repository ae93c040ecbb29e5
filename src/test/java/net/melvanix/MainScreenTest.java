/*
 * Exercises the tabs of ActivityMain under Robolectric, using a session from the local server.
 * Server.launch passes through the launcher to reach the main screen. row waits until the
 * RecyclerView has laid out enough rows, and settle advances the main looper so that fragment
 * transactions finish. The tests cover switching tabs, going back from a details page to the
 * status list with the back button or the home button, and the access-code tab's countdown and
 * renewal. They also cover sending the messaging token, returning to login for an unknown session,
 * the retry snackbar, and the notification and status lists with their details.
 */
package net.melvanix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.iid.FirebaseInstanceId;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Before
    public void setUp() throws Exception {
        Server.start();
    }

    /** Lets fragment transactions and their animations finish. */
    private static void settle() {
        // Advances only the main looper's clock; background work started by a step is not waited
        // for, which is what Server.await is for.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static Toolbar toolbar(ActivityMain activity) {
        return activity.findViewById(R.id.toolbar);
    }

    private static View row(ActivityMain activity, int position) throws InterruptedException {
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // Rows appear after the list's data arrives from the background, so the method waits until
        // the requested position is laid out. getChildAt counts laid-out children, so position
        // refers to on-screen rows rather than adapter positions.
        Server.await(() -> list.getChildCount() > position);
        return list.getChildAt(position);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static TextView snackbar(ActivityMain activity) throws InterruptedException {
        String message = activity.getString(R.string.no_network_toast);
        // Searches the whole window for a shown text view holding the no_network_toast text.
        Server.await(() -> Server.findText(activity.getWindow().getDecorView(), message) != null);
        return Server.findText(activity.getWindow().getDecorView(), message);
    }

    @Test
    public void bottomBarSwitchesTabsAndBackOrHomeRestoresTheStatusList() throws Exception {
        ActivityMain activity = Server.launch(null);
        BottomNavigationView navigation = activity.findViewById(R.id.nav_view);
        // With a null fragment extra, the main screen opens on the token tab.
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("FRAGMENT_TOKEN"));

        // As the title check shows, the item navigation_status_1 selects the notifications tab.
        navigation.setSelectedItemId(R.id.navigation_status_1);
        assertEquals("Notifications", toolbar(activity).getTitle().toString());
        navigation.setSelectedItemId(R.id.navigation_status);
        assertEquals("Status", toolbar(activity).getTitle().toString());
        settle();
        Fragment status = activity.getSupportFragmentManager().findFragmentByTag("FRAGMENT_STATUS");
        // Reselecting the current tab keeps the same fragment instance rather than replacing it.
        navigation.setSelectedItemId(R.id.navigation_status);
        settle();
        assertSame(status, activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment));

        row(activity, 0).performClick();
        settle();
        // Opening a game's details hides the toolbar logo; going back restores both the logo and
        // the status list.
        assertNull(toolbar(activity).getLogo());
        activity.onBackPressed();
        settle();
        assertEquals("Status", toolbar(activity).getTitle().toString());
        assertNotNull(toolbar(activity).getLogo());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment) instanceof StatusFragment);

        row(activity, 1).performClick();
        settle();
        // The details title is "Status - " followed by the name of the game in the clicked row.
        assertEquals("Status - Aika", toolbar(activity).getTitle().toString());
        // The toolbar's home button leads back to the status list, just as the back button does.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        settle();
        assertEquals("Status", toolbar(activity).getTitle().toString());
        assertNotNull(toolbar(activity).getLogo());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment) instanceof StatusFragment);
    }

    @Test
    public void tokenTabShowsTheAccessCodeAndRenewsItWhenTheCountdownEnds() throws Exception {
        ActivityMain activity = Server.launch(null);
        TextView code = activity.findViewById(R.id.tokenView);
        // The access code is six digits and arrives from a background fetch.
        Server.await(() -> code.getText().toString().matches("\\d{6}"));
        assertEquals("alice", ((TextView) activity.findViewById(R.id.userIDView)).getText().toString());

        settle();
        // The timer view shows the remaining seconds as plain digits, and the progress bar starts
        // moving.
        assertTrue(((TextView) activity.findViewById(R.id.timerView)).getText().toString().matches("\\d+"));
        ProgressBar progress = activity.findViewById(R.id.progressbar);
        Server.await(() -> progress.getProgress() > 0);

        // The code is blanked, then the clock is advanced by 30 seconds, the length of one server
        // code window, so the countdown ends. A fresh six-digit code appearing afterwards shows
        // that the tab fetched the code again.
        code.setText("");
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(30));
        Server.await(() -> code.getText().toString().matches("\\d{6}"));
    }

    @Test
    public void tokenTabSendsTheMessagingTokenForPushes() throws Exception {
        Server.launch(null);
        // The token that FirebaseInstanceId reports must end up as the server's messaging token
        // for the user.
        String token = FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();
        Server.await(() -> token.equals(Server.accounts.messagingTokens.get("alice")));
    }

    @Test
    public void tokenTabReturnsToLoginForAnUnknownSession() throws Exception {
        // The server never issued this token, so it answers the code request as expired, and the
        // tab sends the user to login.
        Intent intent = new Intent(Server.context(), ActivityMain.class).putExtra("user", "alice").putExtra("token", "unknown");
        ActivityMain activity = Robolectric.buildActivity(ActivityMain.class, intent).setup().get();
        Server.await(activity::isFinishing);
        assertEquals(ActivityLogin.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void tokenTabOffersToRetryWithoutAnswer() throws Exception {
        Server.saveSession("alice", "secret123");
        // With the server stopped before the screen opens, the token tab's request gets no answer,
        // and the snackbar appears.
        Server.stop();
        Intent intent = new Intent(Server.context(), ActivityMain.class).putExtra("user", "alice").putExtra("token", "x");
        ActivityMain activity = Robolectric.buildActivity(ActivityMain.class, intent).setup().get();
        snackbar(activity);

        // The restarted server starts with no sessions, and token x was never issued, so the retry
        // gets the expired answer and leads to login.
        Server.start();
        Server.findText(activity.getWindow().getDecorView(), "RETRY").performClick();
        Server.await(activity::isFinishing);
        assertEquals(ActivityLogin.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void notificationsTabListsTheSavedHistory() throws Exception {
        // The launcher has already fetched the history into notify_history_list.fdb; this tab
        // lists it.
        ActivityMain activity = Server.launch("FRAGMENT_NOTIFICATIONS");
        View unread = row(activity, 0);
        assertEquals("CDZ - Maintenance", text(unread, R.id.textViewTitle));
        assertEquals("Cash activation is down until 18:00", text(unread, R.id.textViewBody));
        assertEquals("2026-12-16 09:00", text(unread, R.id.textViewDate));
        assertEquals("M", text(unread, R.id.imageTextView));
        // A bold title marks the first row as unread; the second row's body has either no typeface
        // set or a normal style.
        assertEquals(Typeface.BOLD, ((TextView) unread.findViewById(R.id.textViewTitle)).getTypeface().getStyle());

        View read = row(activity, 1);
        assertEquals("Aika - Winter event", text(read, R.id.textViewTitle));
        assertEquals("E", text(read, R.id.imageTextView));
        Typeface typeface = ((TextView) read.findViewById(R.id.textViewBody)).getTypeface();
        assertTrue(typeface == null || typeface.getStyle() == Typeface.NORMAL);

        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // Rebinding the unread row's view holder to the read item's position must clear the bold
        // style, so that recycled views don't keep it.
        list.getAdapter().bindViewHolder(list.getChildViewHolder(unread), 1);
        Typeface rebound = ((TextView) unread.findViewById(R.id.textViewTitle)).getTypeface();
        assertTrue(rebound == null || rebound.getStyle() == Typeface.NORMAL);
    }

    @Test
    public void statusTabListsTheGamesAndOpensTheirDetails() throws Exception {
        ActivityMain activity = Server.launch("FRAGMENT_STATUS");
        View game = row(activity, 0);
        assertEquals("CDZ", text(game, R.id.descriptionView));
        // Checks the game row's logo, that some status icons show while others are hidden, and
        // that the sixth icon has a color filter; the second game shows imageView5.
        assertNotNull(game.findViewById(R.id.logoView).getBackground());
        assertEquals(View.VISIBLE, game.findViewById(R.id.imageView1).getVisibility());
        assertEquals(View.GONE, game.findViewById(R.id.imageView5).getVisibility());
        assertNotNull(((android.widget.ImageView) game.findViewById(R.id.imageView6)).getColorFilter());
        assertEquals(View.VISIBLE, row(activity, 1).findViewById(R.id.imageView5).getVisibility());
        // The status tab also saves a game's details to a file named after the game id and the
        // language; the test waits for the file of game 15.
        Server.await(() -> Server.context().getFileStreamPath("status_view_15_English.fdb").exists());

        game.performClick();
        settle();
        assertEquals("Status - CDZ", toolbar(activity).getTitle().toString());
        View online = row(activity, 0);
        assertEquals("Game", text(online, R.id.serviceView));
        assertEquals("Online", text(online, R.id.statusView));
        // An online service has a fixed status text color, and its row hides the start time.
        assertEquals(0xFF2E7D32, ((TextView) online.findViewById(R.id.statusView)).getCurrentTextColor());
        assertEquals(View.GONE, online.findViewById(R.id.startAtView).getVisibility());
        View maintenance = row(activity, 1);
        assertEquals("Payment provider upgrade", text(maintenance, R.id.descriptionView));
        assertEquals("Starts at 2026-12-16 09:00", text(maintenance, R.id.startAtView));
        assertEquals("Ends at 2026-12-16 18:00", text(maintenance, R.id.endAtView));

        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // Rebinding the online row's holder to the maintenance item must show again the views that
        // the online row hid, so that recycled views don't stay hidden.
        list.getAdapter().bindViewHolder(list.getChildViewHolder(online), 1);
        assertEquals(View.VISIBLE, online.findViewById(R.id.descriptionView).getVisibility());
        assertEquals(View.VISIBLE, online.findViewById(R.id.endAtView).getVisibility());

        Fragment details = activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        // Detaching and reattaching the details fragment rebuilds its view, and the list must show
        // its rows again afterwards.
        activity.getSupportFragmentManager().beginTransaction().detach(details).commitNow();
        activity.getSupportFragmentManager().beginTransaction().attach(details).commitNow();
        assertEquals("Game", text(row(activity, 0), R.id.serviceView));
    }

    @Test
    public void statusRowsWithoutAnswerShowNoNetwork() throws Exception {
        // Takes the intent of a working launch, stops the server, and opens a second main screen
        // with that intent; its status rows get no answer, so the no-network snackbar appears.
        Intent intent = Server.launch("FRAGMENT_STATUS").getIntent();
        Server.stop();
        snackbar(Robolectric.buildActivity(ActivityMain.class, intent).setup().get());
    }
}
