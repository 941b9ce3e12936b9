/*
 * Serves as the home screen: it shows the route log tail with counts of learned corrections,
 * favorites and saved routes, binds routing switches and two sliders to values kept in
 * AppSettings, and offers buttons that export or share log data or open other screens. onCreate
 * loads each stored value into its control before attaching a listener built from the activity and
 * an integer index. The companion's switch and slider handlers take the activity and controls as
 * arguments, save the change and report it by toast or label text. The lateinit text views are set
 * in onCreate, so refreshLogs must run after it, and onResume repeats the refresh.
 */
package com.fenleren.genys.routeguard

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.CompoundButton
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import com.google.android.material.slider.Slider
import com.google.android.material.switchmaterial.SwitchMaterial

class HomeActivity : ComponentActivity() {

    /**
     * The handlers are static (JvmStatic) and get the activity as their first parameter, so they
     * reach private members such as updateThresholdControls, refreshLogs and
     * locationPermissionLauncher through it.
     */
    companion object {
        /**
         * The plain switch handlers for preview-only, tolls, highways, ferries and learning mode
         * all follow this pattern: persist the new checked value at once, then show a toast whose
         * text is picked by that value.
         */
        @JvmStatic
        fun onPreviewOnlyChanged(activity: HomeActivity, button: CompoundButton, checked: Boolean) {
            AppSettings.setPreviewOnly(activity, checked)
            Toast.makeText(
                activity,
                if (checked) "OK: doar direcții DRIVING (fără Start)." else "OK: Start automat (navigație).",
                Toast.LENGTH_SHORT
            ).show()
        }

        @JvmStatic
        fun onAvoidTollsChanged(activity: HomeActivity, button: CompoundButton, checked: Boolean) {
            AppSettings.setAvoidTolls(activity, checked)
            Toast.makeText(activity, if (checked) "OK: evit taxele." else "OK: permit taxele.", Toast.LENGTH_SHORT).show()
        }

        @JvmStatic
        fun onAvoidHighwaysChanged(activity: HomeActivity, button: CompoundButton, checked: Boolean) {
            AppSettings.setAvoidHighways(activity, checked)
            Toast.makeText(activity, if (checked) "OK: evit autostrăzile." else "OK: permit autostrăzile.", Toast.LENGTH_SHORT).show()
        }

        @JvmStatic
        fun onAvoidFerriesChanged(activity: HomeActivity, button: CompoundButton, checked: Boolean) {
            AppSettings.setAvoidFerries(activity, checked)
            Toast.makeText(activity, if (checked) "OK: evit feribotul." else "OK: permit feribotul.", Toast.LENGTH_SHORT).show()
        }

        /**
         * Besides saving, this enables or dims the confidence slider and its label, so the
         * threshold can be edited only while confirmation is on.
         */
        @JvmStatic
        fun onConfirmLowConfidenceChanged(
            activity: HomeActivity,
            sliderConfidence: Slider,
            tvConfidenceValue: TextView,
            button: CompoundButton,
            checked: Boolean
        ) {
            AppSettings.setConfirmLowConfidence(activity, checked)
            activity.updateThresholdControls(sliderConfidence, tvConfidenceValue, checked)
            Toast.makeText(
                activity,
                if (checked) "OK: confirm când e dubios." else "OK: dau drumul direct (fără confirmare).",
                Toast.LENGTH_SHORT
            ).show()
        }

        /**
         * Turning the option on saves it only when location permission is already held; otherwise
         * it launches the permission request and leaves the stored setting unchanged, so the
         * callback in locationPermissionLauncher decides the final value. Turning it off never
         * asks for permission.
         */
        @JvmStatic
        fun onAutoPreviewNearChanged(
            activity: HomeActivity,
            sliderNear: Slider,
            tvNearValue: TextView,
            button: CompoundButton,
            checked: Boolean
        ) {
            if (checked) {
                val hasPerm = LocationUtil.hasLocationPermission(activity)
                if (!hasPerm) {
                    // Coarse and fine location are requested together; the result callback treats
                    // a grant of either one as enough.
                    activity.locationPermissionLauncher.launch(
                        arrayOf(
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.ACCESS_FINE_LOCATION
                        )
                    )
                    Toast.makeText(activity, "Dă permisiune Location ca să meargă 😄", Toast.LENGTH_SHORT).show()
                } else {
                    AppSettings.setAutoPreviewNear(activity, true)
                    activity.updateNearControls(sliderNear, tvNearValue, true)
                    Toast.makeText(activity, "OK: auto-preview aproape.", Toast.LENGTH_SHORT).show()
                }
            } else {
                AppSettings.setAutoPreviewNear(activity, false)
                activity.updateNearControls(sliderNear, tvNearValue, false)
                Toast.makeText(activity, "OK: fără auto-preview.", Toast.LENGTH_SHORT).show()
            }
        }

        @JvmStatic
        fun onLearningModeChanged(activity: HomeActivity, button: CompoundButton, checked: Boolean) {
            AppSettings.setLearningMode(activity, checked)
            Toast.makeText(
                activity,
                if (checked) "OK: RouteGuard învață corecțiile tale." else "OK: opresc învățarea automată.",
                Toast.LENGTH_SHORT
            ).show()
        }

        /**
         * value.toInt() truncates, so 72.9 becomes 72, and that integer is both stored and shown;
         * it also runs for programmatic changes, because fromUser is not consulted.
         */
        @JvmStatic
        fun onConfidenceThresholdChanged(activity: HomeActivity, tvConfidenceValue: TextView, slider: Slider, value: Float, fromUser: Boolean) {
            val threshold = value.toInt()
            AppSettings.setConfidenceThreshold(activity, threshold)
            tvConfidenceValue.text = "Prag confirmare: $threshold/100"
        }

        /**
         * The same truncation applies here, so 350.4 becomes 350 metres, which is stored through
         * setNearMeters and shown in the label.
         */
        @JvmStatic
        fun onNearMetersChanged(activity: HomeActivity, tvNearValue: TextView, slider: Slider, value: Float, fromUser: Boolean) {
            val meters = value.toInt()
            AppSettings.setNearMeters(activity, meters)
            tvNearValue.text = "Raza auto-preview: $meters m"
        }

        /**
         * Opens RouterActivity directly with ACTION_VIEW and a fixed geo: query URI as its data.
         */
        @JvmStatic
        fun onDefaultRouteClick(activity: HomeActivity, view: View) {
            val uri = Uri.parse("geo:0,0?q=Strada+Exemplu+10,+Orasul+Nou")
            val intent = Intent(activity, RouterActivity::class.java).apply {
                action = Intent.ACTION_VIEW
                data = uri
            }
            activity.startActivity(intent)
        }

        @JvmStatic
        fun onRefreshClick(activity: HomeActivity, view: View) {
            activity.refreshLogs()
        }

        /**
         * The existence check comes first, so a missing log produces a toast instead of a share
         * intent.
         */
        @JvmStatic
        fun onExportClick(activity: HomeActivity, view: View) {
            val file = RouteLogger.logFile(activity)
            if (!file.exists()) {
                Toast.makeText(activity, "N-ai nimic de exportat încă.", Toast.LENGTH_SHORT).show()
                return
            }

            // The authority must match a FileProvider declared in the manifest, and getUriForFile
            // throws IllegalArgumentException if the log file lies outside that provider's
            // configured paths.
            val authority = "${activity.packageName}.fileprovider"
            val logUri = FileProvider.getUriForFile(activity, authority, file)
            val share = Intent(Intent.ACTION_SEND).apply {
                type = "text/csv"
                putExtra(Intent.EXTRA_STREAM, logUri)
                // The content URI grants no access on its own; this flag lets the app picked in
                // the chooser read it.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            activity.startActivity(Intent.createChooser(share, "Trimite log CSV"))
        }

        /**
         * Reads up to 9 recent destinations and opens them as one multi-stop preview; Navigator
         * returns a blank string when nothing could be opened, which selects the failure toast.
         */
        @JvmStatic
        fun onPlacesClick(activity: HomeActivity, view: View) {
            val last = RouteLogger.readLastDestinations(activity, 9)
            if (last.isEmpty()) {
                Toast.makeText(activity, "N-am destinații în log încă.", Toast.LENGTH_SHORT).show()
                return
            }

            val opened = Navigator.openMultiStopPreview(activity, last)

            Toast.makeText(
                activity,
                if (opened.isBlank()) "N-am reușit să deschid Maps 😅" else "OK: am deschis ultimele pinuri.",
                Toast.LENGTH_SHORT
            ).show()
        }

        /**
         * Shares up to 25 recent pin URLs as plain text, one per line, so three URLs become three
         * lines separated by newlines.
         */
        @JvmStatic
        fun onSharePinsClick(activity: HomeActivity, view: View) {
            val urls = RouteLogger.readLastPinUrls(activity, 25)
            if (urls.isEmpty()) {
                Toast.makeText(activity, "N-am pinuri în log încă.", Toast.LENGTH_SHORT).show()
                return
            }

            val text = urls.joinToString("\n")
            val share = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_SUBJECT, "RouteGuard — pinuri")
                putExtra(Intent.EXTRA_TEXT, text)
            }
            activity.startActivity(Intent.createChooser(share, "Trimite linkuri pin"))
        }

