/*
 * Drives CategoriesActivity through its views and checks what it wrote back through the
 * ContentResolver. Helpers seed category, period and trip rows directly in the provider. They also
 * find a category row by its name tag, open its popup menu, press dialog buttons and submit a name
 * with the done key. The list lives in scrollLayout, whose last child is not a category row but
 * the one clicked to add, so every count is categories plus one. Results arrive asynchronously, so
 * tests poll with waitFor before reading columns back.
 */
package com.syvabex.driverearnings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.syvabex.driverearnings.data.Contract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.util.function.BooleanSupplier;

import uberapi.ProductsServer;

@RunWith(RobolectricTestRunner.class)
public class CategoriesActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();
    private ActivityController<CategoriesActivity> controller;
    private CategoriesActivity activity;

    /**
     * Up to 500 rounds of looper idle plus a 10 ms real sleep, about five seconds. It ends with an
     * assert, so a condition never met fails instead of hanging.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Arguments alternate column name and value. Every value is stored as its String.valueOf text,
     * for example 0.3 as "0.3", leaving typing to the provider. Returns the id parsed from the
     * returned row uri.
     */
    private long insert(Uri uri, Object... columnsAndValues) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            values.put((String) columnsAndValues[i], String.valueOf(columnsAndValues[i + 1]));
        }
        return ContentUris.parseId(resolver.insert(uri, values));
    }

    /**
     * Every seeded category has the same fares: base 2, minimum 12, 0.3 a minute, 1 per distance
     * unit, fee 25, booking 1, cancel 5. The recalculation test's expected figures follow from
     * these.
     */
    private long category(String name) {
        return insert(Contract.CategoryEntry.categoryUri, "category_name", name, "category_base_fare", 2,
                "category_min_fare", 12, "category_per_minute", 0.3, "category_per_distance", 1,
                "category_uber_fee", 25, "category_booking_fee", 1, "category_cancel_fee", 5);
    }

    /**
     * Returns null when the id has no row, which is how deletions are checked. The column is read
     * as text whatever its stored type.
     */
    private String value(Uri uri, long id, String column) {
        try (Cursor cursor = resolver.query(ContentUris.withAppendedId(uri, id), null, null, null, null)) {
            return cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndexOrThrow(column)) : null;
        }
    }

    /**
     * Only for rows that exist: for a missing row, value returns null and Float.parseFloat throws.
     */
    private float num(Uri uri, long id, String column) {
        return Float.parseFloat(value(uri, id, column));
    }

    private ViewGroup rows() {
        return activity.findViewById(R.id.scrollLayout);
    }

    /**
     * Skips the trailing add child and matches on the tag stored under CATEGORY_NAME on each row's
     * baseLayout, not on the visible text. Throws AssertionError when no row has that name.
     */
    private View row(String name) {
        for (int i = 0; i < rows().getChildCount() - 1; i++) {
            View base = rows().getChildAt(i).findViewById(R.id.baseLayout);
            if (name.equals(base.getTag(R.id.CATEGORY_NAME))) return base;
        }
        throw new AssertionError("no row " + name);
    }

    /**
     * start(0) waits for just the trailing child.
     */
    private void start(int categories) throws InterruptedException {
        controller = Robolectric.buildActivity(CategoriesActivity.class).setup();
        activity = controller.get();
        waitFor(() -> rows().getChildCount() == categories + 1);
    }

    /**
     * Clicks the row's menu icon, takes the latest popup Robolectric recorded and fires its
     * listener for each item whose title equals the given string. If no item matches, nothing is
     * clicked. The idle runs what the listener posted.
     */
    private void menu(String rowName, int title) {
        row(rowName).findViewById(R.id.menuImageView).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < popup.getMenu().size(); i++) {
            MenuItem item = popup.getMenu().getItem(i);
            if (item.getTitle().equals(context.getString(title))) {
                shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Cast to the appcompat AlertDialog, so the latest dialog shown must be of that kind.
     */
    private AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void press(int button) {
        dialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Sets the row's name field and fires IME_ACTION_DONE as the keyboard's done key would. The
     * new name may equal the old one.
     */
    private void rename(String rowName, String newName) {
        EditText name = row(rowName).findViewById(R.id.categoryNameEditText);
        name.setText(newName);
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void editsFeesSetsDefaultAndDeletes() throws Exception {
        long car = category("Car");
        long van = category("Van");
        start(2);
        // Back from another screen, the redelivered categories are listed again.
        controller.pause().resume();
        waitFor(() -> rows().getChildCount() == 3);
        // The first click opens the fee editor for Car. The second click, after editing, is
        // followed directly by reads of the saved values.
        row("Car").performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.editFieldsScrollView).getVisibility());
        EditText baseFare = activity.findViewById(R.id.baseFareEditText);
        baseFare.requestFocus();
        // Each field gets focus before its text changes, as typing into it would.
        baseFare.setText("3.5");
        EditText cancelFee = activity.findViewById(R.id.cancelFeeEditText);
        cancelFee.requestFocus();
        // An emptied field is stored as -1, while an untouched one such as the minimum fare keeps
        // its seeded 12.
        cancelFee.setText("");
        row("Car").performClick();
        assertEquals(3.5f, num(Contract.CategoryEntry.categoryUri, car, "category_base_fare"), 0f);
        assertEquals(-1f, num(Contract.CategoryEntry.categoryUri, car, "category_cancel_fee"), 0f);
        assertEquals(12f, num(Contract.CategoryEntry.categoryUri, car, "category_min_fare"), 0f);

        // Choosing default stores Van's id under default_category_id in last_values and shows the
        // check on the row's parent.
        menu("Van", R.string.category_default_category);
        assertEquals(van, context.getSharedPreferences("last_values", 0).getLong("default_category_id", 0));
        assertEquals(View.VISIBLE, ((View) row("Van").getParent()).findViewById(R.id.defaultCheck).getVisibility());
        // Deleting the default category removes its row from list and provider. The -1 fallback in
        // the read shows the key is then set to 0, not removed.
        menu("Van", R.string.category_delete);
        press(AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> rows().getChildCount() == 2);
        assertEquals(null, value(Contract.CategoryEntry.categoryUri, van, "category_name"));
        assertEquals(0, context.getSharedPreferences("last_values", 0).getLong("default_category_id", -1));
    }

    @Test
    public void renamingToATakenNameReplacesOnYesAndRestoresOnNo() throws Exception {
        long car = category("Car");
        long van = category("Van");
        category("Bus");
        // A trip recorded under Car, to see whether a rename reaches trips.
        long carTrip = insert(Contract.TripEntry.tripUri, "period_id", 1, "trip_category_name", "Car");
        start(3);
        menu("Bus", R.string.category_rename);
        rename("Bus", "Car");
        // The clash dialog formats the taken name into category_exists_message.
        assertEquals(context.getString(R.string.category_exists_message, "Car"),
                ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        // No keeps both categories and puts Bus back into the field.
        press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("Bus", ((EditText) row("Bus").findViewById(R.id.categoryNameEditText)).getText().toString());

        menu("Car", R.string.category_rename);
        rename("Car", "Van");
        // Yes replaces the Van row (its id no longer resolves), renames Car's row to Van and
        // carries the new name into Car's trips. That leaves two categories plus the trailing
        // child.
        press(AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> rows().getChildCount() == 3);
        assertEquals(null, value(Contract.CategoryEntry.categoryUri, van, "category_name"));
        assertEquals("Van", value(Contract.CategoryEntry.categoryUri, car, "category_name"));
        assertEquals("Van", value(Contract.TripEntry.tripUri, carTrip, "trip_category_name"));
    }

    @Test
    public void recalculatesTheCategoryTripsAndTheirPeriodsEarnings() throws Exception {
        category("Car");
        // Both periods start at 0, so their final earnings come only from recalculation.
        long first = insert(Contract.PeriodEntry.periodUri, "period_earnings", 0);
        long second = insert(Contract.PeriodEntry.periodUri, "period_earnings", 0);
        // 2.00 + 600 s at 0.30 a minute + 500 (tens of meters) at 1.00 = 10.00, raised to the 12.00 minimum.
        long trip = insert(Contract.TripEntry.tripUri, "period_id", first, "trip_mode", 0, "trip_on_trip_time", 600,
                "trip_on_trip_dist", 500, "trip_fare", 10, "trip_surge_rate", 10, "trip_to_uber", 2.5,
                "trip_earnings", 7.5, "trip_category_name", "Car");
        // A trip in another category stays as it is. Its 4.00 still counts in the first period:
        // 9.00 + 4.00 = 13.00.
        insert(Contract.TripEntry.tripUri, "period_id", first, "trip_mode", 0, "trip_fare", 5, "trip_earnings", 4,
                "trip_category_name", "Other");
        long canceled = insert(Contract.TripEntry.tripUri, "period_id", second, "trip_mode", 2, "trip_fare", 3,
                "trip_to_uber", 0.75, "trip_earnings", 2.25, "trip_category_name", "Car");
        start(1);
        menu("Car", R.string.category_recalculate);
        press(AlertDialog.BUTTON_POSITIVE);
        // The done message carries 2, the count of Car trips, normal and canceled, which excludes
        // the Other trip.
        String done = context.getString(R.string.category_dialog_recalculation_done, 2);
        // The done text replaces the dialog message only once recalculation finishes, so the
        // message is polled and may be null meanwhile.
        waitFor(() -> {
            TextView message = dialog().findViewById(android.R.id.message);
            return message != null && done.equals(message.getText().toString());
        });
        // Fare 12.00, of which the 25 percent fee is 3.00, leaving 9.00 earned.
        assertEquals(12.0f, num(Contract.TripEntry.tripUri, trip, "trip_fare"), 0.001f);
        assertEquals(3.0f, num(Contract.TripEntry.tripUri, trip, "trip_to_uber"), 0.001f);
        assertEquals(9.0f, num(Contract.TripEntry.tripUri, trip, "trip_earnings"), 0.001f);
        assertEquals(13.0f, num(Contract.PeriodEntry.periodUri, first, "period_earnings"), 0.001f);
        // A canceled trip takes the cancellation fee: 2.25 - 3.00 + 5.00 + 0.75 - 1.25.
        assertEquals(3.75f, num(Contract.TripEntry.tripUri, canceled, "trip_earnings"), 0.001f);
        // The second period holds only the canceled trip, so its earnings equal that trip's.
        assertEquals(3.75f, num(Contract.PeriodEntry.periodUri, second, "period_earnings"), 0.001f);
    }

    @Test
    public void addsNearbyProductsFromTheProductsApiAndABlankCategory() throws Exception {
        // Port 0 lets the stub server pick a free port. It serves products from the csv, and the
        // finally block stops it.
        ProductsServer server = new ProductsServer(0, new File("stubs/uberapi/products.csv"));
        try {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("uber_products_url",
                    "http://127.0.0.1:" + server.getPort() + "/v1.2/products").apply();
            // Grants location and sets a last known GPS fix stamped with the current elapsed time,
            // so the activity has a position for the products request.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
            Location here = new Location(LocationManager.GPS_PROVIDER);
            here.setLatitude(-23.55);
            here.setLongitude(-46.63);
            here.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE))
                    .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
            start(0);
            // Three products from the stub, followed by the blank-category entry.
            String[] expected = {"UberX", "Comfort", "Black", context.getString(R.string.category_blank)};
            // p runs 1 then 0, adding Comfort first and UberX second, so Comfort gets the lower id
            // and comes first in the _id-ordered query below.
            for (int p = 1; p >= 0; p--) {
                int pick = p;
                rows().getChildAt(rows().getChildCount() - 1).performClick();
                waitFor(() -> dialog() != null && dialog().isShowing() && dialog().getListView() != null);
                assertEquals(expected.length, dialog().getListView().getAdapter().getCount());
                for (int i = 0; i < expected.length; i++) {
                    assertEquals(expected[i], dialog().getListView().getAdapter().getItem(i).toString());
                }
                dialog().getListView().performItemClick(null, pick, pick);
                String name = expected[pick];
                // Each pick adds a row: 2 children after Comfort, 3 after UberX.
                waitFor(() -> rows().getChildCount() == 3 - pick);
                // Each new row is confirmed by submitting its name unchanged with the done action.
                rename(name, name);
            }
            // Comfort came without prices in the list and was priced through its own endpoint.
            try (Cursor cursor = resolver.query(Contract.CategoryEntry.categoryUri, null, null, null, "_id")) {
                assertTrue(cursor.moveToFirst());
                // Fields are name, base, minimum, per minute, per distance, uber fee, booking,
                // cancel and currency. The fee reads -1.0, the same value an emptied fee field
                // saves.
                assertEquals("Comfort|2.6|8.0|0.32|1.65|-1.0|0.9|7.0|BRL", rowText(cursor));
                assertTrue(cursor.moveToNext());
                assertEquals("UberX|2.0|6.5|0.26|1.4|-1.0|0.75|6.0|BRL", rowText(cursor));
            }
            rows().getChildAt(rows().getChildCount() - 1).performClick();
            waitFor(() -> dialog() != null && dialog().isShowing() && dialog().getListView() != null
                    && dialog().getListView().getAdapter().getCount() == 4);
            // Index 3 is the blank-category entry.
            dialog().getListView().performItemClick(null, 3, 3);
            waitFor(() -> rows().getChildCount() == 4);
            // The blank category is submitted without a name; the query below then finds it under
            // the name 1 with a base fare of -1.
            rename("", "");
            try (Cursor cursor = resolver.query(Contract.CategoryEntry.categoryUri, null,
                    "category_name=?", new String[]{"1"}, null)) {
                assertTrue(cursor.moveToFirst());
                assertEquals(-1f, cursor.getFloat(cursor.getColumnIndexOrThrow("category_base_fare")), 0f);
            }
        } finally {
            server.stop();
        }
    }

    /**
     * Joins name, the seven fee columns as floats and the currency code with '|'. Floats print
     * through Float.toString, so a stored 2 reads 2.0.
     */
    private static String rowText(Cursor c) {
        StringBuilder text = new StringBuilder(c.getString(c.getColumnIndexOrThrow("category_name")));
        for (String column : new String[]{"category_base_fare", "category_min_fare", "category_per_minute",
                "category_per_distance", "category_uber_fee", "category_booking_fee", "category_cancel_fee"}) {
            text.append('|').append(c.getFloat(c.getColumnIndexOrThrow(column)));
        }
        return text.append('|').append(c.getString(c.getColumnIndexOrThrow("category_currency_code"))).toString();
    }
}
