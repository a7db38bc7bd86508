/*
 * Drives the app through Robolectric against the stub server, using the stub's clients, events and
 * productions whose ids and titles appear below. Every test except the wrong-password one starts
 * with start(), which signs in and waits for the two clients. The tests then tap through the
 * screens and check the fragments, arguments, shared preferences and row text that each step
 * leaves behind. The last tests call the controllers directly to check counting, lookup by id, and
 * how fetched details replace partial rows.
 */
package tv.onestream.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import tv.onestream.app.controllers.ApiFactory;
import tv.onestream.app.controllers.EventD;
import tv.onestream.app.controllers.ProductionD;
import tv.onestream.app.interfaces.IDataViews;
import tv.onestream.app.models.production;
import tv.onestream.app.views.LoginActivity;
import tv.onestream.app.views.MainActivity;
import tv.onestream.app.views.NewsViewActivity;
import tv.onestream.app.views.dataListAdapter;
import tv.onestream.app.views.eventFragment;
import tv.onestream.app.views.productionDownloadFragment;
import tv.onestream.app.views.productionFragment;

public class BrowseTest extends AppTest {
    /**
     * These are the stub's ids: ACME and NORTHWIND are clients, and SPRING and AUTUMN are events
     * of ACME.
     */
    static final UUID ACME = UUID.fromString("a0000000-0000-4000-8000-000000000001");
    static final UUID NORTHWIND = UUID.fromString("a0000000-0000-4000-8000-000000000002");
    static final UUID SPRING = UUID.fromString("b0000000-0000-4000-8000-000000000001");
    static final UUID AUTUMN = UUID.fromString("b0000000-0000-4000-8000-000000000002");