        @JvmStatic
        fun onTopPlacesClick(activity: HomeActivity, view: View) {
            activity.startActivity(Intent(activity, PlacesActivity::class.java))
        }

        @JvmStatic
        fun onFavoritesClick(activity: HomeActivity, view: View) {
            activity.startActivity(Intent(activity, FavoritesActivity::class.java))
        }

        @JvmStatic
        fun onSavedRoutesClick(activity: HomeActivity, view: View) {
            activity.startActivity(Intent(activity, SavedRoutesActivity::class.java))
        }

        /**
         * Takes up to 20 recent destinations and hands them to MultiStopActivity; an empty log
         * stops here with a toast, so this path never opens MultiStopActivity without candidates.
         */
        @JvmStatic
        fun onOptimizeStopsClick(activity: HomeActivity, view: View) {
            val candidates = RouteLogger.readLastDestinations(activity, 20)
            if (candidates.isEmpty()) {
                Toast.makeText(activity, "N-am destinații în log încă.", Toast.LENGTH_SHORT).show()
                return
            }

            activity.startActivity(Intent(activity, MultiStopActivity::class.java).apply {
                // putStringArrayListExtra needs an ArrayList, so the list is copied into one; the
                // key "candidates" must match the one the receiving activity reads.
                putStringArrayListExtra("candidates", ArrayList(candidates))
            })
        }

