/*
 * Manages the list of fare categories stored through the content provider, and edits the selected
 * category's fares and fees in a shared panel of fields. Rows are rebuilt from a cursor loader,
 * and each row keeps its stored values as view tags, which selection, saving and recalculation
 * read back. A new category starts with a location lookup that feeds nearby Uber products into a
 * picker, or falls back to a blank category. The picked product's prices are inserted as a new
 * row, which is then opened for renaming. Recalculation rewrites the fares and earnings of every
 * trip filed under the category's name on a background task, then re-totals the earnings of each
 * period those trips belong to.
 */
package com.syvabex.driverearnings

import android.app.Activity
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.IntentSender
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.database.Cursor
import android.graphics.drawable.ColorDrawable
import android.location.Location
import android.net.ConnectivityManager
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.preference.PreferenceManager
import android.provider.BaseColumns
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.PopupMenu
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.loader.app.LoaderManager
import androidx.loader.content.CursorLoader
import androidx.loader.content.Loader
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsStatusCodes
import com.uber.sdk.android.core.UberSdk
import com.uber.sdk.core.client.SessionConfiguration
import com.syvabex.driverearnings.data.Contract
import com.syvabex.driverearnings.uber.UberPriceLoader
import com.syvabex.driverearnings.uber.UberProduct
import com.syvabex.driverearnings.uber.UberProductLoader
import com.syvabex.driverearnings.utils.CategoryEditText
import com.syvabex.driverearnings.utils.NumberUtils
import java.lang.ref.WeakReference
import java.text.NumberFormat
import java.util.Currency
import java.util.Locale
import kotlin.math.max

/**
 * Uses loader id 0 for the category cursor, id 1 for nearby products and id 2 for one product's
 * price details; onPause tears down only id 1.
 */
