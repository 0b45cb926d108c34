/*
 * Base activity that tracks one shown dialog fragment. A newly requested dialog is queued while
 * another is open, and is shown once clearOpenDialog is called. The activity also requests
 * location (locationRequestCode) and storage (code 63) permissions and reacts to their results. It
 * toggles the progress, nag and location-rationale panels when the layout contains them, and reads
 * and writes default shared preferences. onCreate starts a background Wi-Fi IP lookup whose result
 * is stored in ipAddress.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Service;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.bratelix.android.gtmlib.BoolResources;
import com.bratelix.android.gtmlib.StringResources;
import com.bratelix.android.gtmlib.ViewIds;
import com.bratelix.android.gtmlib.ble.BleScanner;
import com.bratelix.android.gtmlib.ble.ModernBleScanner;
import com.bratelix.android.gtmlib.help.PlayButtonClickListener;
import com.bratelix.android.sensor.LogCategory;
import com.bratelix.android.sensor.LogSettings;

import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.util.concurrent.Executor;

/**
 * Superclass to define methods specific to activities that have
 * visible dialogs.
 */
public abstract class DialogHostActivity extends Activity {

    /**
     * Request code that onRequestPermissionsResult uses to tell a location-permission answer from
     * a storage one (63).
     */
    public final int locationRequestCode = 86753090;

    /**
     * IpAddressTask fills this in from onPostExecute. It stays null until then, and also when the
     * lookup fails.
     */
    protected InetAddress ipAddress = null;
     // null if no dialog, else the fragment we showed.
    protected WeakReference openDialogRef;
    /**
     * Dialog waiting for the open one to go away; clearOpenDialog shows it and then clears this
     * field. Only one is kept, so a later request replaces an earlier waiting one.
     */
    private GtmDialogFragment pendingDialog;
    public LayoutInflater layoutInflater;
    /**
     * Scanner waiting on the location permission. When the permission is granted its scan is
     * scheduled once and this field is set back to null.
     */
    public BleScanner dataHandle;

    

    /**
     * Gets the currently visible {@link GtmDialogFragment}, or null.
     * @return
     */
    public GtmDialogFragment getOpenDialog() {
        final GtmDialogFragment result;
        // The weak reference may already be cleared, in which case this reports no dialog even
        // though openDialogRef is non-null.
        if ((openDialogRef != null) && (openDialogRef.get() != null)) {
            result = (GtmDialogFragment)openDialogRef.get();            
        } else {
            result = null;           
        }
        LogSettings.log(LogCategory.ParentActivityDialogs, null, "getOpenDialog " + result);
        
        return result;
    }

    /**
     * If a dialog is visible, dismiss it.
     */
    public void dismissOpenDialog() {
        LogSettings.log(LogCategory.ParentActivityDialogs, null, "trying to dismissOpenDialog ");
        // Only the underlying Dialog is dismissed here; openDialogRef stays set until
        // clearOpenDialog is called.
        if (openDialogRef != null && openDialogRef.get() != null) {
            if (((GtmDialogFragment)openDialogRef.get()).getDialog() != null) {
                LogSettings.log(LogCategory.ParentActivityDialogs, null, "   dismissed " + ((GtmDialogFragment)openDialogRef.get()).getClass().getName());
                ((GtmDialogFragment)openDialogRef.get()).getDialog().dismiss();
            }
        }
    }

    // Callback for additional work on storage permission granted. Default is to do nothing.
    protected void onStoragePermissionGranted() {
    }

    private void startIpLookup(final Activity activity) {
        // kick off a thread to query for ip address.
        final IpAddressTask ipLookup = new IpAddressTask(this);
        // The shared thread pool executor runs the lookup off the UI thread and outside the serial
        // AsyncTask queue.
        Executor pool = AsyncTask.THREAD_POOL_EXECUTOR;
        ipLookup.executeOnExecutor(pool, activity);
    }

    public void clearOpenDialog() {
        // The class name is used only for the log line. It is "none" when nothing is referenced or
        // the fragment's Dialog is already gone.
        final String className = (openDialogRef != null && openDialogRef.get() != null && ((GtmDialogFragment)openDialogRef.get()).getDialog() != null) ?  
                ((GtmDialogFragment)openDialogRef.get()).getClass().getName() : "none";
        LogSettings.log(LogCategory.ParentActivityDialogs, null, "  dialog dismissed "+ className );
        // The reference is cleared first, so the showDialog call below finds no open dialog and
        // shows the pending one directly instead of queueing it again.
        openDialogRef = null;
        if (pendingDialog != null) {
            showDialog(pendingDialog);
            pendingDialog = null;
        }
        
    }