        /**
         * Opens the system app-details screen for this package, where permissions such as location
         * can be changed by hand.
         */
        @JvmStatic
        fun onAppSettingsClick(activity: HomeActivity, view: View) {
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                data = Uri.parse("package:${activity.packageName}")
            }
            activity.startActivity(intent)
        }

        /**
         * refreshLogs runs whether or not clearing succeeded, so the screen shows what the log
         * actually holds afterwards.
         */
        @JvmStatic
        fun onClearLogClick(activity: HomeActivity, view: View) {
            val ok = RouteLogger.clear(activity)
            Toast.makeText(activity, if (ok) "Log șters." else "N-am reușit să șterg log-ul 😅", Toast.LENGTH_SHORT).show()
            activity.refreshLogs()
        }

        /**
         * The count is read first, so an empty store gets a toast rather than a dialog, and the
         * same count appears in the message; for example, 4 stored corrections reads as "Șterg 4
         * corecții memorate".
         */
        @JvmStatic
        fun onClearLearnedClick(activity: HomeActivity, view: View) {
            val count = LearnedDestinationStore.count(activity)
            if (count == 0) {
                Toast.makeText(activity, "N-ai corecții memorate încă.", Toast.LENGTH_SHORT).show()
                return
            }

            // Confirmation dialog: title, message, positive and negative button set on the builder
            val builder = AlertDialog.Builder(activity)
            builder.setTitle("Șterg reguli învățate?")
            builder.setMessage("Șterg $count corecții memorate. RouteGuard o să ceară din nou confirmare când e cazul.")
            // Clearing happens only on the positive button, and refreshLogs then updates the
            // learned-corrections summary.
            builder.setPositiveButton("Șterge", DialogInterface.OnClickListener { _, _ ->
                val ok = LearnedDestinationStore.clear(activity)
                Toast.makeText(
                    activity,
                    if (ok) "Corecțiile memorate au fost șterse." else "N-am reușit să șterg regulile.",
                    Toast.LENGTH_SHORT
                ).show()
                activity.refreshLogs()
            })
            // A null listener means the negative button only dismisses the dialog.
            builder.setNegativeButton("Lasă", null)
            builder.create().show()
        }
    }

    /**
     * Registered as a property initializer because registerForActivityResult must be called before
     * the activity reaches STARTED; registering later, for example inside a click handler, throws
     * IllegalStateException.
     */
    private val locationPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
            val granted = result.values.any { it }
            if (granted) {
                AppSettings.setAutoPreviewNear(this, true)
                // Setting isChecked to a different state fires the OnCheckedChangeListener
                // attached in onCreate, so on denial this turns the switch off and that listener
                // runs again with false.
                swAutoPreviewNearRef?.isChecked = true
                // The slider and label are looked up again because onCreate keeps them only as
                // locals, not fields.
                val slider = findViewById<Slider>(R.id.sliderNear)
                val tv = findViewById<TextView>(R.id.tvNearValue)
                updateNearControls(slider, tv, true)
                Toast.makeText(this, "OK: Location permis. Auto-preview activ.", Toast.LENGTH_SHORT).show()
            } else {
                AppSettings.setAutoPreviewNear(this, false)
                swAutoPreviewNearRef?.isChecked = false
                val slider = findViewById<Slider>(R.id.sliderNear)
                val tv = findViewById<TextView>(R.id.tvNearValue)
                updateNearControls(slider, tv, false)
                Toast.makeText(this, "Fără Location, fără auto-preview 😅", Toast.LENGTH_SHORT).show()
            }
        }

    /**
     * Assigned in onCreate; refreshLogs reads these three and would throw
     * UninitializedPropertyAccessException if called earlier.
     */
    private lateinit var tvLog: TextView
    private lateinit var tvLearnedSummary: TextView
    private lateinit var tvCollectionsSummary: TextView
    /**
     * Kept as a field so the permission callback can move the switch to match the permission
     * outcome.
     */
    private var swAutoPreviewNearRef: SwitchMaterial? = null

    /**
     * Redraws the log tail, with a placeholder when it is blank, and then the counts of learned
     * corrections, favorites and saved routes.
     */
    private fun refreshLogs() {
        val text = RouteLogger.readTail(this).ifBlank { "N-am log încă. Dă o navigare din App și revin-o aici 😄" }
        tvLog.text = text

        val learnedCount = LearnedDestinationStore.count(this)
        tvLearnedSummary.text = if (learnedCount == 0) {
            "Corecții memorate: 0"
        } else {
            "Corecții memorate: $learnedCount"
        }

        val favoritesCount = FavoriteStore.count(this)
        val routesCount = SavedRouteStore.count(this)
        tvCollectionsSummary.text = "Favorite: $favoritesCount  •  Rute salvate: $routesCount"
    }

    /**
     * When disabled, the slider ignores input and its label drops to 55% opacity; enabling
     * restores full opacity.
     */
    private fun updateThresholdControls(slider: Slider, tvValue: TextView, enabled: Boolean) {
        slider.isEnabled = enabled
        tvValue.alpha = if (enabled) 1f else 0.55f
    }

    /**
     * Applies the same dimming rule as updateThresholdControls, here to the near-radius slider and
     * label.
     */
    private fun updateNearControls(slider: Slider, tvValue: TextView, enabled: Boolean) {
        slider.isEnabled = enabled
        tvValue.alpha = if (enabled) 1f else 0.55f
    }

    /**
     * Each stored value goes into its control before the listener is attached, so restoring state
     * does not run handlers, save again or show toasts.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)

        tvLog = findViewById(R.id.tvLog)
        tvLearnedSummary = findViewById(R.id.tvLearnedSummary)
        tvCollectionsSummary = findViewById(R.id.tvCollectionsSummary)
        val btnRefresh = findViewById<Button>(R.id.btnRefresh)
        val btnExport = findViewById<Button>(R.id.btnExport)
        val btnDefault = findViewById<Button>(R.id.btnDefault)
        val btnClear = findViewById<Button>(R.id.btnClear)
        val btnPins = findViewById<Button>(R.id.btnPins)
        val btnSharePins = findViewById<Button>(R.id.btnSharePins)
        val btnTopPlaces = findViewById<Button>(R.id.btnTopPlaces)
        val btnOptimizeStops = findViewById<Button>(R.id.btnOptimizeStops)
        val btnFavorites = findViewById<Button>(R.id.btnFavorites)
        val btnSavedRoutes = findViewById<Button>(R.id.btnSavedRoutes)
        val btnClearLearned = findViewById<Button>(R.id.btnClearLearned)
        val btnTest = findViewById<Button>(R.id.btnTest)

        val swPreview = findViewById<SwitchMaterial>(R.id.swPreviewOnly)
        val swTolls = findViewById<SwitchMaterial>(R.id.swAvoidTolls)
        val swHw = findViewById<SwitchMaterial>(R.id.swAvoidHighways)
        val swFerries = findViewById<SwitchMaterial>(R.id.swAvoidFerries)
        val swConfirmLow = findViewById<SwitchMaterial>(R.id.swConfirmLow)
        val swAutoPreviewNear = findViewById<SwitchMaterial>(R.id.swAutoPreviewNear)
        val swLearningMode = findViewById<SwitchMaterial>(R.id.swLearningMode)
        swAutoPreviewNearRef = swAutoPreviewNear
        val sliderConfidence = findViewById<Slider>(R.id.sliderConfidence)
        val tvConfidenceValue = findViewById<TextView>(R.id.tvConfidenceValue)
        val sliderNear = findViewById<Slider>(R.id.sliderNear)
        val tvNearValue = findViewById<TextView>(R.id.tvNearValue)

        swPreview.isChecked = AppSettings.isPreviewOnly(this)
        // Each listener receives the activity and an integer index, and each switch and button
        // gets a different index within its listener type.
        swPreview.setOnCheckedChangeListener(HomeCheckedListener(this, 4))

        swTolls.isChecked = AppSettings.isAvoidTolls(this)
        swTolls.setOnCheckedChangeListener(HomeCheckedListener(this, 0))

        swHw.isChecked = AppSettings.isAvoidHighways(this)
        swHw.setOnCheckedChangeListener(HomeCheckedListener(this, 1))

        swFerries.isChecked = AppSettings.isAvoidFerries(this)
        swFerries.setOnCheckedChangeListener(HomeCheckedListener(this, 2))

        swConfirmLow.isChecked = AppSettings.isConfirmLowConfidence(this)
        swConfirmLow.setOnCheckedChangeListener(HomeSliderCheckedListener(this, sliderConfidence, tvConfidenceValue, 0))

        swAutoPreviewNear.isChecked = AppSettings.isAutoPreviewNear(this)
        swAutoPreviewNear.setOnCheckedChangeListener(HomeSliderCheckedListener(this, sliderNear, tvNearValue, 1))

        swLearningMode.isChecked = AppSettings.isLearningMode(this)
        swLearningMode.setOnCheckedChangeListener(HomeCheckedListener(this, 3))

        // The stored value must fit the slider's range and step from the layout, because Material
        // Slider throws when its value does not.
        sliderConfidence.value = AppSettings.confidenceThreshold(this).toFloat()
        tvConfidenceValue.text = "Prag confirmare: ${sliderConfidence.value.toInt()}/100"
        // onValueChange is passed as a method reference, so its parameters must match Slider's
        // change listener: the slider, the value and fromUser.
        sliderConfidence.addOnChangeListener(HomeSliderListener(this, tvConfidenceValue, 0)::onValueChange)

        sliderNear.value = AppSettings.nearMeters(this).toFloat()
        tvNearValue.text = "Raza auto-preview: ${sliderNear.value.toInt()} m"
        sliderNear.addOnChangeListener(HomeSliderListener(this, tvNearValue, 1)::onValueChange)

        // Sets each slider's enabled state from its restored switch; without this, the sliders
        // would keep the enabled state the layout gives them until a switch is toggled.
        updateThresholdControls(sliderConfidence, tvConfidenceValue, swConfirmLow.isChecked)
        updateNearControls(sliderNear, tvNearValue, swAutoPreviewNear.isChecked)

        btnTest.setOnClickListener(HomeClickListener(this, 3))

        btnRefresh.setOnClickListener(HomeClickListener(this, 4))

        btnExport.setOnClickListener(HomeClickListener(this, 5))

        btnPins.setOnClickListener(HomeClickListener(this, 8))

        btnSharePins.setOnClickListener(HomeClickListener(this, 7))

        btnTopPlaces.setOnClickListener(HomeClickListener(this, 6))

        btnFavorites.setOnClickListener(HomeClickListener(this, 9))

        btnSavedRoutes.setOnClickListener(HomeClickListener(this, 10))

        btnOptimizeStops.setOnClickListener(HomeClickListener(this, 11))


        btnDefault.setOnClickListener(HomeClickListener(this, 2))

        btnClear.setOnClickListener(HomeClickListener(this, 1))

        btnClearLearned.setOnClickListener(HomeClickListener(this, 0))

        // Fills the log and summary text views once the lateinit fields are assigned.
        refreshLogs()
    }

    /**
     * Runs after onCreate and again whenever the screen returns, for example after
     * FavoritesActivity closes, so the counts pick up changes made there; HomeSurfaceSync then
     * refreshes the shortcuts and widgets.
     */
    override fun onResume() {
        super.onResume()
        refreshLogs()
        HomeSurfaceSync.refresh(this)
    }
}
