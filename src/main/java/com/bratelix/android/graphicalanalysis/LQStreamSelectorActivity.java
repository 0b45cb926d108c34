/*
 * Lists nearby Bluetooth devices found by adapter discovery as tappable rows and passes the chosen
 * one to GtmBaseActivity. onResume registers a receiver for found-device and discovery-finished
 * broadcasts. It starts scanning only when coarse-location permission is held, either at once or
 * from onRequestPermissionsResult after the user grants it. startScan restarts discovery and a
 * 5-second repeating timer; with Bluetooth off, it also empties the list and polls every second.
 * selectSource stores the choice and openGtmActivity hands it on. onPause stops the timers, closes
 * a connected socket, cancels discovery and empties the collections.
 */
package com.bratelix.android.graphicalanalysis;

import android.Manifest;
import android.app.ActionBar;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bratelix.android.gtmlib.dataworld.DataWorld;
import com.bratelix.android.gtmlib.graphtablemeter.BluetoothDisabledDialog;
import com.bratelix.android.gtmlib.graphtablemeter.DialogHostActivity;
import com.bratelix.android.gtmlib.graphtablemeter.GtmBaseActivity;
import com.bratelix.android.gtmlib.help.HelpGwActivity;
import com.bratelix.android.sensor.LogCategory;
import com.bratelix.android.sensor.LogSettings;
import com.bratelix.android.sensor.RepeatingTimer;
import com.bratelix.android.sensor.Sensor2;
import com.bratelix.android.sensor.TickListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class LQStreamSelectorActivity extends DialogHostActivity {

  protected LayoutInflater inflater;

  Sensor2 source = null;
  final List sources = new ArrayList();

  final Set<BluetoothDevice> seenSources = new LinkedHashSet<BluetoothDevice>();
  final Set<BluetoothDevice> knownSources = new LinkedHashSet<BluetoothDevice>();

  BluetoothAdapter bluetoothAdapter;
  BluetoothSocket socket;

  /**
   * Keys are BluetoothDevice objects rather than address strings; the map is emptied in onPause.
   */
  final HashMap<BluetoothDevice, Integer> valuesByAddress = new LinkedHashMap<BluetoothDevice, Integer>();

  /**
   * Devices in this list get their row title in gray instead of black; both cases use the same
   * stream icon.
   */
  ArrayList<BluetoothDevice> streamingSources = new ArrayList<BluetoothDevice>();

  /**
   * Fires every 5000 ms once startScan attaches scanCallback; stopped in onPause.
   */
  private final RepeatingTimer scanTimer = new RepeatingTimer(5000L,
      false);

  /**
   * Replaced on each startScan made with Bluetooth off, the previous one being stopped first so
   * only one poller runs; onPause stops it and sets it to null.
   */
  private RepeatingTimer bleEnableRetryTimer = null;

  Set<String> activeSources = new LinkedHashSet<String>();

  private final TickListener scanCallback = new BleScanUpdater(this);

  /**
   * The body is empty, so calls such as the one in restartDiscovery produce no output.
   */
  void logBle(String tag, Object o)
  {

  }

  /**
   * Registered in onResume for both ACTION_FOUND and ACTION_DISCOVERY_FINISHED, and unregistered
   * in onPause.
   */
  private final BroadcastReceiver discoveryReceiver = new BleDeviceFoundReceiver(this);

  /**
   * Every row uses the layout without a circle and hides its detail line, so latestTemp is never
   * read. The name area, the title and the icon get separate listeners bound to the same source.
   */
  private void addSourceRow(ViewGroup parent, Sensor2 source, Float latestTemp) {
    ViewGroup row = (ViewGroup) inflater.inflate(R.layout.ble_source_row_no_circle, null);

    ImageView imageView = (ImageView) row.findViewById(R.id.ble_src_type_icon);

    row.findViewById(R.id.ble_name_layout)
        .setOnClickListener(new ConnectSourceClickListener(this, source));
    TextView nameView = (TextView) row.findViewById(R.id.ble_src_title);
    nameView.setOnClickListener(new RetryConnectClickListener(this, source));
    nameView.setText(source.getDevice().getName());
    Drawable g;
    if (streamingSources.contains(source.getDevice())) {
      nameView.setTextColor(Color.GRAY);
      // The getDrawable overload that takes a theme exists from Lollipop on; older releases use
      // the one-argument form.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        g = getResources().getDrawable(R.drawable.stream, null);
      } else {
        g = getResources().getDrawable(R.drawable.stream);
      }
    } else {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        g = getResources().getDrawable(R.drawable.stream, null);
      } else {
        g = getResources().getDrawable(R.drawable.stream);
      }
      nameView.setTextColor(Color.BLACK);
    }


    imageView.setImageDrawable(g);
    imageView.setOnClickListener(new ForgetSourceClickListener(this, source));

    TextView detailView = (TextView) row.findViewById(R.id.ble_src_row_detail);
    detailView.setVisibility(View.GONE);

    parent.addView(row);
  } // end addSourceRow

  /**
   * Stores the choice for openGtmActivity and cancels any discovery in progress.
   */
  void selectSource(Sensor2 source) {
    selectedSource = source;
    bluetoothAdapter.cancelDiscovery();
  }

  /**
   * With Bluetooth off, the list is emptied and a 1000 ms poller is set up. Discovery is still
   * restarted and the 5-second timer started in both cases.
   */
  void startScan(boolean isBtDisabled) {

    if (!isBluetoothEnabled()) {

      sources.clear();
      refreshSourceList();

      BluetoothDisabledDialog.newInstance();

      // Keep looking for whether the user has turned bluetooth back on.
      if (null != bleEnableRetryTimer) {
        bleEnableRetryTimer.stop();
      }
      bleEnableRetryTimer = new RepeatingTimer(1000, false);
      bleEnableRetryTimer.setListener(new BleEnableWaiter(this, bleEnableRetryTimer));
      bleEnableRetryTimer.start();
    }

    restartDiscovery();

    LogSettings.log(LogCategory.Events, null, "checking perms and starting scan");

    scanTimer.setListener(scanCallback);
    scanTimer.start();
  }

  final Sensor2 getSource() {
    return source;
  }

  /**
   * Cancels a discovery already in progress before starting a new one, so each call begins a fresh
   * pass.
   */
  final void restartDiscovery() {
    if (bluetoothAdapter.isDiscovering()) {
      bluetoothAdapter.cancelDiscovery();
    }
    logBle("ICHABOD", "starting discovery");
    bluetoothAdapter.startDiscovery();
  }

  private void enableHomeButton() {
    ActionBar actionBar = getActionBar();

    actionBar.setDisplayHomeAsUpEnabled(true);
  }

  final void refreshSourceList() {

    LinearLayout deckView = (LinearLayout) findViewById(R.id.gw_source_list_layout);
    deckView.removeAllViews();
    if (sources.size() > 0) {
      hideSplash();
      for (Sensor2 source : (List<Sensor2>) sources) {
        addSourceRow(deckView, source, null);
      }
    } else {
      if (isSplashHidden()) {
        showSplash();
      }
    }
  } // end refreshSourcelist

  /**
   * Sends selectedSource under the "selectedDataSource" extra, then clears the field and finishes,
   * so Back from the graph screen does not return here.
   */
  final void openGtmActivity() {
    Intent i = new Intent(this, GtmBaseActivity.class);
    i.putExtra("selectedDataSource", selectedSource);

    startActivity(i);
    selectedSource = null;
    finish();
  }

  Sensor2 selectedSource = null;

  /**
   * Keeps the system permission request to at most once per activity instance; later resumes
   * without the grant only show the rationale.
   */
  private boolean permissionRequested = false;

  static final Integer DEFAULT_LIMIT = 5;

  /**
   * Returns whether coarse location is already granted and shows or hides the rationale to match.
   * locationRequestCode ties the request to its case in onRequestPermissionsResult.
   */
  private boolean ensureLocationPermission() {
    // Explicitly ask the user.
    boolean hasPerms = (PackageManager.PERMISSION_GRANTED ==
        ContextCompat.checkSelfPermission(this, Manifest.permission
            .ACCESS_COARSE_LOCATION));
    if (!hasPerms) {
      showLocationRationale(true);
      if (!permissionRequested) {
        ActivityCompat.requestPermissions(this,
            new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
            locationRequestCode);
        // The scan is started in onRequestPermissionsResult once the user grants it.
        permissionRequested = true;
      }
    } else {
      showLocationRationale(false);
    }
    return hasPerms;
  }

  public boolean isBluetoothEnabled() {
    BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

    return ((null != bluetoothAdapter) && bluetoothAdapter.isEnabled());
  }

  /**
   * A missing splash layout counts as not hidden, so showSplash then does nothing.
   */
  public boolean isSplashHidden() {
    ViewGroup splashLayout = (ViewGroup) findViewById(R.id.splash_layout);
    return ((null != splashLayout) && (View.VISIBLE != splashLayout.getVisibility()));
  }

  public void showSplash() {
    ViewGroup splashLayout = (ViewGroup) findViewById(R.id.splash_layout);
    if (isSplashHidden()) {
      splashLayout.setVisibility(View.VISIBLE);
      splashLayout.setOnClickListener(new NoOpClickListener(this));
    }
  }

  public void hideSplash() {
    ViewGroup splashLayout = (ViewGroup) findViewById(R.id.splash_layout);
    if (null != splashLayout) {
      splashLayout.setVisibility(View.GONE);
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.gwt_source_selector_activity);

    inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    enableHomeButton();

    // The adapter is taken once here and used without a check by discovery, selection and onPause,
    // so onCreate must come first.
    final BluetoothManager bluetoothManager =
        (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
    bluetoothAdapter = bluetoothManager.getAdapter();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.gw_src_selector_menu, menu);
    View view = findViewById(R.id.launch_settings_button);
    if (null != view) {
      view.setOnClickListener(new LaunchSettingsClickListener(this));
    }
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Handle action bar item clicks here.
    int id = item.getItemId();
    boolean result = true;

    if (id == R.id.action_bluetooth_help) {
      startActivity(new Intent(this, HelpGwActivity.class));
    } else {
      result = super.onOptionsItemSelected(item);
    }

    return result;
  }

  /**
   * Teardown order: timers, receiver, socket, discovery, then the collections and DataWorld.
   */
  @Override
  protected void onPause() {
    LogSettings.log(LogCategory.BleedingEdge, null, "PAUSEEEEE");
    scanTimer.stop();
    if (null != bleEnableRetryTimer) {
      bleEnableRetryTimer.stop();
      bleEnableRetryTimer = null;
    }
    unregisterReceiver(discoveryReceiver);
    // The socket is closed only while connected; a failing close is printed and ignored, so the
    // rest of the teardown still runs.
    if (null != socket) {
      if (socket.isConnected()) {
        try {
          socket.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
    if (bluetoothAdapter.isDiscovering()) {
      bluetoothAdapter.cancelDiscovery();
    }
    valuesByAddress.clear();
    sources.clear();
    knownSources.clear();
    seenSources.clear();
    sources.clear();
    activeSources.clear();
    DataWorld.clearAll();
    super.onPause();
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem helpItem = menu.findItem(R.id.action_bluetooth_help);

    helpItem.setVisible(true);

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions,
      int[] grantResults) {
    // Only the location request is handled; a denial leaves the rationale shown and starts no
    // scan.
    switch (requestCode) {
      case locationRequestCode:
        boolean granted = grantResults.length > 0 &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED;
        if (granted) {
          showLocationRationale(false);
          startScan(false);
        }
        break;
      default:
        break;
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    LogSettings.log(LogCategory.BleedingEdge, null, "WHYYYYYY");
    enableHomeButton();
    // One receiver is registered twice, with one filter per action, so it gets both found-device
    // and discovery-finished broadcasts.
    IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
    registerReceiver(discoveryReceiver, filter);
    filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
    registerReceiver(discoveryReceiver, filter);

    if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
      showSplash();
    } else {

      LinearLayout deckView = (LinearLayout) findViewById(R.id.source_list_layout);
      ViewGroup tempView = (ViewGroup) inflater.inflate(R.layout.ble_info_textview, null);
      deckView.removeAllViews();
      deckView.addView(tempView);
      TextView textView = (TextView) tempView.findViewById(R.id.ble_message);
      textView.setMovementMethod(LinkMovementMethod.getInstance());
    }
    // With the permission already held, scanning starts right away; otherwise it waits for
    // onRequestPermissionsResult.
    if (ensureLocationPermission()) {
      startScan(false);
    }
  } // end onResume

}