class CategoriesActivity : AppCompatActivity(), LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Maps each shown category name to its row id, filled on every cursor load. Rename and delete
     * look names up here, so a just-inserted category is left out to keep it from clashing with
     * itself.
     */
    private val categoryIds: HashMap<String, Long> = HashMap()
    private lateinit var distanceUnit: String
    private lateinit var currencyFormat: NumberFormat
    private lateinit var locationRequest: LocationRequest
    private lateinit var prefs: SharedPreferences
    private lateinit var fusedLocationClient: FusedLocationProviderClient
    private var locationCallback: LocationCallback? = null
    /**
     * Zero means no row is selected. Field edits are written back to this id by
     * saveSelectedChanges.
     */
    private var selectedCategoryId: Long = 0L
    /**
     * Persisted under "default_category_id" in the "last_values" preferences. Zero means no
     * default.
     */
    private var defaultCategoryId: Long = 0L
    /**
     * Id of the row inserted from the picker. It is non-zero only until the next onLoadFinished
     * pass, which selects that row, starts renaming it and then resets this to zero.
     */
    private var addedCategoryId: Long = 0L
    /**
     * Set from the launching intent. When true, the first cursor load reports RESULT_OK and goes
     * straight to the add-category flow.
     */
    private var startedWithNoCategory: Boolean = false
    /**
     * False while a location or product lookup is in progress. Setting it to true makes late
     * location fixes and product results get ignored instead of opening the picker after the user
     * has moved on.
     */
    private var loadFinished: Boolean = false
    /**
     * True while a row's name editor is open. Tapping a row's menu icon then commits the rename by
     * moving focus away, instead of opening the menu.
     */
    private var renaming: Boolean = false
    /**
     * Set by RecalcTask while it runs. Row clicks, menu taps and the add row ignore input until it
     * is cleared.
     */
    private var recalculating: Boolean = false
    private var selectedView: View? = null
    private var currentEditText: EditText? = null
    /**
     * Set by the shared text watcher on any field edit and cleared when saveSelectedChanges runs,
     * so a write happens only after something was typed.
     */
    private var hasPendingChanges: Boolean = false
    private var recalcProgressBar: ProgressBar? = null
    private var loadingBar: ProgressBar? = null

    /**
     * Runs after the fine location permission prompt. If permission is denied, the picker opens
     * with only the blank-category entry, followed by a tip explaining why no products were
     * listed.
     */
    private val permissionLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted) {
                requestLocationOrFail()
            } else {
                // Passing null gives a picker whose sole entry is the blank category.
                showCategoryPicker(null)
                showTip(R.string.category_no_permission_location)
            }
        }

    /**
     * Receives the result of the system dialog that asks to turn on location settings. Result
     * codes other than OK and CANCELED are ignored, which leaves the loading bar in its current
     * state.
     */
    private val resolutionLauncher: ActivityResultLauncher<IntentSenderRequest> =
        registerForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) { result ->
            when (result.resultCode) {
                // Settings are now adequate, so updates are requested directly without checking
                // the settings again.
                Activity.RESULT_OK -> requestLocationUpdates()
                Activity.RESULT_CANCELED -> {
                    hideLoadingAndShowAddDialog()
                    showTip(R.string.category_no_device_location)
                }
            }
        }


    /**
     * The order of these steps matters. loadPreferences must run before setupCurrencyFields and
     * updateDistanceUnitLabel, because those read currencyFormat and distanceUnit, which are
     * lateinit fields.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_categories)
        initUberSdk()
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)

        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)

        loadPreferences()

        // The add-category flow is started from onLoadFinished rather than here, so the row list
        // and the add row exist before the picker shows.
        startedWithNoCategory = intent.getBooleanExtra("no_category_yet", false)
        prefs = getSharedPreferences("last_values", Context.MODE_PRIVATE)
        defaultCategoryId = prefs.getLong("default_category_id", 0L)

        setupCurrencyFields()
        updateDistanceUnitLabel()
        setupScrollTouch()
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }


    /**
     * Stops any pending location updates and marks loading as finished, so a product result that
     * still arrives will not open the picker. It also drops the products loader so it is not
     * redelivered on resume, and writes unsaved field edits before the activity leaves the
     * foreground.
     */
    override fun onPause() {
        if (this::fusedLocationClient.isInitialized && locationCallback != null) {
            fusedLocationClient.removeLocationUpdates(locationCallback!!)
        }
        loadFinished = true
        loadingBar?.visibility = View.GONE
        LoaderManager.getInstance(this).destroyLoader(1)
        saveSelectedChanges()
        super.onPause()
    }


    override fun onResume() {
        super.onResume()
        // initLoader reuses the existing category loader if there is one, and its cursor is
        // delivered to onLoadFinished again.
        LoaderManager.getInstance(this).initLoader(0, null, this)
    }


    /**
     * Queries every category with no projection, selection or sort order, so rows appear in
     * whatever order the provider returns them.
     */
    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor> {
        return CursorLoader(
            this@CategoriesActivity,
            Contract.CategoryEntry.categoryUri!!,
            null, null, null, null
        )
    }


    /**
     * Rebuilds every row from scratch on each load. Row settings are kept as view tags, which
     * later code reads back instead of querying again. Fees below zero mean "not set". A cursor
     * redelivered on resume is read again from its first row.
     */
    override fun onLoadFinished(loader: Loader<Cursor>, cursor: Cursor) {
        // Both the name map and the row views are rebuilt in full, so nothing from the previous
        // load survives.
        categoryIds.clear()
        findViewById<LinearLayout>(R.id.scrollLayout).removeAllViews()
        cursor.moveToPosition(-1)
        while (cursor.moveToNext()) {
            val categoryIdIndex = cursor.getColumnIndex(BaseColumns._ID)
            val categoryNameIndex = cursor.getColumnIndex("category_name")
            val categoryBaseFareIndex = cursor.getColumnIndex("category_base_fare")
            val categoryMinFareIndex = cursor.getColumnIndex("category_min_fare")
            val categoryPerMinuteIndex = cursor.getColumnIndex("category_per_minute")
            val categoryPerDistanceIndex = cursor.getColumnIndex("category_per_distance")
            val categoryUberFeeIndex = cursor.getColumnIndex("category_uber_fee")
            val categoryBookingFeeIndex = cursor.getColumnIndex("category_booking_fee")
            val categoryCancelFeeIndex = cursor.getColumnIndex("category_cancel_fee")
            val categoryCurrencyCodeIndex =
                cursor.getColumnIndex("category_currency_code")

            val categoryName = cursor.getString(categoryNameIndex)
            val categoryId = cursor.getLong(categoryIdIndex)
            // The newly added row is kept out of the name map so that its first rename is not
            // reported as a duplicate of itself.
            if (categoryId != addedCategoryId) {
                categoryIds.put(categoryName, categoryId)
            }

            val categoryView: View = layoutInflater.inflate(
                R.layout.category_item_editable, findViewById<LinearLayout>(R.id.scrollLayout), false
            )
            val editableGroup = categoryView as ViewGroup
            val baseLayout = editableGroup.getChildAt(0)

            val categoryNameEditText = baseLayout.findViewById<CategoryEditText>(R.id.categoryNameEditText)
            categoryNameEditText.setText(categoryName)
            categoryNameEditText.visibility = View.GONE

            val categoryNameTextView = baseLayout.findViewById<TextView>(R.id.categoryName)
            categoryNameTextView.text = categoryName
            categoryNameTextView.visibility = View.VISIBLE

            // These tags are the row's stored values. saveSelectedChanges compares the fields
            // against them to decide which columns changed.
            baseLayout.setTag(R.id.CATEGORY_ID, categoryId)
            baseLayout.setTag(R.id.CATEGORY_NAME, cursor.getString(categoryNameIndex))
            baseLayout.setTag(R.id.CATEGORY_BASE_FARE, cursor.getFloat(categoryBaseFareIndex))
            baseLayout.setTag(R.id.CATEGORY_MIN_FARE, cursor.getFloat(categoryMinFareIndex))
            baseLayout.setTag(R.id.CATEGORY_PER_MINUTE, cursor.getFloat(categoryPerMinuteIndex))
            baseLayout.setTag(R.id.CATEGORY_PER_DISTANCE, cursor.getFloat(categoryPerDistanceIndex))
            baseLayout.setTag(R.id.CATEGORY_UBER_FEE, cursor.getFloat(categoryUberFeeIndex))
            baseLayout.setTag(R.id.CATEGORY_BOOKING_FEE, cursor.getFloat(categoryBookingFeeIndex))
            baseLayout.setTag(R.id.CATEGORY_CANCEL_FEE, cursor.getFloat(categoryCancelFeeIndex))
            baseLayout.setTag(R.id.CATEGORY_CURRENCY_CODE, cursor.getString(categoryCurrencyCodeIndex))
            // Marks the row as just inserted. On a cancelled or refused duplicate rename, such a
            // row is deleted instead of being reverted to its old name.
            baseLayout.setTag(R.id.CATEGORY_ADDED, categoryId == addedCategoryId)

            // A pending newly added row takes precedence over the remembered selection, and it is
            // opened straight into renaming.
            if (addedCategoryId != 0L) {
                if (addedCategoryId == categoryId) {
                    selectCategoryView(baseLayout, true)
                }
            } else if (selectedCategoryId == categoryId) {
                selectView(baseLayout)
            }

            // A tap selects the row, or clears the selection if the row is already selected; taps
            // are ignored while a recalculation runs.
            baseLayout.setOnClickListener { v: View? -> if (!recalculating) onCategoryClicked(v!!) }

            baseLayout.findViewById<ImageView>(R.id.menuImageView).setOnClickListener { v: View? ->
                if (recalculating) return@setOnClickListener
                // The icon's parent is the row's base layout, which carries the tags. Its parent
                // in turn is the outer row group that holds the default marker.
                val clickedLayout = v!!.getParent() as View
                selectView(clickedLayout)
                // While a rename is open, a tap on the icon only moves focus to the row group. The
                // name editor then loses focus, which runs commitRename, and no menu is shown.
                if (renaming) {
                    (clickedLayout.getParent() as View).requestFocus()
                    hideKeyboard()
                    return@setOnClickListener
                }
                // Menu items are added without ids, so the click handler identifies each item by
                // comparing its title with the same string resources.
                val menu = PopupMenu(this@CategoriesActivity, v)
                val defaultItem = menu.getMenu().add(R.string.category_default_category)
                defaultItem.isCheckable = true
                defaultItem.isChecked =
                    clickedLayout.getTag(R.id.CATEGORY_ID) as Long == defaultCategoryId
                menu.getMenu().add(R.string.category_rename)
                menu.getMenu().add(R.string.category_recalculate)
                menu.getMenu().add(R.string.category_delete)
                menu.setOnMenuItemClickListener { menuItem ->
                    val title = menuItem.title
                    // Toggles the default flag. Unchecking it clears the default. Checking it
                    // hides every other row's marker, shows this row's marker and stores this
                    // row's id.
                    if (title == getString(R.string.category_default_category)) {
                        if (menuItem.isChecked) {
                            (clickedLayout.getParent() as View).findViewById<TextView>(R.id.defaultCheck)
                                .setVisibility(View.INVISIBLE)
                            defaultCategoryId = 0L
                            menuItem.setChecked(false)
                        } else {
                            if (defaultCategoryId != 0L) {
                                // The last child of the list is the add row, which has no default
                                // marker, so it is excluded from the loop.
                                val categoryCount =
                                    findViewById<LinearLayout>(R.id.scrollLayout).getChildCount() - 1
                                for (i in 0 until categoryCount) {
                                    findViewById<LinearLayout>(R.id.scrollLayout).getChildAt(i)
                                        .findViewById<TextView>(R.id.defaultCheck).setVisibility(View.INVISIBLE)
                                }
                            }
                            (clickedLayout.getParent() as View).findViewById<TextView>(R.id.defaultCheck)
                                .setVisibility(View.VISIBLE)
                            defaultCategoryId = clickedLayout.getTag(R.id.CATEGORY_ID) as Long
                            menuItem.setChecked(true)
                        }
                        // The default id is persisted on every toggle, so it survives restarts and
                        // the next cursor load.
                        prefs.edit().putLong("default_category_id", defaultCategoryId).apply()
                        return@setOnMenuItemClickListener true
                    } else if (title == getString(R.string.category_rename)) {
                        startRenaming()
                        return@setOnMenuItemClickListener true
                    } else if (title == getString(R.string.category_recalculate)) {
                        // Pending field edits are written first. The recalculation reads the field
                        // tags directly, so the stored category then matches what is used.
                        saveSelectedChanges()
                        showRecalculateDialog()
                        return@setOnMenuItemClickListener true
                    } else if (title == getString(R.string.category_delete)) {
                        showDeleteDialog()
                        return@setOnMenuItemClickListener true
                    }
                    false
                }
                menu.show()
            }

            // Child 1 of the row group is the default marker, the same view as defaultCheck.
            if (categoryId == defaultCategoryId) {
                editableGroup.getChildAt(1).visibility = View.VISIBLE
            }
            findViewById<LinearLayout>(R.id.scrollLayout).addView(editableGroup)
        }
        // The add row is appended last. Every loop over rows relies on this, taking childCount - 1
        // as the number of category rows.
        val addCategoryView: View = layoutInflater.inflate(
            R.layout.category_item_add, findViewById<LinearLayout>(R.id.scrollLayout), false
        )
        addCategoryView.setOnClickListener { v: View? ->
            Log.e("oie", "addItem click")
            if (recalculating) return@setOnClickListener
            // The loading bar is taken from the add row on its first tap. Until then, loadingBar
            // is null and the show and hide calls on it do nothing.
            if (loadingBar == null) loadingBar = v!!.findViewById(R.id.loadingBar)
            requestLocation()
        }
        findViewById<LinearLayout>(R.id.scrollLayout).addView(addCategoryView)
        // Cleared after the loop, so the added row gets its special treatment in only one load.
        addedCategoryId = 0L
        // Runs once per launch with the flag set. The flag is cleared, so later reloads do not
        // reopen the flow.
        if (startedWithNoCategory) {
            setResult(RESULT_OK, intent)
            startedWithNoCategory = false
            requestLocation()
        }
    }


    override fun onLoaderReset(loader: Loader<Cursor>) {
    }


    /**
     * Initializes the Uber SDK's session configuration once per activity creation. The product
     * loaders in this file get their data from productsUrl rather than from this session.
     */
    private fun initUberSdk() {
        UberSdk.initialize(
            SessionConfiguration.Builder()
                .setClientId("YOUR_UBER_CLIENT_ID")
                .setServerToken("YOUR_UBER_SERVER_TOKEN")
                .build()
        )
    }


    /**
     * The products endpoint is a setting, so a run can point it at the local replacement server
     * in stubs/. The Uber host is the default.
     */
    private fun productsUrl(): String =
        PreferenceManager.getDefaultSharedPreferences(this)
            .getString("uber_products_url", null) ?: "https://api.uber.com/v1.2/products"


    /**
     * Reads the distance unit and currency settings. For the currency, a setting other than the
     * auto value is split into language and country. For example, "en_US" gives Locale("en",
     * "US"), taking characters 0 to 1 and everything from index 3 onward.
     */
    private fun loadPreferences() {
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        distanceUnit = sharedPreferences.getString(
            getString(R.string.settings_distance_unit_key),
            getString(R.string.settings_distance_unit_default)
        ) ?: getString(R.string.settings_distance_unit_default)
        val currency = sharedPreferences.getString(
            getString(R.string.settings_currency_key),
            getString(R.string.settings_currency_default)
        ) ?: getString(R.string.settings_currency_default)
        // The auto value uses the device locale, so amounts follow the phone's regional format.
        val finalLocale =
            if (currency == getString(R.string.settings_currency_auto_value)) Locale.getDefault()
            else Locale(currency.substring(0, 2), currency.substring(3))
        currencyFormat = NumberFormat.getCurrencyInstance(finalLocale)
    }


    private fun setupCurrencyFields() {
        // Shared by all seven fields. On focus, the field shows its raw number from the tag for
        // editing. On blur, the field is reformatted as currency, or as a percentage for the Uber
        // fee field, and its end icon is swapped.
        val focusListener = View.OnFocusChangeListener { v: View?, hasFocus: Boolean ->
            val categoryEditText = v as EditText
            if (hasFocus) {
                currentEditText = categoryEditText
                // The tag holds the field's numeric value. A negative tag means unset, so the
                // field is left empty for typing instead of showing -1.
                val floatTag = categoryEditText.getTag() as? Float
                if (floatTag != null && floatTag >= 0.0f) {
                    currentEditText?.setText(floatTag.toString())
                    currentEditText?.selectAll()
                }
            } else {
                val fieldValue = categoryEditText.getText().toString()
                val drawable: Int
                if (fieldValue.isEmpty()) {
                    drawable = R.drawable.ic_currency_off
                } else {
                    val formattedValue: String
                    // Only the Uber fee field is a percentage. For example, typing 25 shows "25%",
                    // while other fields show a currency string such as "$25.00" under an en_US
                    // format.
                    if (categoryEditText == findViewById<EditText>(R.id.uberFeeEditText)) {
                        val percentFormat =
                            NumberFormat.getInstance(Locale.getDefault())
                        percentFormat.setMaximumFractionDigits(2)
                        formattedValue =
                            String.format(
                                Locale.getDefault(), "%s%%",
                                percentFormat.format(NumberUtils.parseFloatOrZero(fieldValue))
                            )
                    } else {
                        formattedValue =
                            currencyFormat.format(NumberUtils.parseFloatOrZero(fieldValue).toDouble())
                    }
                    categoryEditText.setText(formattedValue)
                    drawable = R.drawable.ic_clear
                }
                categoryEditText.setCompoundDrawablesWithIntrinsicBounds(0, 0, drawable, 0)
            }
        }

        // Keeps each field's tag in step with what the user types. The tags, not the text, are
        // what saving and recalculation read.
        val textWatcher: TextWatcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable) {
                // The watcher reads currentEditText, the last field to gain focus, rather than the
                // text passed in through s.
                if (currentEditText != null) {
                    try {
                        val fieldValue = currentEditText?.getText().toString()
                        // An emptied field stores -1, the same value used for unset fees.
                        if (fieldValue.isEmpty()) {
                            currentEditText?.setTag(-1f)
                        } else {
                            currentEditText?.setTag(fieldValue.toFloat())
                        }
                        // This line is reached only when the text parsed, or when it was empty.
                        hasPendingChanges = true
                    } catch (e: NumberFormatException) {
                        e.printStackTrace()
                    }
                }
            }
        }

        intArrayOf(
            R.id.baseFareEditText, R.id.minFareEditText, R.id.perMinuteEditText,
            R.id.perDistanceEditText, R.id.uberFeeEditText,
            R.id.bookingFeeEditText, R.id.cancelFeeEditText
        )
            .forEach { id: Int ->
                findViewById<EditText>(id).onFocusChangeListener = focusListener
            }

        intArrayOf(
            R.id.baseFareEditText, R.id.minFareEditText,
            R.id.perMinuteEditText, R.id.perDistanceEditText, R.id.uberFeeEditText,
            R.id.bookingFeeEditText, R.id.cancelFeeEditText
        ).forEach { id: Int ->
            findViewById<EditText>(id).addTextChangedListener(textWatcher)
        }

        // The Uber fee field is a percentage, so it gets no currency hint.
        intArrayOf(
            R.id.baseFareEditText, R.id.minFareEditText,
            R.id.perMinuteEditText, R.id.perDistanceEditText,
            R.id.bookingFeeEditText, R.id.cancelFeeEditText
        )
            .forEach { id: Int ->
                findViewById<EditText>(id).setHint(currencyFormat.format(0L))
            }

        // Only the last field in the form handles the Done action, which drops focus so it is
        // formatted and closes the keyboard.
        findViewById<EditText>(R.id.cancelFeeEditText).setOnEditorActionListener { v: TextView, actionId: Int, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                v.clearFocus()
                hideKeyboard()
                true
            } else false
        }
    }


    private fun selectView(selectedCategoryView: View) {
        selectCategoryView(selectedCategoryView, false)
    }


    /**
     * Writes pending edits for the current row before the panel is hidden, and resets every row's
     * alpha and selected state. It does not change selectedCategoryId; callers set that afterward.
     */
    private fun clearSelection() {
        if (selectedCategoryId != 0L) {
            saveSelectedChanges()
        }
        findViewById<ScrollView>(R.id.editFieldsScrollView).setVisibility(View.GONE)
        hideKeyboard()
        // Excludes the trailing add row, which has no baseLayout.
        val categoryCount = findViewById<LinearLayout>(R.id.scrollLayout).getChildCount() - 1
        for (i in 0 until categoryCount) {
            val baseLayout =
                findViewById<LinearLayout>(R.id.scrollLayout).getChildAt(i).findViewById<ConstraintLayout>(R.id.baseLayout)
            baseLayout.setAlpha(1f)
            baseLayout.setSelected(false)
        }
    }


    /**
     * Entry point of the add-category flow. It saves pending edits, then asks for fine location
     * permission, first showing the rationale dialog when the system says one is warranted. With
     * permission already held, it continues to the location lookup.
     */
    private fun requestLocation() {
        saveSelectedChanges()
        if (PackageManager.PERMISSION_GRANTED
            != ContextCompat.checkSelfPermission(
                this,
                android.Manifest.permission.ACCESS_FINE_LOCATION
            )
        ) {
            // The rationale dialog launches the permission request when it is dismissed, so both
            // branches end in the same prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    android.Manifest.permission.ACCESS_FINE_LOCATION
                )
            ) {
                showPermissionRationale()
            } else {
                permissionLauncher.launch(android.Manifest.permission.ACCESS_FINE_LOCATION)
            }
        } else {
            requestLocationOrFail()
        }
    }


    /**
     * Shows the loading bar, then tries the last known location. A recent fix goes straight to the
     * product lookup. A stale or missing fix falls back to requesting a fresh one, and a failure
     * closes the loading state and opens the picker with only the blank entry.
     */
    private fun requestLocationOrFail() {
        showLoading()
        if (PackageManager.PERMISSION_GRANTED
            != ContextCompat.checkSelfPermission(
                this,
                android.Manifest.permission.ACCESS_FINE_LOCATION
            )
        ) {
            // The permission is checked again because this runs from the permission callback as
            // well. Without it, the loading bar stays visible.
            return
        }
        // Registering the listener with the activity detaches it when the activity stops.
        fusedLocationClient.getLastLocation()
            .addOnSuccessListener(
                this
            ) { location ->
                // A last known location older than 30 minutes is not used.
                val currentTime = SystemClock.elapsedRealtimeNanos()
                if (location != null && (currentTime - location.elapsedRealtimeNanos < 1800000000000L)) {
                    loadNearbyProducts(location, false)
                } else {
                    // A fresh fix goes through the settings check first, so the user can be asked
                    // to enable location.
                    requestFreshLocation()
                }
            }
            .addOnFailureListener { _ ->
                Toast.makeText(
                    this@CategoriesActivity, R.string.category_location_services_failed,
                    Toast.LENGTH_LONG
                ).show()
                hideLoadingAndShowAddDialog()
            }
    }


    /**
     * Builds a request for one-second balanced-power updates once and reuses it. It checks that
     * the device settings allow the request, and if the failure can be resolved, launches the
     * system dialog to resolve it.
     */
    private fun requestFreshLocation() {
        if (!this::locationRequest.isInitialized) {
            locationRequest = LocationRequest.create()
            locationRequest.setInterval(1000)
            locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY)
        }
        val builder = LocationSettingsRequest.Builder().addLocationRequest(locationRequest)
        // On success, updates start at once. On failure, the resolution dialog is tried, and
        // otherwise the flow ends with the blank-only picker.
        LocationServices.getSettingsClient(this)
            .checkLocationSettings(builder.build())
            .addOnSuccessListener(this) { requestLocationUpdates() }
            .addOnFailureListener(this) { e ->
                if ((e as ApiException).statusCode == LocationSettingsStatusCodes.RESOLUTION_REQUIRED) {
                    try {
                        resolutionLauncher.launch(
                            IntentSenderRequest.Builder(
                                (e as ResolvableApiException).resolution.intentSender
                            ).build()
                        )
                        return@addOnFailureListener
                    } catch (sendEx: IntentSender.SendIntentException) {
                        sendEx.printStackTrace()
                    }
                }
                // Reached for settings failures that cannot be resolved, and when sending the
                // resolution intent threw.
                hideLoadingAndShowAddDialog()
            }
    }


    /**
     * Starts continuous updates on the calling thread's looper. It waits for the first fix under
     * 500 meters of accuracy, then stops the updates and loads products for that fix.
     */
    private fun requestLocationUpdates() {
        if (PackageManager.PERMISSION_GRANTED
            != ContextCompat.checkSelfPermission(
                this,
                android.Manifest.permission.ACCESS_FINE_LOCATION
            )
        ) {
            return
        }
        // The callback is created once and kept. This lets onPause remove the same instance.
        if (locationCallback == null) {
            locationCallback = object : LocationCallback() {
                override fun onLocationResult(locationResult: LocationResult) {
                    val location = locationResult.getLastLocation()
                    // Less accurate fixes are skipped and updates keep running. For example, a fix
                    // with accuracy 800 is ignored, and a later fix with accuracy 60 is used.
                    if (location!!.accuracy < 500) {
                        fusedLocationClient.removeLocationUpdates(this)
                        // If loading was already finished by a pause or a fallback, the fix is
                        // used only to stop the updates.
                        if (!loadFinished) {
                            loadNearbyProducts(location, true)
                        }
                    }
                }
            }
        }
        // This assumes requestFreshLocation has already built locationRequest. Every caller shown
        // here reaches this point after that method has run.
        fusedLocationClient.requestLocationUpdates(
            locationRequest, locationCallback!!,
            Looper.myLooper()
        )
    }


    /**
     * Ends any pending lookup and offers only the blank category.
     */
    private fun hideLoadingAndShowAddDialog() {
        loadFinished = true
        loadingBar?.visibility = View.GONE
        showCategoryPicker(null)
    }


    /**
     * Starts the products loader for the fix's coordinates, or without a network shows the
     * blank-only picker plus a tip. firstLoad picks initLoader for a fix from live updates, and
     * restartLoader for a last known location.
     */
    private fun loadNearbyProducts(location: Location, firstLoad: Boolean) {
        if (!hasNetwork()) {
            hideLoadingAndShowAddDialog()
            showTip(R.string.category_no_internet)
        } else {
            val latitude = location.latitude
            val longitude = location.longitude
            val args = Bundle()
            args.putString("latitude", latitude.toString())
            args.putString("longitude", longitude.toString())
            // The coordinates travel as strings in the bundle and become query parameters on the
            // products URL.
            val callback: LoaderManager.LoaderCallbacks<MutableList<UberProduct?>?> =
                object : LoaderManager.LoaderCallbacks<MutableList<UberProduct?>?> {
                    override fun onCreateLoader(id: Int, args: Bundle?): Loader<MutableList<UberProduct?>?> {
                        val baseUri =
                            Uri.parse(productsUrl())
                        val productUriBuilder = baseUri.buildUpon()
                        // For example, a fix at 40.7 and -74.0 produces a URL ending in
                        // ?latitude=40.7&longitude=-74.0.
                        productUriBuilder.appendQueryParameter("latitude", args?.getString("latitude"))
                        productUriBuilder.appendQueryParameter("longitude", args?.getString("longitude"))
                        return UberProductLoader(
                            this@CategoriesActivity,
                            productUriBuilder.toString()
                        )
                    }

                    override fun onLoadFinished(
                        loader: Loader<MutableList<UberProduct?>?>,
                        productList: MutableList<UberProduct?>?
                    ) {
                        // Results that arrive after a pause or a fallback are dropped. The picker
                        // opens only for the lookup still in progress.
                        if (!loadFinished) {
                            loadingBar?.visibility = View.GONE
                            showCategoryPicker(productList)
                            // Destroying the loader stops the same list from being delivered again
                            // when the activity comes back to the foreground.
                            LoaderManager.getInstance(this@CategoriesActivity).destroyLoader(1)
                        }
                    }

                    override fun onLoaderReset(loader: Loader<MutableList<UberProduct?>?>) {
                    }
                }

            // restartLoader replaces any earlier products loader so the new coordinates are used.
            // initLoader would reuse an existing loader along with its old arguments.
            if (firstLoad) {
                LoaderManager.getInstance(this).initLoader(1, args, callback)
            } else {
                LoaderManager.getInstance(this).restartLoader(1, args, callback)
            }
        }
    }


    /**
     * Lists each product's display name followed by a final blank entry. A null or empty list
     * gives just the blank entry.
     */
    private fun showCategoryPicker(products: MutableList<UberProduct?>?) {
        val productCount = if (products == null) 0 else products.size
        // There is one extra slot for the blank entry. For example, with 3 products the items are
        // the names at indexes 0 to 2 and the blank label at index 3.
        val items = arrayOfNulls<String>(productCount + 1)
        if (products != null) {
            for (j in 0 until productCount) {
                items[j] = products.get(j)!!.displayName
            }
        }
        // Choosing this entry maps to an UberProduct with an empty id, which loadUberProduct turns
        // into a blank category.
        items[productCount] = getString(R.string.category_blank)
        val dialogTitle: TextView =
            layoutInflater.inflate(R.layout.dialog_custom_title, null) as TextView
        dialogTitle.text = getString(R.string.category_dialog_add_category)
        val builder = AlertDialog.Builder(this).setCustomTitle(dialogTitle)
        // The chosen index selects the product. Any index at or past productCount selects the
        // blank entry.
        builder.setItems(items) { _, which ->
            loadUberProduct(
                if (products != null && which < productCount) products.get(which)!!
                else UberProduct("", "")
            )
        }
        val dialog: AlertDialog = builder.create()
        val list: ListView = dialog.listView
        val divider = ColorDrawable(ContextCompat.getColor(this, R.color.dividerColor))
        list.setDivider(divider)
        list.setDividerHeight(1)
        dialog.show()
    }


    /**
     * Chooses among three ways to add a category: a blank row for an empty product id, an
     * immediate insert when prices are already present, or a price fetch through loader 2 followed
     * by the insert.
     */
    private fun loadUberProduct(product: UberProduct) {
        if (product.productId.isEmpty()) {
            insertBlankCategory()
        } else if (product.isPriceDetailsLoaded()) {
            saveProductAsCategory(product)
        } else {
            val args = Bundle()
            args.putString("uber_product_id", product.productId)
            // Loader 2 is destroyed after its result arrives, so a later product with other
            // arguments gets a fresh loader from initLoader.
            LoaderManager.getInstance(this).initLoader(
                2, args,
                object : LoaderManager.LoaderCallbacks<UberProduct?> {
                    override fun onCreateLoader(id: Int, args: Bundle?): Loader<UberProduct?> {
                        val baseUri =
                            Uri.parse(productsUrl())
                        val productUriBuilder = baseUri.buildUpon()
                        // The product id is appended as a path segment of the products URL.
                        productUriBuilder.appendPath(args?.getString("uber_product_id"))
                        return UberPriceLoader(
                            this@CategoriesActivity,
                            productUriBuilder.toString()
                        )
                    }

                    override fun onLoadFinished(
                        loader: Loader<UberProduct?>,
                        updatedProduct: UberProduct?
                    ) {
                        // The fetched prices are copied into the product chosen in the picker, and
                        // that product is then saved.
                        product.copyFrom(updatedProduct!!)
                        saveProductAsCategory(product)
                        LoaderManager.getInstance(this@CategoriesActivity).destroyLoader(2)
                    }

                    override fun onLoaderReset(loader: Loader<UberProduct?>) {
                    }
                })
        }
    }


    /**
     * Inserts the product's name, fares, fees and currency code as a new category, and records its
     * id in addedCategoryId. The next cursor load then selects that row and opens it for renaming.
     */
    private fun saveProductAsCategory(product: UberProduct) {
        val categoryName = product.displayName
        val categoryBaseFare = product.baseFare
        val categoryMinFare = product.minimumFare
        val categoryPerMinute = product.costPerMinute
        val categoryPerDistance = product.costPerDistance
        val categoryUberFee = product.fareEstimate
        val categoryBookingFee = product.bookingFee
        val categoryCancelFee = product.cancellationFee
        val categoryCurrencyCode = product.currencyCode
        val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this)
        val prefsEditor = sharedPrefs.edit()
        val productDistanceUnit = product.distanceUnit
        // If the product reports a different distance unit, the app-wide setting and the
        // per-distance label switch to it. For example, with a stored unit of km and a product
        // unit of mi, the saved preference becomes mi.
        if (!productDistanceUnit.isNullOrEmpty() && productDistanceUnit != distanceUnit) {
            distanceUnit = productDistanceUnit
            prefsEditor.putString(
                getString(R.string.settings_distance_unit_key),
                distanceUnit
            ).apply()
            updateDistanceUnitLabel()
        }
        val values = ContentValues()
        values.put("category_name", categoryName)
        values.put("category_base_fare", categoryBaseFare)
        values.put("category_min_fare", categoryMinFare)
        values.put("category_per_minute", categoryPerMinute)
        values.put("category_per_distance", categoryPerDistance)
        values.put("category_uber_fee", categoryUberFee)
        values.put("category_booking_fee", categoryBookingFee)
        values.put("category_cancel_fee", categoryCancelFee)
        values.put("category_currency_code", categoryCurrencyCode)
        val categoryUri = contentResolver.insert(Contract.CategoryEntry.categoryUri!!, values)
        // A failed insert returns a null URI, which leaves addedCategoryId at 0, so no row is
        // auto-selected.
        addedCategoryId = if (categoryUri == null) 0L else ContentUris.parseId(categoryUri)
    }


    /**
     * Makes a row the selection, loads its values into the fields and optionally opens its name
     * for editing.
     */
    private fun selectCategoryView(categoryView: View, renameAfterSelect: Boolean) {
        // The id is read before clearSelection runs, because clearSelection saves the previous
        // row's edits using the old selectedCategoryId.
        val tappedCategoryId = categoryView.getTag(R.id.CATEGORY_ID) as Long
        clearSelection()
        selectedCategoryId = tappedCategoryId
        selectedView = categoryView
        bindCategoryToFields(categoryView)
        categoryView.setSelected(true)
        if (renameAfterSelect) {
            startRenaming()
        } else {
            hideKeyboard()
        }
    }


    /**
     * Fills the edit fields from the row's tags. A value of zero or more is shown formatted, with
     * a clear icon. A negative value leaves the field empty with the off icon. Each field's tag is
     * set to the raw value, so edits and saves start from what is stored.
     */
    private fun bindCategoryToFields(categoryView: View) {
        val baseFare = categoryView.getTag(R.id.CATEGORY_BASE_FARE) as Float
        val minFare = categoryView.getTag(R.id.CATEGORY_MIN_FARE) as Float
        val perMinute = categoryView.getTag(R.id.CATEGORY_PER_MINUTE) as Float
        val perDistance = categoryView.getTag(R.id.CATEGORY_PER_DISTANCE) as Float
        val uberFee = categoryView.getTag(R.id.CATEGORY_UBER_FEE) as Float
        val bookingFee = categoryView.getTag(R.id.CATEGORY_BOOKING_FEE) as Float
        val cancelFee = categoryView.getTag(R.id.CATEGORY_CANCEL_FEE) as Float
        val currencyCode = categoryView.getTag(R.id.CATEGORY_CURRENCY_CODE) as String
        // An empty currency code uses the app's configured format. Otherwise the default-locale
        // currency format is used, switched to the row's currency; for example, "EUR" in an en_US
        // locale gives "€12.50".
        var localeCurrencyFormat =
            if (currencyCode.isEmpty()) currencyFormat else NumberFormat.getCurrencyInstance()
        if (!currencyCode.isEmpty()) {
            localeCurrencyFormat.currency = Currency.getInstance(currencyCode)
        }
        val percentFormat = NumberFormat.getInstance(Locale.getDefault())
        percentFormat.maximumFractionDigits = 2
        findViewById<TextView>(R.id.categoryTitle).text =
            categoryView.getTag(R.id.CATEGORY_NAME) as String
        // The tags are set after setText. The text watcher fires on setText, but it reads
        // currentEditText, and the assignments below replace whatever it wrote.
        if (baseFare >= 0) {
            findViewById<EditText>(R.id.baseFareEditText).setText(localeCurrencyFormat.format(baseFare.toDouble()))
            findViewById<EditText>(R.id.baseFareEditText).setCompoundDrawablesWithIntrinsicBounds(
                0,
                0,
                R.drawable.ic_clear,
                0
            )
        } else {
            findViewById<EditText>(R.id.baseFareEditText).setText("")
            findViewById<EditText>(R.id.baseFareEditText).setCompoundDrawablesWithIntrinsicBounds(
                0,
                0,
                R.drawable.ic_currency_off,
                0
            )
        }
        findViewById<EditText>(R.id.baseFareEditText).setTag(baseFare)

        if (minFare >= 0) {
            findViewById<EditText>(R.id.minFareEditText).setText(localeCurrencyFormat.format(minFare.toDouble()))
            findViewById<EditText>(R.id.minFareEditText).setCompoundDrawablesWithIntrinsicBounds(
                0,
                0,
                R.drawable.ic_clear,
                0
            )
        } else {
            findViewById<EditText>(R.id.minFareEditText).setText("")
            findViewById<EditText>(R.id.minFareEditText).setCompoundDrawablesWithIntrinsicBounds(
                0,
                0,
                R.drawable.ic_currency_off,
                0
            )
        }
        findViewById<EditText>(R.id.minFareEditText).setTag(minFare)

        if (perMinute >= 0) {
            findViewById<EditText>(R.id.perMinuteEditText).setText(localeCurrencyFormat.format(perMinute.toDouble()))
            findViewById<EditText>(R.id.perMinuteEditText).setCompoundDrawablesWithIntrinsicBounds(
                0,
                0,
                R.drawable.ic_clear,
                0
            )
        } else {
            findViewById<EditText>(R.id.perMinuteEditText).setText("")
            findViewById<EditText>(R.id.perMinuteEditText).setCompoundDrawablesWithIntrinsicBounds(
                0,
                0,
                R.drawable.ic_currency_off,
                0
            )
        }
        findViewById<EditText>(R.id.perMinuteEditText).setTag(perMinute)

        if (perDistance >= 0) {
            findViewById<EditText>(R.id.perDistanceEditText).setText(localeCurrencyFormat.format(perDistance.toDouble()))
            findViewById<EditText>(R.id.perDistanceEditText).setCompoundDrawablesWithIntrinsicBounds(
                0,
                0,
                R.drawable.ic_clear,
                0
            )
        } else {
            findViewById<EditText>(R.id.perDistanceEditText).setText("")
            findViewById<EditText>(R.id.perDistanceEditText).setCompoundDrawablesWithIntrinsicBounds(
                0,
                0,
                R.drawable.ic_currency_off,
                0
            )
        }
        findViewById<EditText>(R.id.perDistanceEditText).setTag(perDistance)

        // The Uber fee is shown as a percentage with up to two decimals; for example, 12.5 becomes
        // "12.5%".
        if (uberFee >= 0) {
            findViewById<EditText>(R.id.uberFeeEditText).setText(
                String.format(
                    Locale.getDefault(), "%s%%",
                    percentFormat.format(uberFee.toDouble())
                )
            )
            findViewById<EditText>(R.id.uberFeeEditText).setCompoundDrawablesWithIntrinsicBounds(
                0,
                0,
                R.drawable.ic_clear,
                0
            )
        } else {
            findViewById<EditText>(R.id.uberFeeEditText).setText("")
            findViewById<EditText>(R.id.uberFeeEditText).setCompoundDrawablesWithIntrinsicBounds(
                0,
                0,
                R.drawable.ic_currency_off,
                0
            )
        }
        findViewById<EditText>(R.id.uberFeeEditText).setTag(uberFee)

        if (bookingFee >= 0) {
            findViewById<EditText>(R.id.bookingFeeEditText).setText(
                localeCurrencyFormat.format(
                    bookingFee.toDouble()
                )
            )
            findViewById<EditText>(R.id.bookingFeeEditText).setCompoundDrawablesWithIntrinsicBounds(
                0,
                0,
                R.drawable.ic_clear,
                0
            )
        } else {
            findViewById<EditText>(R.id.bookingFeeEditText).setText("")
            findViewById<EditText>(R.id.bookingFeeEditText).setCompoundDrawablesWithIntrinsicBounds(
                0,
                0,
                R.drawable.ic_currency_off,
                0
            )
        }
        findViewById<EditText>(R.id.bookingFeeEditText).setTag(bookingFee)

        if (cancelFee >= 0) {
            findViewById<EditText>(R.id.cancelFeeEditText).setText(localeCurrencyFormat.format(cancelFee.toDouble()))
            findViewById<EditText>(R.id.cancelFeeEditText).setCompoundDrawablesWithIntrinsicBounds(
                0,
                0,
                R.drawable.ic_clear,
                0
            )
        } else {
            findViewById<EditText>(R.id.cancelFeeEditText).setText("")
            findViewById<EditText>(R.id.cancelFeeEditText).setCompoundDrawablesWithIntrinsicBounds(
                0,
                0,
                R.drawable.ic_currency_off,
                0
            )
        }
        findViewById<EditText>(R.id.cancelFeeEditText).setTag(cancelFee)

        // The panel becomes visible only after every field has been filled.
        findViewById<ScrollView>(R.id.editFieldsScrollView).setVisibility(View.VISIBLE)
    }


    /**
     * Counts only an active network that reports itself connected. No active network gives false.
     */
    private fun hasNetwork(): Boolean {
        val connectivityManager =
            this.getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo = connectivityManager.activeNetworkInfo
        return networkInfo != null && networkInfo.isConnected
    }


    /**
     * Shows a one-button informational dialog with the standard tip title and the given message.
     */
    private fun showTip(resourceId: Int) {
        val title: TextView = layoutInflater.inflate(R.layout.dialog_custom_title, null) as TextView
        title.setText(R.string.category_tip)
        AlertDialog.Builder(this)
            .setCustomTitle(title)
            .setMessage(resourceId)
            .setPositiveButton(R.string.dialog_button_close, null)
            .create().show()
    }


    private fun showPermissionRationale() {
        val title: TextView = layoutInflater.inflate(R.layout.dialog_custom_title, null) as TextView
        title.setText(R.string.dialog_permission_location)
        // Dismissing the dialog by any means launches the permission prompt, so the rationale
        // never ends the flow on its own.
        AlertDialog.Builder(this)
            .setCustomTitle(title)
            .setMessage(R.string.dialog_category_permission_message)
            .setPositiveButton(R.string.dialog_button_close, null)
            .setOnDismissListener { permissionLauncher.launch(android.Manifest.permission.ACCESS_FINE_LOCATION) }
            .create().show()
    }


    /**
     * Resets loadFinished, so results from the new lookup are accepted again.
     */
    private fun showLoading() {
        loadFinished = false
        loadingBar?.visibility = View.VISIBLE
    }


    /**
     * Does nothing without a selected row. On confirmation it queries the trips filed under this
     * category's name, and passes them to RecalcTask together with the current field values.
     */
    private fun showRecalculateDialog() {
        val categoryView = selectedView ?: return
        val categoryName = categoryView.getTag(R.id.CATEGORY_NAME) as String
        val title: TextView = layoutInflater.inflate(R.layout.dialog_custom_title, null) as TextView
        title.setText(R.string.category_dialog_recalculate_title)
        AlertDialog.Builder(this)
            .setCustomTitle(title)
            .setMessage(getString(R.string.category_dialog_recalculate_message, categoryName))
            .setPositiveButton(
                R.string.dialog_button_yes
            ) { _, _ ->
                val selection = "trip_category_name=?"
                val filter = arrayOf<String>(categoryName)
                val categoryTrips = contentResolver.query(
                    Contract.TripEntry.tripUri!!, null, selection, filter, null
                )
                // Field tags of -1, meaning unset, are clamped to 0. For example, an unset minimum
                // fare adds no floor to the fare. The booking fee is not passed to the task.
                val baseFare =
                    max(0.0f, findViewById<EditText>(R.id.baseFareEditText).getTag() as Float)
                val minFare =
                    max(0.0f, findViewById<EditText>(R.id.minFareEditText).getTag() as Float)
                val perMinute =
                    max(0.0f, findViewById<EditText>(R.id.perMinuteEditText).getTag() as Float)
                val perDistance =
                    max(0.0f, findViewById<EditText>(R.id.perDistanceEditText).getTag() as Float)
                val uberFee =
                    max(0.0f, findViewById<EditText>(R.id.uberFeeEditText).getTag() as Float)
                val cancelFee =
                    max(0.0f, findViewById<EditText>(R.id.cancelFeeEditText).getTag() as Float)
                val categoryData = Bundle()
                categoryData.putFloat("category_base_fare", baseFare)
                categoryData.putFloat("category_min_fare", minFare)
                categoryData.putFloat("category_per_minute", perMinute)
                categoryData.putFloat("category_per_distance", perDistance)
                categoryData.putFloat("category_uber_fee", uberFee)
                categoryData.putFloat("category_cancel_fee", cancelFee)
                // The progress bar comes from the selected row. The task shows it, disables that
                // row while running and restores the row at the end.
                recalcProgressBar = categoryView.findViewById<ProgressBar>(R.id.recalcProgressBar)
                // The cursor is handed to the task, which closes it after the loop.
                RecalcTask(this@CategoriesActivity).execute(categoryTrips, categoryData)
            }
            .setNegativeButton(R.string.dialog_button_no, null)
            .create().show()
    }


    /**
     * Holds the activity only weakly, so a running recalculation does not keep a finished activity
     * alive. UI updates are skipped once it is gone.
     */
    private class RecalcTask(activity: CategoriesActivity) : AsyncTask<Any?, Int?, Int?>() {
        private val activityRef: WeakReference<CategoriesActivity>

        init {
            activityRef = WeakReference<CategoriesActivity>(activity)
        }


        /**
         * Runs on the main thread before the background work. It sets recalculating, which blocks
         * row and menu taps until finishRecalculation clears it.
         */
        override fun onPreExecute() {
            super.onPreExecute()
            activityRef.get()?.recalcProgressBar?.visibility = View.VISIBLE
            (activityRef.get()?.recalcProgressBar?.getParent() as? View)?.isEnabled = false
            activityRef.get()?.recalculating = true
        }


        /**
         * Recomputes each trip's fare, fee and earnings from the category's rates, and writes only
         * the columns that changed. It re-totals the period earnings for each period it leaves,
         * and returns how many trips changed.
         */
        override fun doInBackground(vararg objects: Any?): Int {
            val categoryTrips = objects[0] as Cursor?
            val categoryData = objects[1] as Bundle
            val baseFare = categoryData.getFloat("category_base_fare")
            val minFare = categoryData.getFloat("category_min_fare")
            val perMinute = categoryData.getFloat("category_per_minute")
            val perDistance = categoryData.getFloat("category_per_distance")
            val uberFee = categoryData.getFloat("category_uber_fee")
            val cancelFee = categoryData.getFloat("category_cancel_fee")
            // A null cursor from the query fails here on the background thread.
            val tripIdIndex = categoryTrips!!.getColumnIndex(BaseColumns._ID)
            val periodIdIndex = categoryTrips.getColumnIndex("period_id")
            val tripModeIndex = categoryTrips.getColumnIndex("trip_mode")
            val tripFareIndex = categoryTrips.getColumnIndex("trip_fare")
            val tripUberFeeIndex = categoryTrips.getColumnIndex("trip_to_uber")
            val tripSurgeIndex = categoryTrips.getColumnIndex("trip_surge_rate")
            val tripEarningsIndex = categoryTrips.getColumnIndex("trip_earnings")
            val tripElapsedTimeIndex = categoryTrips.getColumnIndex("trip_on_trip_time")
            val tripDistanceIndex = categoryTrips.getColumnIndex("trip_on_trip_dist")
            val tripCount = categoryTrips.getCount()
            // Zero stands for no period yet. This assumes real period ids are non-zero.
            var previousPeriodId: Long = 0
            var recalculatedTrips = 0
            while (categoryTrips.moveToNext()) {
                val tripDetails = ContentValues()
                val tripId = categoryTrips.getLong(tripIdIndex)
                val tripPeriodId = categoryTrips.getLong(periodIdIndex)
                val tripMode = categoryTrips.getInt(tripModeIndex)
                val tripFare = categoryTrips.getFloat(tripFareIndex)
                val tripUberFee = categoryTrips.getFloat(tripUberFeeIndex)
                var tripEarnings = categoryTrips.getFloat(tripEarningsIndex)
                // A period is re-totaled whenever the trip stream moves to a different period, and
                // once more after the loop. Because each re-total sums the stored trips from
                // scratch, a period whose trips are not contiguous is re-totaled again after its
                // later trips.
                if (tripPeriodId != previousPeriodId && previousPeriodId != 0L) {
                    updatePeriodEarnings(previousPeriodId)
                }
                // Mode 0 trips are priced from time and distance. Mode 2 trips with a non-zero
                // fare are repriced to the cancel fee. All other trips are left unchanged.
                if (tripMode == 0) {
                    // Worked example: an elapsed time of 600 gives 600 * 0.05 / 3 = 10 units, so
                    // with base 2.00 and per minute 0.30 the time part is 2.00 + 3.00 = 5.00. A
                    // distance of 500 gives 500 * 0.01 = 5 units, so at 1.00 per unit that part is
                    // 5.00, for a total fare of 10.00.
                    val timeFare = baseFare +
                            (categoryTrips.getInt(tripElapsedTimeIndex) * 0.05f / 3.0f * perMinute)
                    val distanceFare =
                        categoryTrips.getInt(tripDistanceIndex) *
                                0.01f * perDistance
                    var calculatedFare = NumberUtils.roundToHundredths(timeFare + distanceFare)
                    calculatedFare = max(minFare, calculatedFare)
                    // The stored surge is an integer scaled by 0.1; for example, 15 gives a
                    // multiplier of 1.5.
                    val surgeRate = categoryTrips.getInt(tripSurgeIndex) * 0.1f
                    // The old surged fare is swapped for the new one, so the rest of the earnings
                    // stays as it was. For example, earnings 20, old fare 8, new fare 10 and surge
                    // 1.0 give 20 - 8 + 10 = 22.
                    var adjustedEarnings = tripEarnings - tripFare * surgeRate
                    adjustedEarnings += calculatedFare * surgeRate
                    // The adjusted earnings are kept only when the fare actually changed.
                    if (calculatedFare != tripFare) {
                        tripEarnings = NumberUtils.roundToHundredths(adjustedEarnings)
                        tripDetails.put("trip_fare", calculatedFare)
                    }
                    // The fee is a percentage of the surged fare, rounded up to the hundredth. For
                    // example, fare 10.00, surge 1.0 and fee 25 give 2.50.
                    var calculatedUberFee =
                        calculatedFare * surgeRate * uberFee * 0.01f
                    calculatedUberFee = NumberUtils.roundUpToHundredths(calculatedUberFee)
                    if (calculatedUberFee != tripUberFee) {
                        tripEarnings =
                            NumberUtils.roundToHundredths(tripEarnings + tripUberFee - calculatedUberFee)
                        tripDetails.put("trip_to_uber", calculatedUberFee)
                    }
                    if (calculatedFare != tripFare || calculatedUberFee != tripUberFee) {
                        tripDetails.put("trip_earnings", tripEarnings)
                        recalculatedTrips++
                    }
                } else if (tripMode == 2 && tripFare != 0.0f) {
                    val calculatedFare = cancelFee
                    if (calculatedFare != tripFare) {
                        tripEarnings =
                            NumberUtils.roundToHundredths(tripEarnings - tripFare + calculatedFare)
                        tripDetails.put("trip_fare", calculatedFare)
                    }
                    var calculatedUberFee = calculatedFare * uberFee * 0.01f
                    calculatedUberFee = NumberUtils.roundUpToHundredths(calculatedUberFee)
                    if (calculatedUberFee != tripUberFee) {
                        tripEarnings =
                            NumberUtils.roundToHundredths(tripEarnings + tripUberFee - calculatedUberFee)
                        tripDetails.put("trip_to_uber", calculatedUberFee)
                    }
                    if (calculatedFare != tripFare || calculatedUberFee != tripUberFee) {
                        tripDetails.put("trip_earnings", tripEarnings)
                        recalculatedTrips++
                    }
                }
                // Trips with no changed column get no provider update at all.
                if (tripDetails.size() > 0) {
                    val updatedTripUri =
                        ContentUris.withAppendedId(Contract.TripEntry.tripUri!!, tripId)
                    activityRef.get()?.contentResolver?.update(updatedTripUri, tripDetails, null, null)
                }
                // Position is zero-based, so the last trip reports less than 100. For example, 4
                // trips report 0, 25, 50 and 75, and finishRecalculation sets 100.
                val progress = (categoryTrips.getPosition().toFloat() / tripCount * 100).toInt()
                publishProgress(progress)
                previousPeriodId = tripPeriodId
            }
            // Re-totals the final period, which no later period change triggered.
            if (previousPeriodId != 0L) {
                updatePeriodEarnings(previousPeriodId)
            }
            categoryTrips.close()
            return recalculatedTrips
        }


        override fun onProgressUpdate(vararg values: Int?) {
            val progressBar = activityRef.get()?.recalcProgressBar
            if (progressBar != null) {
                val progress = values[0] ?: return
                progressBar.progress = progress
            }
        }


        /**
         * Runs on the main thread with the count returned by doInBackground.
         */
        override fun onPostExecute(recalculatedTrips: Int?) {
            finishRecalculation(recalculatedTrips!!)
        }


        /**
         * Undoes what onPreExecute did, then reports the count. Each step is skipped if the
         * activity has been collected.
         */
        private fun finishRecalculation(recalculatedTrips: Int) {
            activityRef.get()?.recalcProgressBar?.progress = 100
            activityRef.get()?.recalcProgressBar?.visibility = View.GONE
            (activityRef.get()?.recalcProgressBar?.getParent() as? View)?.isEnabled = true
            activityRef.get()?.recalculating = false
            activityRef.get()?.showRecalculationDone(recalculatedTrips)
        }


        /**
         * Sums trip_earnings over every trip in the period and stores the total as the period's
         * period_earnings. Nothing is written if the activity is gone.
         */
        private fun updatePeriodEarnings(periodId: Long) {
            val projection = arrayOf<String>("trip_earnings")
            val periodIdStr = periodId.toString()
            val selection = "period_id=?"
            val filter = arrayOf<String>(periodIdStr)
            val activity = activityRef.get()
            if (activity == null) return
            val resolver = activity.contentResolver
            if (resolver == null) return
            // use closes the cursor even when the early return inside the block runs.
            resolver.query(Contract.TripEntry.tripUri!!, projection, selection, filter, null)
                ?.use { periodTrips ->
                    var earnings = 0.0f
                    while (periodTrips.moveToNext()) {
                        earnings += periodTrips.getFloat(0)
                    }
                    val values = ContentValues()
                    values.put("period_earnings", earnings)
                    val periodUri = ContentUris.withAppendedId(Contract.PeriodEntry.periodUri!!, periodId)
                    val currentActivity = activityRef.get()
                    if (currentActivity == null) return
                    currentActivity.contentResolver?.update(periodUri, values, null, null)
                }
        }
    }


    /**
     * Reports how many trips changed. If the activity is finishing or destroyed, a toast on the
     * application context replaces the dialog, which needs a live window.
     */
    private fun showRecalculationDone(recalculatedTrips: Int) {
        if (this.isDestroyed || this.isFinishing) {
            Toast.makeText(
                this.applicationContext,
                getString(R.string.category_dialog_recalculation_done, recalculatedTrips),
                Toast.LENGTH_SHORT
            )
                .show()
            return
        }

        val title: TextView =
            layoutInflater.inflate(R.layout.dialog_custom_title, null) as TextView
        title.setText(R.string.category_dialog_recalculate_title)
        AlertDialog.Builder(this)
            .setCustomTitle(title)
            .setMessage(getString(R.string.category_dialog_recalculation_done, recalculatedTrips))
            .setPositiveButton(R.string.dialog_button_close, null)
            .create().show()
    }


    /**
     * Any unit value other than the miles setting shows the per-kilometer label.
     */
    private fun updateDistanceUnitLabel() {
        val perDistanceView = findViewById<TextView>(R.id.perDistanceTextView)
        perDistanceView.setText(if (distanceUnit == getString(R.string.settings_distance_unit_mi_value)) R.string.category_per_mile else R.string.category_per_kilometer)
    }


    /**
     * Releasing a touch on the fields panel dismisses the keyboard.
     */
    private fun setupScrollTouch() {
        findViewById<ScrollView>(R.id.editFieldsScrollView)
            .setOnTouchListener { _: View?, event: MotionEvent ->
                if (event.action == MotionEvent.ACTION_UP) {
                    hideKeyboard()
                }
                // Returning false leaves the touch to the ScrollView, so scrolling still works.
                false
            }
    }


    /**
     * Asks to confirm deleting the selected row. The id is found by name through categoryIds, so a
     * name missing from the map deletes nothing.
     */
    private fun showDeleteDialog() {
        val categoryName = selectedView?.getTag(R.id.CATEGORY_NAME) as String
        val title: TextView = layoutInflater.inflate(R.layout.dialog_custom_title, null) as TextView
        title.setText(R.string.category_dialog_delete_title)
        AlertDialog.Builder(this)
            .setCustomTitle(title)
            .setMessage(getString(R.string.category_dialog_delete_message, categoryName))
            .setPositiveButton(
                R.string.dialog_button_delete
            ) { _, _ ->
                val categoryId = categoryIds.get(categoryName)
                if (categoryId != null) {
                    deleteCategory(categoryId)
                }
            }
            .setNegativeButton(R.string.dialog_button_no, null)
            .create().show()
    }


    /**
     * Deletes the row and clears the stored default if this row was it, then drops the selection.
     */
    private fun deleteCategory(categoryId: Long) {
        val uri = ContentUris.withAppendedId(Contract.CategoryEntry.categoryUri!!, categoryId)
        contentResolver.delete(uri, null, null)
        if (defaultCategoryId == categoryId) {
            defaultCategoryId = 0L
            prefs.edit().putLong("default_category_id", 0L).apply()
        }
        // The selection is zeroed before clearSelection, so pending field edits are not written to
        // the row just deleted.
        selectedCategoryId = 0L
        clearSelection()
    }


    /**
     * Forces the soft keyboard open for the name editor, which has just taken focus.
     */
    private fun showKeyboard() {
        val inputManager =
            getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY)
    }


    /**
     * Moving focus to the root layout first makes any focused field lose focus. That runs its
     * formatting listener, or commits an open rename, before the keyboard closes.
     */
    private fun hideKeyboard() {
        findViewById<ConstraintLayout>(R.id.contentConstraint).requestFocus()
        val inputManager =
            getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        inputManager.hideSoftInputFromWindow(
            findViewById<ConstraintLayout>(R.id.contentConstraint).windowToken,
            0
        )
    }


    /**
     * Swaps the selected row's name label for its editor, with the cursor at the end and the
     * keyboard open. Losing focus commits the rename once, and the listener then removes itself.
     */
    private fun startRenaming() {
        if (selectedView == null) return
        renaming = true
        val nameTextView = selectedView!!.findViewById<TextView>(R.id.categoryName)
        val nameEditText = selectedView!!.findViewById<CategoryEditText>(R.id.categoryNameEditText)
        nameTextView.visibility = View.GONE
        nameEditText.visibility = View.VISIBLE
        nameEditText.requestFocus()
        // An empty or null text puts the cursor at position 0.
        nameEditText.setSelection(nameEditText.getText()?.length ?: 0)
        showKeyboard()
        nameEditText.setOnFocusChangeListener(
            View.OnFocusChangeListener { vw: View?, hasFocus: Boolean ->
                if (!hasFocus) {
                    commitRename()
                    vw!!.setOnFocusChangeListener(null)
                }
            })
        // Done drops focus, which triggers the commit through the focus listener above.
        nameEditText.setOnEditorActionListener { vw: TextView, actionId: Int, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                vw.clearFocus()
                hideKeyboard()
                true
            } else false
        }
    }


    /**
     * Settles the edited name. An empty name becomes the lowest unused number. An unchanged name
     * on an existing row just closes the editor, a name already in use asks whether to replace
     * that category, and anything else is saved.
     */
    private fun commitRename() {
        if (selectedView == null) return
        val nameTextView = selectedView!!.findViewById<TextView>(R.id.categoryName)
        val nameEditText = selectedView!!.findViewById<CategoryEditText>(R.id.categoryNameEditText)
        // A newly added row always goes through saving, even if its name was left as is, so the
        // editor path for new rows ends with a provider update.
        val addingNewCategory = selectedView!!.getTag(R.id.CATEGORY_ADDED) as Boolean
        val originalName = nameTextView.getText().toString()
        var updatedName = nameEditText.getText().toString()

        // Example: if the categories "1" and "2" exist, a blank name becomes "3".
        if (updatedName.isEmpty()) {
            // A blank name becomes the lowest free number.
            var i = 1
            while (categoryIds.containsKey(i.toString())) {
                i++
            }
            updatedName = i.toString()
        }
        // Name unchanged on an existing category: just leave edit mode.
        if (!addingNewCategory && originalName == updatedName) {
            nameEditText.visibility = View.GONE
            nameTextView.visibility = View.VISIBLE
            renaming = false
        }
        // Check for duplicate name.
        else if (categoryIds.containsKey(updatedName)) {
            // The row's own name cannot trigger this for an existing row, since the unchanged case
            // is handled first, and new rows are not in categoryIds.
            showDuplicateNameDialog(selectedView!!, updatedName)
        } else {
            // replaceExisting is false because no other category has this name.
            saveCategoryName(selectedView!!, updatedName, false)
        }
    }


    /**
     * Asks whether to replace the category that already has the chosen name. Yes deletes that
     * category and saves the rename. No or cancel deletes a newly added row, or restores an
     * existing row's old name.
     */
    private fun showDuplicateNameDialog(categoryView: View, newCategoryName: String) {
        val title: TextView = layoutInflater.inflate(R.layout.dialog_custom_title, null) as TextView
        title.setText(R.string.category_replace)
        val categoryId = categoryView.getTag(R.id.CATEGORY_ID) as Long
        val categoryTextView = categoryView.findViewById<TextView>(R.id.categoryName)
        val categoryEditText = categoryView.findViewById<CategoryEditText>(R.id.categoryNameEditText)
        val originalName = categoryTextView.getText().toString()
        val isNewCategory = categoryView.getTag(R.id.CATEGORY_ADDED) as Boolean
        // Row state is captured before the dialog opens, so the handlers act on this row even if
        // the selection changes.
        AlertDialog.Builder(this)
            .setCustomTitle(title)
            .setMessage(getString(R.string.category_exists_message, newCategoryName))
            .setPositiveButton(
                R.string.dialog_button_yes
            ) { _, _ ->
                saveCategoryName(
                    categoryView,
                    newCategoryName,
                    true
                )
            }
            .setNegativeButton(
                R.string.dialog_button_no
            ) { _, _ ->
                onDuplicateNameNo(
                    isNewCategory, categoryId, categoryEditText, originalName, categoryTextView
                )
            }
            .setOnCancelListener { _ ->
                if (isNewCategory) {
                    deleteCategory(categoryId)
                } else {
                    categoryEditText.visibility = View.GONE
                    categoryEditText.setText(originalName)
                    categoryTextView.visibility = View.VISIBLE
                }
                renaming = false
            }
            .create().show()
    }


    /**
     * Handles the No choice. The just-added row is removed entirely, while an existing row gets
     * its editor text reset to the old name and its label shown again.
     */
    private fun onDuplicateNameNo(
        isNewCategory: Boolean, categoryId: Long,
        categoryEditText: CategoryEditText?, originalName: String, categoryTextView: TextView
    ) {
        if (isNewCategory) {
            deleteCategory(categoryId)
        } else {
            categoryEditText!!.visibility = View.GONE
            categoryEditText.setText(originalName)
            categoryTextView.visibility = View.VISIBLE
        }
        renaming = false
    }


    /**
     * Writes the new name to the category row. Trips filed under an existing category's old name
     * are re-pointed too, because trips link to categories by name.
     */
    private fun saveCategoryName(categoryView: View, newCategoryName: String, replaceExisting: Boolean) {
        // The clashing category is found by name in categoryIds. If the name is missing, id -1 is
        // used.
        if (replaceExisting) {
            // Exact category name match exists, so delete it.
            val uri =
                ContentUris.withAppendedId(Contract.CategoryEntry.categoryUri!!, categoryIds.get(newCategoryName) ?: -1L)
            contentResolver.delete(uri, null, null)
        }
        val categoryId = categoryView.getTag(R.id.CATEGORY_ID) as Long
        val isNewCategory = categoryView.getTag(R.id.CATEGORY_ADDED) as Boolean
        val oldCategoryName = categoryView.findViewById<TextView>(R.id.categoryName)
            .getText().toString()
        val updatedCategoryUri =
            ContentUris.withAppendedId(Contract.CategoryEntry.categoryUri!!, categoryId)
        val categoryNameRecord = ContentValues()
        categoryNameRecord.put("category_name", newCategoryName)
        contentResolver.update(updatedCategoryUri, categoryNameRecord, null, null)
        // A new row has no trips yet, so only renames of existing rows touch the trip table.
        if (!isNewCategory && (oldCategoryName != newCategoryName)) {
            // Update trips belonging to old name with category new name.
            val selection = "trip_category_name=?"
            val filter = arrayOf<String?>(oldCategoryName)
            val tripCategoryRecord = ContentValues()
            tripCategoryRecord.put("trip_category_name", newCategoryName)
            contentResolver.update(
                Contract.TripEntry.tripUri!!,
                tripCategoryRecord, selection, filter
            )
        }
        // The label is not updated here; the row shows the new name once the cursor is reloaded
        // and the rows are rebuilt.
        renaming = false
    }


    /**
     * Tapping the selected row again deselects it. Tapping any other row selects it.
     */
    private fun onCategoryClicked(tappedCategory: View) {
        if (selectedCategoryId == tappedCategory.getTag(R.id.CATEGORY_ID) as Long) {
            clearSelection()
            selectedCategoryId = 0L
        } else {
            selectView(tappedCategory)
        }
    }


    /**
     * Inserts a category with an empty name and every fee at -1, meaning unset, and remembers its
     * id. The next load opens the row for renaming, where an empty name becomes the lowest free
     * number.
     */
    private fun insertBlankCategory() {
        val values = ContentValues()
        val categoryName = ""
        val baseFare = -1
        val perMinute = -1
        val perDistance = -1
        val minFare = -1
        val uberFee = -1
        val bookingFee = -1
        val cancelFee = -1
        values.put("category_name", categoryName)
        values.put("category_base_fare", baseFare)
        values.put("category_min_fare", minFare)
        values.put("category_per_minute", perMinute)
        values.put("category_per_distance", perDistance)
        values.put("category_uber_fee", uberFee)
        values.put("category_booking_fee", bookingFee)
        values.put("category_cancel_fee", cancelFee)
        val categoryUri = contentResolver.insert(Contract.CategoryEntry.categoryUri!!, values)
        addedCategoryId = if (categoryUri == null) 0L else ContentUris.parseId(categoryUri)
    }


    /**
     * Writes field edits for the selected row to the provider. It compares each field's tag with
     * the value stored on the row, and sends only the columns that differ.
     */
    private fun saveSelectedChanges() {
        if (!hasPendingChanges) return
        // The flag is cleared before the write, so a failed or skipped save is not retried later.
        hasPendingChanges = false
        val selected = ContentUris.withAppendedId(
            Contract.CategoryEntry.categoryUri!!,
            selectedCategoryId
        )
        var selectedCategoryView: ConstraintLayout? = null
        // The loop looks at category rows only, and stops at the row whose id tag matches
        // selectedCategoryId.
        val categoryCount =
            findViewById<LinearLayout>(R.id.scrollLayout).getChildCount() - 1
        if (categoryCount > 0) {
            for (i in 0 until categoryCount) {
                selectedCategoryView =
                    findViewById<LinearLayout>(R.id.scrollLayout).getChildAt(i)
                        .findViewById<ConstraintLayout>(R.id.baseLayout)
                if ((selectedCategoryView!!.getTag(R.id.CATEGORY_ID) as Long) == selectedCategoryId) {
                    break
                }
            }
        }
        // With no category rows, nothing is written.
        if (selectedCategoryView == null) return
        val baseFare = findViewById<EditText>(R.id.baseFareEditText).getTag() as Float
        val minFare = findViewById<EditText>(R.id.minFareEditText).getTag() as Float
        val perMinute = findViewById<EditText>(R.id.perMinuteEditText).getTag() as Float
        val perDistance = findViewById<EditText>(R.id.perDistanceEditText).getTag() as Float
        val uberFee = findViewById<EditText>(R.id.uberFeeEditText).getTag() as Float
        val bookingFee = findViewById<EditText>(R.id.bookingFeeEditText).getTag() as Float
        val cancelFee = findViewById<EditText>(R.id.cancelFeeEditText).getTag() as Float
        // Example: if only the base fare changed, from 2.0 to 2.5, the update carries just
        // category_base_fare = 2.5.
        val changes = ContentValues()
        val viewBaseFare = selectedCategoryView.getTag(R.id.CATEGORY_BASE_FARE) as Float
        if (baseFare != viewBaseFare) {
            changes.put("category_base_fare", baseFare)
        }
        val viewMinFare = selectedCategoryView.getTag(R.id.CATEGORY_MIN_FARE) as Float
        if (minFare != viewMinFare) {
            changes.put("category_min_fare", minFare)
        }
        val viewPerMinute = selectedCategoryView.getTag(R.id.CATEGORY_PER_MINUTE) as Float
        if (perMinute != viewPerMinute) {
            changes.put("category_per_minute", perMinute)
        }
        val viewPerDistance = selectedCategoryView.getTag(R.id.CATEGORY_PER_DISTANCE) as Float
        if (perDistance != viewPerDistance) {
            changes.put("category_per_distance", perDistance)
        }
        val viewUberFee = selectedCategoryView.getTag(R.id.CATEGORY_UBER_FEE) as Float
        if (uberFee != viewUberFee) {
            changes.put("category_uber_fee", uberFee)
        }
        val viewBookingFee = selectedCategoryView.getTag(R.id.CATEGORY_BOOKING_FEE) as Float
        if (bookingFee != viewBookingFee) {
            changes.put("category_booking_fee", bookingFee)
        }
        val viewCancelFee = selectedCategoryView.getTag(R.id.CATEGORY_CANCEL_FEE) as Float
        if (cancelFee != viewCancelFee) {
            changes.put("category_cancel_fee", cancelFee)
        }
        // An update is sent only when at least one column differs, which avoids a provider write
        // when nothing changed.
        if (changes.size() > 0) {
            contentResolver.update(selected, changes, null, null)
        }
    }
}
