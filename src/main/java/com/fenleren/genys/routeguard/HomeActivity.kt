package com.fenleren.genys.routeguard

import I.h
import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.core.content.FileProvider
import androidx.fragment.app.G
import com.google.android.material.slider.Slider
import com.google.android.material.switchmaterial.SwitchMaterial
import f.d_2

/**
 * Screen for route settings, the log tail and counters for learned corrections, favorites and
 * saved routes; every control writes its change to AppSettings at once.
 */
class HomeActivity : ComponentActivity() {

    /**
     * Registered as a property initializer because registerForActivityResult must run before the
     * activity reaches STARTED, or it throws.
     */
    private val locationPermissionLauncher =
        registerForActivityResult(G(1)) { result ->
            val granted = result.values.any { it }
            if (granted) {
                AppSettings.setAutoPreviewNear(this, true)
                // The views are looked up again here because the onCreate locals are out of scope
                // in this callback; the switch reference stays null until onCreate assigns it.
                swAutoPreviewNearRef?.isChecked = true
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

    private lateinit var tvLog: TextView
    private lateinit var tvLearnedSummary: TextView
    private lateinit var tvCollectionsSummary: TextView
    private var swAutoPreviewNearRef: com.google.android.material.switchmaterial.SwitchMaterial? = null

    private fun refreshLogs() {
        // With no log yet, a hint is shown instead of an empty view.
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
     * Disabled controls have their value label dimmed to 0.55 alpha rather than hidden, so the
     * stored value stays readable.
     */
    private fun updateThresholdControls(slider: Slider, tvValue: TextView, enabled: Boolean) {
        slider.isEnabled = enabled
        tvValue.alpha = if (enabled) 1f else 0.55f
    }

    private fun updateNearControls(slider: Slider, tvValue: TextView, enabled: Boolean) {
        slider.isEnabled = enabled
        tvValue.alpha = if (enabled) 1f else 0.55f
    }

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

        // The stored state is applied before the listener is attached, so restoring it neither
        // writes back nor shows a toast.
        swPreview.isChecked = com.fenleren.genys.routeguard.AppSettings.isPreviewOnly(this)
        swPreview.setOnCheckedChangeListener { _, checked ->
            com.fenleren.genys.routeguard.AppSettings.setPreviewOnly(this, checked)
            Toast.makeText(
                this,
                if (checked) "OK: doar direcții DRIVING (fără Start)." else "OK: Start automat (navigație).",
                Toast.LENGTH_SHORT
            ).show()
        }

        swTolls.isChecked = com.fenleren.genys.routeguard.AppSettings.isAvoidTolls(this)
        swTolls.setOnCheckedChangeListener { _, checked ->
            com.fenleren.genys.routeguard.AppSettings.setAvoidTolls(this, checked)
            Toast.makeText(this, if (checked) "OK: evit taxele." else "OK: permit taxele.", Toast.LENGTH_SHORT).show()
        }

        swHw.isChecked = com.fenleren.genys.routeguard.AppSettings.isAvoidHighways(this)
        swHw.setOnCheckedChangeListener { _, checked ->
            com.fenleren.genys.routeguard.AppSettings.setAvoidHighways(this, checked)
            Toast.makeText(this, if (checked) "OK: evit autostrăzile." else "OK: permit autostrăzile.", Toast.LENGTH_SHORT).show()
        }

        swFerries.isChecked = com.fenleren.genys.routeguard.AppSettings.isAvoidFerries(this)
        swFerries.setOnCheckedChangeListener { _, checked ->
            com.fenleren.genys.routeguard.AppSettings.setAvoidFerries(this, checked)
            Toast.makeText(this, if (checked) "OK: evit feribotul." else "OK: permit feribotul.", Toast.LENGTH_SHORT).show()
        }

        swConfirmLow.isChecked = com.fenleren.genys.routeguard.AppSettings.isConfirmLowConfidence(this)
        swConfirmLow.setOnCheckedChangeListener { _, checked ->
            com.fenleren.genys.routeguard.AppSettings.setConfirmLowConfidence(this, checked)
            // The threshold slider only takes effect while confirmation is on, so it follows this
            // switch.
            updateThresholdControls(sliderConfidence, tvConfidenceValue, checked)
            Toast.makeText(
                this,
                if (checked) "OK: confirm când e dubios." else "OK: dau drumul direct (fără confirmare).",
                Toast.LENGTH_SHORT
            ).show()
        }

        swAutoPreviewNear.isChecked = com.fenleren.genys.routeguard.AppSettings.isAutoPreviewNear(this)
        swAutoPreviewNear.setOnCheckedChangeListener { _, checked ->
            if (checked) {
                val hasPerm = LocationUtil.hasLocationPermission(this)
                // Without permission nothing is saved here; the launcher callback saves the final
                // value and sets the switch to match the user's answer.
                if (!hasPerm) {
                    locationPermissionLauncher.a(
                        arrayOf(
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.ACCESS_FINE_LOCATION
                        )
                    )
                    Toast.makeText(this, "Dă permisiune Location ca să meargă 😄", Toast.LENGTH_SHORT).show()
                } else {
                    com.fenleren.genys.routeguard.AppSettings.setAutoPreviewNear(this, true)
                    updateNearControls(sliderNear, tvNearValue, true)
                    Toast.makeText(this, "OK: auto-preview aproape.", Toast.LENGTH_SHORT).show()
                }
            } else {
                com.fenleren.genys.routeguard.AppSettings.setAutoPreviewNear(this, false)
                updateNearControls(sliderNear, tvNearValue, false)
                Toast.makeText(this, "OK: fără auto-preview.", Toast.LENGTH_SHORT).show()
            }
        }

        swLearningMode.isChecked = AppSettings.isLearningMode(this)
        swLearningMode.setOnCheckedChangeListener { _, checked ->
            AppSettings.setLearningMode(this, checked)
            Toast.makeText(
                this,
                if (checked) "OK: RouteGuard învață corecțiile tale." else "OK: opresc învățarea automată.",
                Toast.LENGTH_SHORT
            ).show()
        }

        // The stored value must lie inside the slider's range and on its step, or the Material
        // Slider throws when drawn.
        sliderConfidence.value = com.fenleren.genys.routeguard.AppSettings.confidenceThreshold(this).toFloat()
        tvConfidenceValue.text = "Prag confirmare: ${sliderConfidence.value.toInt()}/100"
        sliderConfidence.addOnChangeListener { _, value, _ ->
            val threshold = value.toInt()
            com.fenleren.genys.routeguard.AppSettings.setConfidenceThreshold(this, threshold)
            tvConfidenceValue.text = "Prag confirmare: $threshold/100"
        }

        sliderNear.value = com.fenleren.genys.routeguard.AppSettings.nearMeters(this).toFloat()
        tvNearValue.text = "Raza auto-preview: ${sliderNear.value.toInt()} m"
        sliderNear.addOnChangeListener { _, value, _ ->
            val meters = value.toInt()
            com.fenleren.genys.routeguard.AppSettings.setNearMeters(this, meters)
            tvNearValue.text = "Raza auto-preview: $meters m"
        }

        // Runs after both switches are restored, so the sliders open already enabled or disabled.
        updateThresholdControls(sliderConfidence, tvConfidenceValue, swConfirmLow.isChecked)
        updateNearControls(sliderNear, tvNearValue, swAutoPreviewNear.isChecked)

        btnTest.setOnClickListener {
            // Sends a fixed sample geo URI through RouterActivity, the same path an external
            // ACTION_VIEW would take.
            val uri = Uri.parse("geo:0,0?q=Strada+Exemplu+10,+Orasul+Nou")
            val intent = Intent(this, RouterActivity::class.java).apply {
                action = Intent.ACTION_VIEW
                data = uri
            }
            startActivity(intent)
        }

        btnRefresh.setOnClickListener { refreshLogs() }

        btnExport.setOnClickListener {
            val file = RouteLogger.logFile(this)
            // Without this check, sharing would offer a URI for a file that does not exist.
            if (!file.exists()) {
                Toast.makeText(this, "N-ai nimic de exportat încă.", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // This authority must match the FileProvider declared in the manifest, and
            // getUriForFile throws if the log file is outside its configured paths.
            val authority = "$packageName.fileprovider"
            val logUri = FileProvider.getUriForFile(this, authority, file)
            val share = Intent(Intent.ACTION_SEND).apply {
                type = "text/csv"
                putExtra(Intent.EXTRA_STREAM, logUri)
                // Lets the chosen receiving app read the content URI without any storage
                // permission.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            startActivity(Intent.createChooser(share, "Trimite log CSV"))
        }

        btnPins.setOnClickListener {
            // Only the newest 9 destinations are opened as pins.
            val last = RouteLogger.readLastDestinations(this, 9)
            if (last.isEmpty()) {
                Toast.makeText(this, "N-am destinații în log încă.", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // A blank return means no maps screen could be opened.
            val opened = com.fenleren.genys.routeguard.Navigator.openMultiStopPreview(this, last)

            Toast.makeText(
                this,
                if (opened.isBlank()) "N-am reușit să deschid Maps 😅" else "OK: am deschis ultimele pinuri.",
                Toast.LENGTH_SHORT
            ).show()
        }

        btnSharePins.setOnClickListener {
            // Up to 25 pin links are shared as plain text, one per line.
            val urls = RouteLogger.readLastPinUrls(this, 25)
            if (urls.isEmpty()) {
                Toast.makeText(this, "N-am pinuri în log încă.", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            val text = urls.joinToString("\n")
            val share = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_SUBJECT, "RouteGuard — pinuri")
                putExtra(Intent.EXTRA_TEXT, text)
            }
            startActivity(Intent.createChooser(share, "Trimite linkuri pin"))
        }

        btnTopPlaces.setOnClickListener {
            startActivity(Intent(this, PlacesActivity::class.java))
        }

        btnFavorites.setOnClickListener {
            startActivity(Intent(this, FavoritesActivity::class.java))
        }

        btnSavedRoutes.setOnClickListener {
            startActivity(Intent(this, SavedRoutesActivity::class.java))
        }

        btnOptimizeStops.setOnClickListener {
            // MultiStopActivity receives up to 20 recent destinations under the "candidates" key.
            val candidates = RouteLogger.readLastDestinations(this, 20)
            if (candidates.isEmpty()) {
                Toast.makeText(this, "N-am destinații în log încă.", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            startActivity(Intent(this, MultiStopActivity::class.java).apply {
                // The extra requires an ArrayList, so the list is copied into one.
                putStringArrayListExtra("candidates", ArrayList(candidates))
            })
        }


        btnDefault.setOnClickListener {
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                // The "package:" scheme is required for the settings screen to open this app's
                // details page.
                data = Uri.parse("package:$packageName")
            }
            startActivity(intent)
        }

        btnClear.setOnClickListener {
            val ok = RouteLogger.clear(this)
            Toast.makeText(this, if (ok) "Log șters." else "N-am reușit să șterg log-ul 😅", Toast.LENGTH_SHORT).show()
            // The view is refreshed even when clearing fails, so it shows what is actually left on
            // disk.
            refreshLogs()
        }

        btnClearLearned.setOnClickListener {
            val count = LearnedDestinationStore.count(this)
            // With nothing stored, no confirmation dialog is shown.
            if (count == 0) {
                Toast.makeText(this, "N-ai corecții memorate încă.", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // Confirmation dialog: title, message, positive and negative button set on the builder's params
            val builder = h(this)
            val params = builder.g as d_2
            params.d = "Șterg reguli învățate?"
            // The count in the message is taken when the button is pressed, not when the user
            // confirms.
            params.f = "Șterg $count corecții memorate. RouteGuard o să ceară din nou confirmare când e cazul."
            params.g = "Șterge"
            params.h = DialogInterface.OnClickListener { _, _ ->
                val ok = LearnedDestinationStore.clear(this)
                Toast.makeText(
                    this,
                    if (ok) "Corecțiile memorate au fost șterse." else "N-am reușit să șterg regulile.",
                    Toast.LENGTH_SHORT
                ).show()
                // Reloads the summary so the corrections counter shows 0 after clearing.
                refreshLogs()
            }
            params.i = "Lasă"
            builder.a().show()
        }

        refreshLogs()
    }

    override fun onResume() {
        super.onResume()
        // Stores can change in the screens opened from here, so counters, shortcuts and widgets
        // are reloaded on every return.
        refreshLogs()
        HomeSurfaceSync.refresh(this)
    }
}
