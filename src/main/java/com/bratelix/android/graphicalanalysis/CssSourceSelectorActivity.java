/*
 * Shows the sources found by network service discovery as clickable rows. On each resume it clears
 * two preference keys, empties the shared static source list, redraws and registers receivers for
 * "service found" and "service lost" local broadcasts. It then starts a ServiceDiscovery scanner
 * if Wi-Fi has an address, or returns to ExperimentBaseActivity if not. refreshSourceList rebuilds
 * the rows from the sorted list, or shows an info message when the list is empty. Pause stops the
 * scanner and unregisters both receivers, and destroy calls the scanner's onRestart and drops it,
 * so receivers and scanning run only while the screen is in front.
 */
package com.bratelix.android.graphicalanalysis;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bratelix.android.gtmlib.ble.ServiceDiscovery;
import com.bratelix.android.gtmlib.graphtablemeter.DialogHostActivity;
import com.bratelix.android.sensor.Sensor2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class CssSourceSelectorActivity extends DialogHostActivity {
    /**
     * This is a static list shared by every instance. Collections.sort needs mutually
     * Comparable elements, and refreshSourceList casts each element to Sensor2.
     */
    public static List<Sensor2> sources;

    /**
     * Set in onCreate; addSourceRow and refreshSourceList use it, so they must not run before
     * onCreate.
     */
    protected LayoutInflater inflater;
    
    /**
     * Stays null until onResume finds a Wi-Fi address, which is why onPause and onDestroy check it
     * first.
     */
    ServiceDiscovery scanner;
    
    static{
        sources = new ArrayList();
    }

    
    /**
     * Both receivers hold this activity; onResume registers them and onPause unregisters them, so
     * they deliver only while the screen is resumed.
     */
    final BroadcastReceiver foundReceiver = new CssServiceFoundReceiver(this);
    final BroadcastReceiver lostReceiver = new CssServiceLostReceiver(this);
    
    
    private void initViews() {
    }
    
    /**
     * Each row is inflated without a parent and appended at the end, so rows appear in list order,
     * and each click listener is bound to its own source.
     */
    private void addSourceRow(ViewGroup rootView, Sensor2 source) {
        ViewGroup rowView = (ViewGroup) inflater.inflate(R.layout.css_source_row, null);
        rowView.setOnClickListener(new CssSourceClickListener(this, source));
        ((TextView) rowView.findViewById(R.id.source_title)).setText(source.getDisplayName());
        rootView.addView(rowView);
    }

    final void refreshSourceList() {
        // The info view is inflated on every call but added only when the list is empty.
        LinearLayout neightborhoodRootView = (LinearLayout) findViewById(R.id.source_list_layout);
        ViewGroup infoTextView = (ViewGroup) inflater.inflate(R.layout.css_info_textview, null);
        // Clearing first keeps repeated refreshes from stacking duplicate rows.
        neightborhoodRootView.removeAllViews();
        if (sources.size() > 0) {
            // Sorts the shared static list in place, so the new order is also what any other
            // reader of sources sees.
            Collections.sort(sources);
            Iterator sourceIter = sources.iterator();
            while (sourceIter.hasNext()) {
                Sensor2 source = (Sensor2)sourceIter.next();
                addSourceRow(neightborhoodRootView, source);                
            }
        } else if (infoTextView != null) {
            neightborhoodRootView.addView(infoTextView);
            TextView noVstTextView = ((TextView)infoTextView.findViewById(R.id.css_message));
            // LinkMovementMethod makes links in the message text respond to taps.
            noVstTextView.setMovementMethod(LinkMovementMethod.getInstance());
        }
        return;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.css_source_selector_activity);
        
        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        initViews();
    }
    @Override
    public boolean onCreateOptionsMenu( Menu menu ) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.source_selector_menu, menu);
        return true;
    }

    
    @Override
    protected void onDestroy() {
        // Drops the reference after onRestart so the scanner is not used again from this instance.
        if (scanner != null) {
            scanner.onRestart();
            scanner = null;
        }
        super.onDestroy();
    }
    
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
      
      boolean retVal = false;
      int itemId = item.getItemId();
      // Opens SpecifySourceActivity with a slide-in transition; any other item falls through to
      // the superclass.
      if( itemId == R.id.action_specify_source ) {
          Intent intent = new Intent(this, SpecifySourceActivity.class);
          startActivity( intent );
          overridePendingTransition(R.animator.slide_in_right, R.animator.slide_out_left);

          retVal = true;
      } 
      if (!retVal) {
          retVal = super.onOptionsItemSelected( item );
      }
      return retVal;
  }  
  
  @Override
  protected void onPause() {
      // With a multicast lock held, the scanner gets a full stop(); otherwise only its retry and
      // scan timers are stopped.
      if (scanner != null && scanner.multicastLock != null) {
          scanner.stop();
      } else if (scanner != null) {
          scanner.retryTimer.stop();
          scanner.scanTimer.stop();
      }
      // Pairs with the registration in onResume so no broadcast reaches a paused screen.
      LocalBroadcastManager.getInstance(this).unregisterReceiver(foundReceiver);
      LocalBroadcastManager.getInstance(this).unregisterReceiver(lostReceiver);
      super.onPause();
  }
    
  @Override
  protected void onResume() {
      super.onResume();
      
      SharedPreferences sharedPreferences = getSharedPreferences( "shared_preferences_for_gaa", 0 );
      SharedPreferences.Editor prefsEd = sharedPreferences.edit();
      // If "arg_gtm_paused" is present, only that key is removed and the save-as key is kept;
      // otherwise the save-as key is removed. commit writes synchronously.
      if (sharedPreferences.contains("arg_gtm_paused")) {
          prefsEd.remove("arg_gtm_paused");  
          prefsEd.commit();
      } else {
          prefsEd.remove("arg_save_db_file_to_disk_as");  
          prefsEd.commit();
      }
      
      initViews();
      
      // Starting from an empty list means a fresh resume shows the info message until discovery
      // adds sources again.
      sources.clear();
      refreshSourceList();

      
      LocalBroadcastManager.getInstance(this).registerReceiver(foundReceiver, new IntentFilter("com.bratelix.android.multicast_service_found"));
      LocalBroadcastManager.getInstance(this).registerReceiver(lostReceiver, new IntentFilter("com.bratelix.android.multicast_service_lost"));
      
      WifiManager wifiMgr = (WifiManager)this.getSystemService( Context.WIFI_SERVICE);
      // An address of 0 is taken to mean no Wi-Fi connection: the user is told, sent to the
      // experiment list, and this screen finishes without scanning.
      if( wifiMgr.getConnectionInfo().getIpAddress() == 0 ) {
          Toast.makeText(this, getString(R.string.no_wifi), Toast.LENGTH_LONG).show();
          Intent intent = new Intent(this, ExperimentBaseActivity.class);
          startActivity( intent );
          finish();
      } else {
          // A new scanner is created on every resume with Wi-Fi.
          scanner = ServiceDiscovery.create(this);
          scanner.startDiscovery();
      }

  }

}