    public boolean isLockedOrientation() {
        return false;
    }

    public boolean isPhoneLayout() {
        // Decided by a boolean resource: the layout counts as a phone whenever the tablet flag is
        // false.
        final boolean tablet = getResources().getBoolean(BoolResources.tablet);
        return !tablet;
    }

    protected void onViewReady(final View list) {        
    }

    public void showDialog(final GtmDialogFragment dialogFragment) {
        // While a dialog is open, the new one is not shown. The open one is dismissed and the new
        // one waits in pendingDialog until clearOpenDialog.
        if (getOpenDialog() != null) {
            dismissOpenDialog();
            setPendingDialog(dialogFragment);
        } else {
            LogSettings.log(LogCategory.ParentActivityDialogs, null,
                    "Trying to show dialog " + ((dialogFragment != null && dialogFragment.getClass() != null) ? dialogFragment.getClass().getName() : null ));
           
            // Nothing is shown while the activity is finishing, and in that case the requested
            // dialog is dropped rather than queued.
            if (!isFinishing()  && (openDialogRef == null || openDialogRef.get() == null)) { 
                // The fragment is held weakly, so this field alone does not keep it alive.
                openDialogRef = new WeakReference(dialogFragment);
                dialogFragment.show(getFragmentManager(), "dialog");
                LogSettings.log(LogCategory.ParentActivityDialogs, null, ".    showed");           
            }
        }
    }

    private void setPendingDialog(final GtmDialogFragment dialogFragment) {
        pendingDialog = dialogFragment;
        
    }

    public void saveLongPreference(String key, long value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(key, value);
        // apply() writes to disk asynchronously, but getLongPreference sees the new in-memory
        // value at once.
        editor.apply(); 
    }

