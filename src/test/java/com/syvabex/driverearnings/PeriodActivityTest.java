/*
 * Exercises the period screen end to end against the app's content provider. Each test starts from
 * one stored period with three trips, opens the screen on that period's URI, and checks the list,
 * header totals, tiles, graph, menu actions and the screens it starts. Glide's URL loader is
 * swapped out so that image requests are only recorded, and Loaders.settle is run after each
 * action that reloads data, before any views are read. Further tests follow the settings result
 * through to recalculated fuel and earnings, the case where a recording is running, the main
 * screen's saved tile choice, and stepping between trips on the trip screen.
 */
package com.syvabex.driverearnings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.bumptech.glide.Glide;
import com.syvabex.driverearnings.data.Contract.PeriodEntry;
import com.syvabex.driverearnings.data.Contract.TripEntry;
import com.syvabex.driverearnings.utils.FetchAddressIntentService;
import com.syvabex.driverearnings.utils.GlideRequestManager;
import com.syvabex.driverearnings.utils.LocationServiceGoogle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PeriodActivityTest {
    /**
     * Fixed period start in milliseconds. Trips are placed 3_600_000 ms (one hour) apart from it,
     * so their order by start time is known: trip A, then trip B, then the mode-2 trip.
     */
    private static final long START = 1_700_000_000_000L;
    private Uri periodUri;
    /**
     * Ids of the first two trips inserted in setup; the third trip's id is not kept.
     */
    private long tripA, tripB;

    /**
     * Inserts one finished trip (in-progress flag 0) under the current period and returns its row
     * id, parsed from the URI the provider returns. periodUri must already be set, so this only
     * works after insertPeriod has run.
     */
    private long insertTrip(int mode, int number, String category, long start, float earnings, float fuel,
                            int holdDist, int tripDist, long holdTime, long tripTime, float cash) {
        ContentValues trip = new ContentValues();
        trip.put(TripEntry.periodId, ContentUris.parseId(periodUri));
        trip.put(TripEntry.tripMode, mode);
        trip.put(TripEntry.tripNumber, number);
        trip.put(TripEntry.tripCategoryName, category);
        trip.put(TripEntry.tripStartTime, start);
        trip.put(TripEntry.tripEarnings, earnings);
        trip.put(TripEntry.tripToFuel, fuel);
        trip.put(TripEntry.tripOnHoldDistance, holdDist);
        trip.put(TripEntry.tripOnTripDistance, tripDist);
        trip.put(TripEntry.tripOnHoldTime, holdTime);
        trip.put(TripEntry.tripOnTripTime, tripTime);
        trip.put(TripEntry.tripCash, cash);
        trip.put(TripEntry.tripInProgress, 0);
        return ContentUris.parseId(RuntimeEnvironment.getApplication().getContentResolver()
                .insert(TripEntry.tripUri, trip));
    }

    @Before
    public void insertPeriod() {
        // The period uses consumption 12 and fuel cost 1.5. The settings test later raises the
        // cost to 3 and checks the recalculated trips.
        ContentValues period = new ContentValues();
        period.put(PeriodEntry.periodInitialTime, START);
        period.put(PeriodEntry.periodFuelConsumption, 12f);
        period.put(PeriodEntry.periodFuelCost, 1.5f);
        periodUri = RuntimeEnvironment.getApplication().getContentResolver().insert(PeriodEntry.periodUri, period);
        // Trip A is number 1 in category X, with earnings 10 and distances of 500 waiting and 1500
        // on trip. The screen shows 0.01 km per stored unit, so these add up to 20 km. Its route
        // is written by the update below because insertTrip stores no path.
        tripA = insertTrip(0, 1, "X", START, 10f, 2f, 500, 1500, 600, 1200, 0f);
        ContentValues path = new ContentValues();
        path.put(TripEntry.tripPath, "_p~iF~ps|U_ulLnnqC");
        RuntimeEnvironment.getApplication().getContentResolver().update(
                ContentUris.withAppendedId(TripEntry.tripUri, tripA), path, null, null);
        // Trip B is number 2 in Comfort, with earnings 20 and cash 5. It takes 1800 s in all (300
        // waiting + 1500 on trip) and has no route.
        tripB = insertTrip(0, 2, "Comfort", START + 3_600_000L, 20f, 1f, 0, 1000, 300, 1500, 5f);
        // This mode-2 trip is the one the settings test calls cancelled. It adds its 3 to the
        // earnings but is not counted as a trip, so the screen shows 33 earned over 2 trips.
        insertTrip(2, 0, "X", START + 7_200_000L, 3f, 0f, 0, 100, 60, 0, 0f);
    }

    /** URLs Glide was asked for; no test reaches an outside host, so each request fails here. */
    private final java.util.List<String> requestedUrls = new java.util.ArrayList<>();

    private PeriodActivity open() {
        // Replaces the loader for GlideUrl models in the application's Glide instance before the
        // activity is built, so the header's static map request reaches this loader and not the
        // network.
        Glide.get(RuntimeEnvironment.getApplication()).getRegistry().replace(com.bumptech.glide.load.model.GlideUrl.class,
                java.io.InputStream.class, new com.bumptech.glide.load.model.ModelLoaderFactory<com.bumptech.glide.load.model.GlideUrl, java.io.InputStream>() {
                    @Override
                    public com.bumptech.glide.load.model.ModelLoader<com.bumptech.glide.load.model.GlideUrl, java.io.InputStream> build(
                            com.bumptech.glide.load.model.MultiModelLoaderFactory factory) {
                        // handles accepts every URL, and buildLoadData records the URL and returns
                        // null in place of load data.
                        return new com.bumptech.glide.load.model.ModelLoader<com.bumptech.glide.load.model.GlideUrl, java.io.InputStream>() {
                            @Override
                            public LoadData<java.io.InputStream> buildLoadData(com.bumptech.glide.load.model.GlideUrl url, int width,
                                    int height, com.bumptech.glide.load.Options options) {
                                requestedUrls.add(url.toStringUrl());
                                return null;
                            }

                            @Override
                            public boolean handles(com.bumptech.glide.load.model.GlideUrl url) {
                                return true;
                            }
                        };
                    }

                    @Override
                    public void teardown() {
                    }
                });
        // Opens the screen with ACTION_VIEW on the period URI and settles it, so callers get an
        // activity whose list and header already reflect the stored trips.
        PeriodActivity activity = Robolectric.buildActivity(PeriodActivity.class,
                new Intent(Intent.ACTION_VIEW, periodUri)).setup().get();
        Loaders.settle(activity);
        return activity;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Reads one column of the period row through the provider as a float, including integer
     * columns such as the trip count. The assertion fails if the row is gone.
     */
    private float periodValue(String column) {
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver()
                .query(periodUri, new String[]{column}, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            return cursor.getFloat(0);
        }
    }

    /**
     * Works like periodValue, but for a single trip row addressed by appending its id to the trip
     * URI.
     */
    private float tripValue(long id, String column) {
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(
                ContentUris.withAppendedId(TripEntry.tripUri, id), new String[]{column}, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            return cursor.getFloat(0);
        }
    }

    @Test
    public void showsTripsTotalsAndGraphThenOpensTripsEditsNoteAndDeletes() {
        PeriodActivity activity = open();
        ListView list = activity.findViewById(R.id.trip_list);
        // Header views are subtracted so that only trip rows are counted: all three trips, the
        // mode-2 one included.
        assertEquals(3, list.getAdapter().getCount() - list.getHeaderViewsCount());
        // There is one chip per category present in the period: X and Comfort.
        assertEquals(2, ((ViewGroup) activity.findViewById(R.id.header_category_line)).getChildCount());
        // Earnings are summed over all three trips (10 + 20 + 3 = 33), while the count of 2 covers
        // only the mode-0 trips, and only trip B carries cash.
        assertEquals("$33.00", text(activity, R.id.earnings_textview));
        assertEquals("2", text(activity, R.id.trips_textview));
        assertEquals("$5.00", text(activity, R.id.cash_textview));
        // The static map of the trips with a route is loaded through Glide; tapping it opens the map.
        ViewGroup map = activity.findViewById(R.id.header_map_group);
        assertEquals(View.VISIBLE, map.getVisibility());
        assertTrue(Glide.with(activity) instanceof GlideRequestManager);
        // Glide resolves requests on its own threads, so the main looper is idled in 10 ms steps,
        // up to 300 times (about 3 s), until the swapped loader has recorded a URL.
        for (int i = 0; i < 300 && requestedUrls.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue(requestedUrls.get(0).contains("staticmap"));
        // Clicking child 1 of the map group starts PeriodMapActivity, which is checked through the
        // next started intent.
        map.getChildAt(1).performClick();
        assertEquals(PeriodMapActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The graph spans the period and draws a bar per trip part.
        PeriodGraphic graph = activity.findViewById(R.id.period_graphic);
        // Drawing onto a bitmap-backed canvas of the laid-out size runs the graph's drawing code;
        // this part passes as long as drawing does not throw.
        assertTrue(graph.getWidth() > 0 && graph.getHeight() > 0);
        graph.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(graph.getWidth(),
                graph.getHeight(), android.graphics.Bitmap.Config.ARGB_8888)));
        // Unfiltered totals are stored on the period.
        assertEquals(33f, periodValue(PeriodEntry.periodEarnings), 0.001f);
        assertEquals(2f, periodValue(PeriodEntry.periodNumberOfTrips), 0f);
        // Rows are newest first; the per-hour value (the default tile) of trip B: 20 in 1800 s.
        View row = list.getAdapter().getView(list.getHeaderViewsCount() + 1, null, list);
        // Position header + 1 is the second-newest row, trip B, because the mode-2 trip started
        // latest.
        assertEquals("#2", ((TextView) row.findViewById(R.id.trip_number_textview)).getText().toString());
        // 20 earned over 1800 s, which is 0.5 h, gives 20 / 0.5 = 40 per hour.
        assertEquals("$40.00/h", ((TextView) row.findViewById(R.id.trip_income_textview)).getText().toString());

        // Another tile switches the value shown, and tapping it again splits waiting from trip.
        activity.findViewById(R.id.top_info_distance).performClick();
        // The chosen tile is saved as an index in the last_values preferences; the distance tile
        // is index 1.
        assertEquals(1, activity.getSharedPreferences("last_values", 0).getInt("value_to_view", -1));
        activity.findViewById(R.id.top_info_distance).performClick();
        Loaders.settle(activity);
        // Waiting distance is 500 (trip A only) and on-trip distance is 1500 + 1000 + 100 = 2600.
        // At 0.01 km per unit these show as 5 km and 26 km.
        assertEquals("5 km | 26 km", text(activity, R.id.distance_label));

        // A trip opens TripActivity with the visible trips in ascending start time.
        int position = list.getHeaderViewsCount() + 2;
        list.performItemClick(null, position, list.getAdapter().getItemId(position));
        Intent trip = shadowOf(activity).getNextStartedActivity();
        assertEquals(TripActivity.class.getName(), trip.getComponent().getClassName());
        assertEquals(ContentUris.withAppendedId(TripEntry.tripUri, tripA), trip.getData());
        // All three visible trips are passed, the mode-2 one included, so trip A, the earliest,
        // comes first.
        assertEquals(3, trip.getLongArrayExtra("trip_ids").length);
        assertEquals(tripA, trip.getLongArrayExtra("trip_ids")[0]);

        // The menu's toggles start from the screen's state.
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        // The map header was visible, so selecting the map item hides it; the graph item likewise
        // hides the graph group.
        activity.onOptionsItemSelected(menu.findItem(R.id.action_map));
        assertEquals(View.GONE, map.getVisibility());
        activity.onOptionsItemSelected(menu.findItem(R.id.action_graph));
        assertEquals(View.GONE, activity.findViewById(R.id.period_graphic_group).getVisibility());
        shadowOf(activity).clickMenuItem(R.id.action_goal);
        assertEquals(GoalActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        shadowOf(activity).clickMenuItem(R.id.action_note);
        // The note dialog is the latest dialog shown. Its EditText is filled in and the positive
        // button saves it.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.quick_dialog_note_edittext)).setText("Rainy day");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the save reach the header view. The provider is then queried to check that
        // the note was stored and not only displayed.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Rainy day", text(activity, R.id.period_header_note_textview));
        try (Cursor cursor = activity.getContentResolver().query(periodUri, new String[]{PeriodEntry.periodNote},
                null, null, null)) {
            cursor.moveToFirst();
            assertEquals("Rainy day", cursor.getString(0));
        }
        // Removing the note asks for confirmation first; once confirmed, the whole note group is
        // hidden.
        activity.findViewById(R.id.period_header_delete_note_imageview).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, activity.findViewById(R.id.period_header_note_group).getVisibility());

        // With the map shown again, the reload that the delete causes must not toast an empty map.
        activity.onOptionsItemSelected(menu.findItem(R.id.action_map));
        // Settling here makes the map header load before the delete, so the reload the delete
        // causes runs while the map is visible.
        Loaders.settle(activity);
        shadowOf(activity).clickMenuItem(R.id.action_delete);
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Loaders.settle(activity);
        // A confirmed delete finishes the screen, leaves the deleted message as the latest toast,
        // and leaves no rows behind the period URI.
        assertTrue(activity.isFinishing());
        assertEquals(activity.getString(R.string.period_toast_period_deleted), ShadowToast.getTextOfLatestToast());
        try (Cursor cursor = activity.getContentResolver().query(periodUri, null, null, null, null)) {
            assertEquals(0, cursor.getCount());
        }
    }

    @Test
    public void hiddenCategoryLeavesListAndTotalsButNotTheStoredPeriodTotals() {
        PeriodActivity activity = open();
        ViewGroup chips = activity.findViewById(R.id.header_category_line);
        // Chips are found by their category name, used as the tag. Tapping Comfort hides that
        // category from the list and the totals.
        chips.findViewWithTag("Comfort").performClick();
        Loaders.settle(activity);

        ListView list = activity.findViewById(R.id.trip_list);
        assertEquals(2, list.getAdapter().getCount() - list.getHeaderViewsCount());
        // Without trip B, earnings are 10 + 3 = 13 over one counted trip. No cash remains, so the
        // cash group is hidden.
        assertEquals("$13.00", text(activity, R.id.earnings_textview));
        assertEquals("1", text(activity, R.id.trips_textview));
        assertEquals(View.GONE, activity.findViewById(R.id.cash_collected_group).getVisibility());
        // The stored period total still includes trip B's 20, because the filter only changes what
        // is shown.
        assertEquals(33f, periodValue(PeriodEntry.periodEarnings), 0.001f);
        // A hidden chip is dimmed to alpha 0.4, while shown chips keep alpha 1.
        assertEquals(0.4f, chips.findViewWithTag("Comfort").getAlpha(), 0f);
        assertEquals(1f, chips.findViewWithTag("X").getAlpha(), 0f);

        // With every category hidden the totals are empty, and the graph's zero line stays inside it.
        chips.findViewWithTag("X").performClick();
        Loaders.settle(activity);
        assertEquals("$0.00", text(activity, R.id.earnings_textview));
        assertEquals("00:00", text(activity, R.id.time_textview));
        assertEquals("$0.00", text(activity, R.id.earning_per_hour_textview));
        PeriodGraphic graph = activity.findViewById(R.id.period_graphic);
        // The canvas subclass records the start y of each drawLine call instead of drawing. The
        // first recorded line must lie strictly between 0 and the view's height.
        java.util.List<Float> lineYs = new java.util.ArrayList<>();
        graph.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(graph.getWidth(),
                graph.getHeight(), android.graphics.Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawLine(float startX, float startY, float stopX, float stopY, android.graphics.Paint paint) {
                lineYs.add(startY);
            }
        });
        assertTrue(lineYs.get(0) > 0 && lineYs.get(0) < graph.getHeight());
    }

    @Test
    public void aTripWithoutDistanceOrTimeShowsRatesOfZero() {
        // This mode-2 trip has zero distance and zero time and starts last, so it becomes the
        // newest row. Both of its rates have a zero divisor, yet the row must show 0.
        insertTrip(2, 0, "X", START + 9_000_000L, 3f, 1f, 0, 0, 0, 0, 0f);
        PeriodActivity activity = open();
        ListView list = activity.findViewById(R.id.trip_list);
        // After switching to the per-distance tile and settling, the rows show that rate. The unit
        // is read from the activity's distanceUnit, so the expected label matches whatever unit
        // the activity uses.
        activity.findViewById(R.id.top_info_earnings_per_dist).performClick();
        Loaders.settle(activity);
        assertEquals("$0.00/" + activity.distanceUnit, row(list).getText().toString());
        // 0 is the period's lowest rate, so the row takes the full red.
        assertEquals(android.graphics.Color.rgb(200, 0, 0), row(list).getCurrentTextColor());
        // The per-hour tile is read right away, without settling.
        activity.findViewById(R.id.top_info_earnings_per_hour).performClick();
        assertEquals("$0.00/h", row(list).getText().toString());
    }

    /** The value shown on the newest trip's row. */
    private static TextView row(ListView list) {
        // Builds a fresh row view with nothing to recycle, so it reflects the adapter's current
        // data and tile.
        return list.getAdapter().getView(list.getHeaderViewsCount(), null, list).findViewById(R.id.trip_income_textview);
    }

    @Test
    public void settingsResultRecalculatesFuelAndEarningsAndStoresTheGoal() {
        PeriodActivity activity = open();
        // The settings item starts its screen for a result and carries the period URI as data.
        shadowOf(activity).clickMenuItem(R.id.action_config);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(periodUri, request.intent.getData());

        // The settings activity is built from the exact intent the period screen sent, so it opens
        // the same period and shows its consumption of 12.
        ActivitySettingsDialog settings = Robolectric.buildActivity(ActivitySettingsDialog.class,
                request.intent).setup().get();
        EditText consumption = settings.findViewById(R.id.fuel_consumption);
        assertEquals("12.0", consumption.getText().toString());
        ((EditText) settings.findViewById(R.id.fuel_price)).setText("3");
        ((TabHost) settings.findViewById(R.id.initial_tabs)).setCurrentTabByTag("tab_goal");
        EditText trips = settings.findViewById(R.id.goal_trips);
        trips.requestFocus();
        trips.setText("8");
        settings.findViewById(R.id.save_button).performClick();
        assertTrue(settings.isFinishing());

        // The settings result is passed back to the period screen by hand; this result is what
        // leads to the recalculation checked below.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(settings).getResultIntent());
        Loaders.settle(activity);

        // Fuel is 0.01 * distance * price / consumption: trip A 20 * 3 / 12 = 5, so its
        // earnings become 10 + 2 - 5 = 7; trip B 10 * 3 / 12 = 2.5 and 20 + 1 - 2.5 = 18.5.
        assertEquals(5f, tripValue(tripA, TripEntry.tripToFuel), 0.001f);
        assertEquals(7f, tripValue(tripA, TripEntry.tripEarnings), 0.001f);
        assertEquals(18.5f, tripValue(tripB, TripEntry.tripEarnings), 0.001f);
        // The new price is stored as the period's fuel cost, with the goal of 8 trips stored
        // beside it.
        assertEquals(3f, periodValue(PeriodEntry.periodFuelCost), 0f);
        assertEquals(8f, periodValue(PeriodEntry.periodGoalTrips), 0f);
        // The cancelled trip's 1 km now costs 0.25 too: 7 + 18.5 + 2.75.
        assertEquals("$28.25", text(activity, R.id.earnings_textview));
    }

    @Test
    public void whileRecordingTheRunningServiceDeletesThePeriodAndSettingsAreHidden() {
        // A recording service is started for trip B and then listed as running through the
        // ActivityManager shadow, so a query for running services finds it.
        Intent start = new Intent(RuntimeEnvironment.getApplication(), LocationServiceGoogle.class)
                .setData(ContentUris.withAppendedId(TripEntry.tripUri, tripB));
        LocationServiceGoogle service = Robolectric.buildService(LocationServiceGoogle.class, start)
                .create().startCommand(0, 1).get();
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(service, LocationServiceGoogle.class);
        shadowOf((ActivityManager) service.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(java.util.Collections.singletonList(running));

        PeriodActivity activity = open();
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        // While that service is listed as running, the settings item is hidden.
        assertFalse(menu.findItem(R.id.action_config).isVisible());

        shadowOf(activity).clickMenuItem(R.id.action_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming the delete leaves the screen open, yet the period row is gone from the
        // provider.
        assertFalse(activity.isFinishing());
        try (Cursor cursor = activity.getContentResolver().query(periodUri, null, null, null, null)) {
            assertEquals(0, cursor.getCount());
        }
    }

    @Test
    public void mainScreenStartsAndListsAfterTheCashTileWasChosen() {
        // The cash tile saves index 7 in last_values. The main screen then opens with that choice,
        // and its value spinner's selection must stay within the spinner's items.
        open().findViewById(R.id.top_info_cash).performClick();
        assertEquals(7, RuntimeEnvironment.getApplication().getSharedPreferences("last_values", 0).getInt("value_to_view", -1));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Loaders.settle(main);
        // The single period from setup is the only row in the main list.
        assertEquals(1, ((ListView) main.findViewById(R.id.main_period_list)).getAdapter().getCount());
        Spinner spinner = main.findViewById(R.id.main_value_spinner);
        assertTrue(spinner.getSelectedItemPosition() < spinner.getCount());
    }

    /** Opens the trip screen from the period screen's row of the given trip. */
    private TripActivity openTrip(long id) {
        PeriodActivity period = open();
        ListView list = period.findViewById(R.id.trip_list);
        // Scans the trip rows for the one whose item id matches and clicks it. The click starts
        // TripActivity, and that intent is then used to build the trip screen.
        for (int position = list.getHeaderViewsCount(); position < list.getAdapter().getCount(); position++) {
            if (list.getAdapter().getItemId(position) == id) list.performItemClick(null, position, id);
        }
        TripActivity trip = Robolectric.buildActivity(TripActivity.class, shadowOf(period).getNextStartedActivity()).setup().get();
        Loaders.settle(trip);
        return trip;
    }

    /** Steps to the previous or next trip, leaving unsaved values behind when asked. */
    private static void step(TripActivity trip, int button) {
        trip.findViewById(button).performClick();
        AlertDialog save = (AlertDialog) ShadowDialog.getLatestDialog();
        // Presses the negative button only if the latest dialog is still showing. This skips an
        // older dialog that is already closed and steps on without saving.
        if (save != null && save.isShowing()) save.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Loaders.settle(trip);
    }

    @Test
    public void steppingFromATripWithoutPathShowsTheMapOfATripWithOne() {
        TripActivity trip = openTrip(tripB);
        // Trip B has no stored route, so its map frame is hidden.
        assertEquals(View.GONE, trip.findViewById(R.id.trip_activity_framelayout2).getVisibility());
        // Previous goes to trip A, the earlier trip, whose route was set in setup, so the map
        // frame and path map are shown.
        step(trip, R.id.trip_previous_button);
        assertEquals(View.VISIBLE, trip.findViewById(R.id.trip_activity_framelayout2).getVisibility());
        assertEquals(View.VISIBLE, trip.findViewById(R.id.trip_path_map_layout).getVisibility());
    }

    @Test
    @Config(shadows = ReceiptActivityTest.OneAddressGeocoder.class)
    public void steppingToATripWithOneOnTripPointShowsNoDestination() {
        ContentValues onePoint = new ContentValues();
        // Trip B's route is replaced with the shorter encoded value that the test name treats as a
        // single on-trip point.
        onePoint.put(TripEntry.tripPath, "_p~iF~ps|U");
        RuntimeEnvironment.getApplication().getContentResolver().update(
                ContentUris.withAppendedId(TripEntry.tripUri, tripB), onePoint, null, null);
        TripActivity trip = openTrip(tripA);
        // The address lookups the trip screen started are run by hand, with the geocoder shadowed
        // by ReceiptActivityTest.OneAddressGeocoder; other started services are skipped. The wait
        // below lasts until trip A's destination shows an address.
        for (Intent lookup; (lookup = shadowOf(trip).getNextStartedService()) != null; ) {
            if (!FetchAddressIntentService.class.getName().equals(lookup.getComponent().getClassName())) continue;
            Robolectric.buildService(FetchAddressIntentService.class, lookup).create().get().onStart(lookup, 1);
        }
        TripActivityTest.idleUntil(() -> text(trip, R.id.trip_destination).equals("1 Main St"));
        // Stepping on to trip B, whose path now has only that one point, leaves its destination
        // empty.
        step(trip, R.id.trip_next_button);
        assertEquals("", text(trip, R.id.trip_destination));
    }
}