    /**
     * This returns the fragment MainActivity last put into its content container.
     */
    static Fragment shown(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /**
     * A fresh row is built through the adapter for the title's position, so the info text can be
     * read without the ListView having laid that row out.
     */
    static String info(Activity activity, String title) {
        View row = list(activity).getAdapter().getView(row(list(activity), title), null, list(activity));
        return ((TextView) row.findViewById(R.id.itemInfo)).getText().toString();
    }

    @Test
    public void wrongPasswordKeepsTheSignInScreen() {
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // A null result means no activity was started. signIn stopped waiting because the failure
        // toast appeared.
        assertNull(signIn(login, "not-the-password"));
        assertFalse(login.isFinishing());
        assertEquals("Sign-in failed", ShadowToast.getTextOfLatestToast());
        // No token was stored, because the failed request never reached the code that sets it.
        assertNull(ApiFactory.getInstance().getLoginToken());
    }

    @Test
    public void clientListShowsEventCountsAndOpensTheEvents() {
        MainActivity main = start();
        // The email is saved by LoginActivity's success callback before MainActivity opens.
        assertEquals(USER, main.getSharedPreferences("OneStream", Context.MODE_PRIVATE).getString("email", null));
        // Client rows use type 0, so their info is the child count: Acme has two events and
        // Northwind has one.
        assertEquals("2 items", info(main, "Acme Conferences"));
        assertEquals("1 items", info(main, "Northwind Talks"));

        tap(main, "Acme Conferences");
        // The clientName value is written by clientFragment's click handler before the event list
        // opens.
        assertEquals("Acme Conferences", main.getSharedPreferences("OneStream", Context.MODE_PRIVATE).getString("clientName", null));
        assertTrue(shown(main) instanceof eventFragment);
        // MainActivity passes the tapped client's id to the event list under clientId.
        assertEquals(ACME, shown(main).getArguments().getSerializable("clientId"));
    }

    @Test
    public void partialEventsFillInAndOpenTheirProductions() {
        MainActivity main = start();
        tap(main, "Acme Conferences");
        // Both event rows must be present before their info can be read.
        idleUntil("the events", () -> row(list(main), "Spring Summit") >= 0 && row(list(main), "Autumn Forum") >= 0);
        // Spring Summit's three children are the keynote, the handout and the news item waited for
        // below.
        assertEquals("3 items", info(main, "Spring Summit"));

        tap(main, "Spring Summit");
        assertTrue(shown(main) instanceof productionFragment);
        assertEquals(SPRING, shown(main).getArguments().getSerializable("eventId"));
        idleUntil("the productions", () -> row(list(main), "Opening keynote") >= 0
                && row(list(main), "Workshop handout") >= 0 && row(list(main), "Summit news") >= 0);
    }

    @Test
    public void productionOpensItsDetailsAndNewsOpensTheNewsView() {
        MainActivity main = start();
        tap(main, "Acme Conferences", "Spring Summit");
        idleUntil("the news", () -> row(list(main), "Summit news") >= 0);
        int news = row(list(main), "Summit news");
        // Tapping the news row starts NewsViewActivity instead of replacing the fragment. The test
        // takes that intent from the shadow and builds the activity itself.
        list(main).performItemClick(null, news, news);
        Intent newsIntent = shadowOf(main).getNextStartedActivity();
        Activity newsView = Robolectric.buildActivity(NewsViewActivity.class, newsIntent).setup().get();
        assertEquals("Summit news", ((TextView) newsView.findViewById(R.id.newsTitle)).getText().toString());
        // The news text shown is the production's description.
        assertEquals("Registration for the autumn forum is open.", ((TextView) newsView.findViewById(R.id.newsText)).getText().toString());

        tap(main, "Opening keynote");
        assertTrue(shown(main) instanceof productionDownloadFragment);
        assertEquals("Opening keynote", ((TextView) main.findViewById(R.id.titleText)).getText().toString());
        assertEquals("Video with timed slides", ((TextView) main.findViewById(R.id.descText)).getText().toString());
        // The keynote can be downloaded and streamed. It has not been downloaded yet, so the play
        // button is hidden.
        assertEquals(View.VISIBLE, main.findViewById(R.id.downloadBtn).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.streamBtn).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.playBtn).getVisibility());
    }

    @Test
    public void productionWithoutStreamingShowsNoStreamButton() {
        MainActivity main = start();
        tap(main, "Acme Conferences", "Spring Summit");
        idleUntil("the keynote", () -> row(list(main), "Opening keynote") >= 0);
        // The JSON sets only the id, the download flag and the video flag. No stream value is
        // given, so the details screen hides the stream button.
        production p = new Gson().fromJson("{\"Id\":\"" + DownloadTest.KEYNOTE + "\",\"DownloadAble\":true,\"HasVideo\":true}", production.class);
        main.OnFragmentInteraction(IDataViews.Type.productionDownload, IDataViews.Action.show, p);
        // The fragment transaction completes on the looper, so the test waits for the resumed
        // fragment before reading its views.
        idleUntil("the details", () -> shown(main) instanceof productionDownloadFragment && shown(main).isResumed());
        assertEquals(View.VISIBLE, main.findViewById(R.id.downloadBtn).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.streamBtn).getVisibility());
    }

    @Test
    public void reloadFetchesTheListAgainAndUpGoesBack() throws Exception {
        MainActivity main = start();
        tap(main, "Acme Conferences");
        idleUntil("the events", () -> row(list(main), "Spring Summit") >= 0);
        // Deleting the row straight from the DAO drops Acme's count to one without going through
        // the UI.
        ApiFactory.getInstance().getDBH().getEventDao().deleteById(SPRING);
        assertEquals(1, EventD.getInstance().getCount(ACME));

        // Reload on the event list fetches Acme's events again, and that brings the deleted Spring
        // row back.
        shadowOf(main).clickMenuItem(R.id.action_reload);
        idleUntil("the reloaded events", () -> EventD.getInstance().getCount(ACME) == 2);

        // Up pops the back stack to the client list.
        shadowOf(main).clickMenuItem(android.R.id.home);
        idleUntil("the clients", () -> row(list(main), "Northwind Talks") >= 0);
    }

    @Test
    public void loadedProductionIsCopiedIntoTheListItem() {
        MainActivity main = start();
        tap(main, "Acme Conferences");
        idleUntil("the events", () -> row(list(main), "Spring Summit") >= 0);
        // This partial production has only its id and parent event id. The stub serves it by that
        // id as "Panel discussion".
        production partial = new production(UUID.fromString("c0000000-0000-4000-8000-000000000004"), SPRING);
        List<production> items = new ArrayList<>(Collections.singletonList(partial));
        // Type 1 with ProductionD as controller: drawing row 0 sees a partial item and asks
        // ProductionD to load it.
        new dataListAdapter(main, items, ProductionD.getInstance(), 1).getView(0, null, list(main));
        // items is the list the adapter wraps, so ResolvePartialLoaded's copy shows up in it.
        idleUntil("the copied production", () -> "Panel discussion".equals(items.get(0).getTitle()));
        assertFalse(items.get(0).getPartial());
        // The stub marks this production as streamable but not downloadable.
        assertTrue(items.get(0).getStream());
        assertFalse(items.get(0).getDownload());
    }

    @Test
    public void eventsAreCountedAndListedByClient() {
        start();
        assertEquals(2, EventD.getInstance().getCount(ACME));
        assertEquals(1, EventD.getInstance().getCount(NORTHWIND));
        // An unknown client counts as zero rather than causing an error.
        assertEquals(0, EventD.getInstance().getCount(UUID.randomUUID()));
        assertEquals(2, EventD.getInstance().getData(ACME).size());
        assertEquals(NORTHWIND, EventD.getInstance().getData(NORTHWIND).get(0).getParentId());
        // Lookups by an unknown id return null.
        assertNull(EventD.getInstance().getEvent(UUID.randomUUID()));
        assertNull(ProductionD.getInstance().getProduction(UUID.randomUUID()));
    }

    @Test
    public void listLoadsStoreTheFetchedDetails() {
        start();
        // Loading Acme's events replaces the partial rows that the client load stored with the
        // full event details.
        EventD.getInstance()._load(ApiFactory.getInstance().getDBH(), ACME, null);
        idleUntil("the events", () -> "Autumn Forum".equals(EventD.getInstance().getEvent(AUTUMN).getTitle()));
        assertEquals(3, EventD.getInstance().getEvent(SPRING).getChildCount());
        assertFalse(EventD.getInstance().getEvent(SPRING).getPartial());
        // The stub's empty background picture is stored as an empty string, not as null.
        assertEquals("", EventD.getInstance().getEvent(AUTUMN).getBackgroundPic());

        ProductionD.getInstance()._load(ApiFactory.getInstance().getDBH(), SPRING, null);
        idleUntil("the productions", () -> "Opening keynote".equals(ProductionD.getInstance().getProduction(DownloadTest.KEYNOTE).getTitle()));
        // Adding the same id again as a partial row must not overwrite the full production, as the
        // two checks below confirm.
        ProductionD.getInstance().addToDB(ApiFactory.getInstance().getDBH(), DownloadTest.KEYNOTE, SPRING);
        assertEquals("Opening keynote", ProductionD.getInstance().getProduction(DownloadTest.KEYNOTE).getTitle());
        assertFalse(ProductionD.getInstance().getProduction(DownloadTest.KEYNOTE).getPartial());
    }
}