    protected boolean isServiceRunning(Class class1) {
        boolean serviceRunning = false;
        final ActivityManager manager = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);
         // Scans every running service (Integer.MAX_VALUE as the limit) and compares fully
         // qualified class names, stopping at the first match.
         for (ActivityManager.RunningServiceInfo runningServiceInfo : 
                      manager.getRunningServices(Integer.MAX_VALUE)) {
             if (class1.getName().equals(runningServiceInfo.service.getClassName())) {
                 serviceRunning = true;
                 break;
             }
         }
        return serviceRunning;
    }

    public void hideProgress() {
        ViewGroup vg = (ViewGroup)this.findViewById(ViewIds.progress_layout);
        if (vg != null) {
            vg.setVisibility(View.GONE);
        }
    }

    public void hideNag() {
        ViewGroup vg = (ViewGroup)findViewById(ViewIds.nag_layout);
        if (vg != null) {
            vg.setVisibility(View.GONE);
        }
        
    }

    protected boolean ensureStoragePermission() {
        boolean granted = false;
        // Returns true only when the permission is already held. Otherwise it may show a rationale
        // toast, requests the permission with code 63 and returns false. The outcome then arrives
        // in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                Toast.makeText(this, 
                        getString(StringResources.permission_storage_rationale),
                        Toast.LENGTH_LONG).show();
            }
            ActivityCompat.requestPermissions(this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    63);
        } else {
            granted = true;
        }
        return granted;
    }

    public BleScanner createStorageHandle() {
        final BleScanner result;
        // Uses ModernBleScanner on Lollipop (API 21) and above, and the base BleScanner on older
        // versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            result = new ModernBleScanner(this, false);            
        } else  {            
            result = new BleScanner(this, false);
        }
        return result;
    }

    /**
     * Save a name to the default shared preferences, so it can be
     * read when the application launches.
     * @param key
     * @param value
     */
    public void saveStringPreference(final String key, final String value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.apply();
    }

    /**
     * Explain that we need the runtime permission, and proceed to ask
     * for the permission in the manifest.
     * @param denied
     */
    public void showLocationRationale(final boolean denied) {

        // When denied is true, the rationale text and permission buttons are shown and the
        // searching message is hidden; otherwise the reverse. Any of the three views missing from
        // the layout is skipped.
        if (denied) {
            final View view1 = findViewById(ViewIds.location_perm_rationale);
            if (view1 != null) {
                view1.setVisibility(View.VISIBLE);
            }
            final View view2 = findViewById(ViewIds.permissions_button_panel);
            if (view2 != null) {
                view2.setVisibility(View.VISIBLE);
            }
            final View view3 = findViewById(ViewIds.searching_for_wireless_sources);
            if (view3 != null) {
                view3.setVisibility(View.GONE);
            }

        } else {
            final View view1 = findViewById(ViewIds.location_perm_rationale);
            if (view1 != null) {
                view1.setVisibility(View.GONE);
            }
            final View view2 = findViewById(ViewIds.permissions_button_panel);
            if (view2 != null) {
                view2.setVisibility(View.GONE);
            }
            final View view3 = findViewById(ViewIds.searching_for_wireless_sources);
            if (view3 != null) {
                view3.setVisibility(View.VISIBLE);
            }
        }
    }

    public void showProgress(String message) {
        Log.w("VST-GAa", "showing progress view");
        ViewGroup vg = (ViewGroup)this.findViewById(ViewIds.progress_layout);
        if (vg != null) {
            vg.setVisibility(View.VISIBLE);
            ((TextView)vg.findViewById(ViewIds.progress_message)).setText(message != null ? message : "");
            // The listener does nothing, but installing it makes the panel clickable, so taps on
            // it are consumed instead of reaching views below.
            vg.setOnClickListener(new ProgressClickListener(this));
        }
    }

    /**
     * If the nag layout is part of this activities's layout, show
     * it and wire up the listener buttons.
     */
    public void showNag(final String message) {
        ViewGroup vg = (ViewGroup)findViewById(ViewIds.nag_layout);
        if (vg != null) {
            vg.setVisibility(View.VISIBLE);
            // As with the progress panel, this listener's only effect is to make the panel take
            // taps itself.
            vg.setOnClickListener(new NagClickListener(this));
            vg.findViewById(ViewIds.popover_done_button).setOnClickListener(new NagDoneClickListener(this));
            vg.findViewById(ViewIds.popover_play_button).setOnClickListener(new PlayButtonClickListener(this));
        }
        
    }

    public long getLongPreference(final String key) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Returns -1 when the key was never saved.
        return prefs.getLong(key, -1L);
    }
    public boolean isProgressShowing() {
        ViewGroup vg = (ViewGroup)this.findViewById(ViewIds.progress_layout);
        // Returns false when the layout has no progress panel.
        return vg != null ? vg.getVisibility() == View.VISIBLE : false;
    }

    public String getStringPreference(final String key) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Returns an empty string when the key was never saved.
        return prefs.getString(key, "");
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // we need a WiFi connection in order to lookup the IP address.
        super.onCreate(savedInstanceState);
        // The lookup starts only while ipAddress is still null, and its result arrives later on
        // the main thread.
        if (ipAddress == null) {
            startIpLookup(this);
        }
        layoutInflater = (LayoutInflater) getSystemService(Service.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    protected void onPause() {
        // Only a dialog whose canDismiss() returns true is dismissed on pause; any other dialog
        // stays open.
        if ((openDialogRef != null) && (openDialogRef.get() != null)
                && ((GtmDialogFragment)openDialogRef.get()).canDismiss()) {
            dismissOpenDialog();
        }
        super.onPause();
    }
   
    /* (non-Javadoc)
     * @see android.app.Activity#onPrepareOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // On every menu preparation, each item title is rewrapped in a white foreground span
        // covering its whole text.
        for (int i = 0; i < menu.size(); i++) {
            final MenuItem item = menu.getItem(i);
            final String title = item.getTitle().toString();
            final Spannable text = new SpannableString(title);
            text.setSpan(new ForegroundColorSpan(Color.WHITE), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            item.setTitle(text);

        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {
        if (locationRequestCode == requestCode) {
            // An empty grantResults array counts as denied.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)  {
                // permission was granted
                if (dataHandle != null) {
                    // The waiting scanner, if there is one, is started and then released, so a
                    // later grant does not schedule it again.
                    dataHandle.scheduleScan(true);
                    dataHandle = null;
                }
              showLocationRationale(false);
            } else {
                // permission denied!
                showLocationRationale(true);
            }
         } else if (63 == requestCode) {
             if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                 // permission granted!
                 onStoragePermissionGranted();
             } else {
                 // When the storage permission is refused, the rationale is shown as a toast and
                 // onStoragePermissionGranted is not called.
                 Toast.makeText(this, 
                         getString(StringResources.permission_storage_rationale),
                         Toast.LENGTH_LONG).show();
             }
         }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The rationale is hidden on resume only when coarse location is now granted; otherwise
        // the panels keep their current state.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED) {
            showLocationRationale(false);
        }
    }

}
