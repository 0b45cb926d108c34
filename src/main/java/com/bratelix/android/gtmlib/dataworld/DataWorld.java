/*
 * Holds one experiment in static state: the data sets, a map of columns keyed by unique id that
 * data sets refer to only by id, ordered meter ids, three graph slots, and the display, collection
 * and unit modes. Columns enter through the add methods, which register them in the map and place
 * them into their data set; removal, recoloring and position renumbering walk both structures.
 * applySnapshot merges a remote session delta and announces changes through local broadcasts.
 * saveFile and loadFile write and read a versioned binary stream whose field order must match,
 * while importDataFile rebuilds everything from an SQLite export table by table. Many methods
 * synchronize on the class, so those callers share one lock.
 */
package com.bratelix.android.gtmlib.dataworld;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.bratelix.android.sensor.LogCategory;
import com.bratelix.android.sensor.LogSettings;
import com.bratelix.android.sensor.SensorId;
import com.bratelix.android.sensor.SensorType;
import com.bratelix.android.sensor.SensorUtils;
import com.bratelix.android.curvefit.EquationType;
import com.bratelix.android.gtmlib.ArrayResources;
import com.bratelix.android.gtmlib.ColorResources;
import com.bratelix.android.gtmlib.StringResources;
import com.bratelix.android.gtmlib.graphtablemeter.ColumnIdComparator;
import com.bratelix.android.gtmlib.graphtablemeter.DrawMode;
import com.bratelix.android.gtmlib.graphtablemeter.GraphHelper;
import com.bratelix.android.gtmlib.graphtablemeter.GraphHelperExamine;
import com.bratelix.android.gtmlib.graphtablemeter.GraphHelperSelection;
import com.bratelix.android.gtmlib.graphtablemeter.GraphSettings;
import com.bratelix.android.gtmlib.graphtablemeter.GraphUtils;
import com.bratelix.android.gtmlib.graphtablemeter.NamedValue;
import com.bratelix.android.gtmlib.graphtablemeter.StatisticsMode;
import com.bratelix.android.gtmlib.graphtablemeter.XAxisMode;
import com.bratelix.android.gtmlib.ipc.database.DatabaseHelper;
import com.bratelix.android.gtmlib.ipc.storage.ExperimentStreams;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class DataWorld {

  /**
   * Starts true and is set to true again by clearAll and by loadFile for version 3 files; no shown
   * code sets it to false.
   */
  public static boolean initialized = true;

  private static String fileName;
  /**
   * Written and read as part of the experiment file header; it keeps its initial -100 until
   * setPosition or a version 2 or later file sets it.
   */
  private static Integer position = Integer.valueOf(-100);

  /**
   * Kept sorted after each createDataSet; removeColumn swaps in a new list, so a list obtained
   * earlier from getDataSets is no longer the live one afterwards.
   */
  private static List dataSets = new ArrayList();

  /**
   * Columns of every data set keyed by unique id; data sets store only ids, so every lookup goes
   * through getColumn and both structures must be updated together.
   */
  private static Map columns = new HashMap();

  /**
   * Both ids are fresh random UUIDs each time the class is loaded, and no shown code changes them.
   */
  public static String instanceId = UUID.randomUUID().toString();
  public static String sessionId = UUID.randomUUID().toString();

  /**
   * Chooses Celsius over Fahrenheit or Kelvin in getUnitsName; toggleUnits flips it, and loadFile
   * derives it from column units when a file lacks the flag.
   */
  private static boolean metric = true;
  /**
   * Ordered unique ids of meter columns; applySnapshot replaces the list object, while setMeters,
   * addMeter and loadFile change it in place.
   */
  private static List meters = new ArrayList();

  private static DisplayMode graphMode = DisplayMode.NONE;
  /**
   * Last graph mode chosen; setGraphMode only overwrites it with modes GraphUtils.isGraphMode
   * accepts, and saveFile stores this rather than graphMode.
   */
  private static DisplayMode defaultGraphMode = DisplayMode.GRAPH_1;

  /**
   * Three fixed slots filled in the static block; shown code never reassigns an element, only
   * copies into it, so references returned by getGraph stay valid.
   */
  private static GraphSettings[] graphs = new GraphSettings[3];

  private static boolean graphEnabled = true;

  /**
   * saveFile calls toString on it, so it must be set first; loadFile sets it from the file, or to
   * UNSET for version 1 files.
   */
  private static SensorType sourceType;

  /**
   * Only setChanged writes it and only isChanged reads it.
   */
  private static boolean changed;

  // true while loadFile replaces the experiment, so views skip drawing half-loaded data
  private static volatile boolean loading;

  /**
   * Not synchronized, relying on the volatile field, so views can check it while loadFile holds
   * the class lock.
   */
  public static boolean isLoading() {
    return loading;
  }

  // arbitrary data that comes from LabQuest streams only
  private static Map extraMap;

  static {
    for (int i = 0; i < graphs.length; i++)
      graphs[i] = new GraphSettings();
  }

  private static CollectionMode dataMode = CollectionMode.MODE_TIME;
  private static ProbeMode unitMode = ProbeMode.MODE_UNDEF;

  // ------------------------------------------------------------------------------------

  public static synchronized int closestIndex(double val, DataColumn2 baseData, DataColumn2 traceData, XAxisMode mode) {
    // Scans rows present in both columns and returns the index whose base value lies nearest to
    // val, or -1 when no row has both values. A tie keeps the earlier row because only a strictly
    // smaller distance replaces min. Example: base [1.0, 2.5, 4.0] and val 3.0 give distances 2.0,
    // 0.5 and 1.0, so index 1.
    int minIndex = -1;
    Double min = null;
    Double y1, y2;
    boolean isRowNumber = mode.equals(XAxisMode.X_MODE_ROWNUM);
    double target = val;
    int len = Math.min(baseData.getCount(true), traceData.getCount(true));
    for (int i = 0; i < len; i++) {
      y1 = baseData.getNumericValueAt(i);
      y2 = traceData.getNumericValueAt(i);
      // rows can hold nulls if only one column got a new value.
      // just skip those values
      if (y1 == null || y2 == null)
        continue;

      // In row-number mode the base value becomes the 1-based row number and val is floored: val
      // 3.7 makes target 3, matched exactly at index 2. Rows with a null in either column are
      // still skipped.
      if (isRowNumber) {
        target = Math.floor(val);
        y1 = Double.valueOf(1.0D + i);
      }

      double dist = Math.abs(target - y1.doubleValue());
      if (min == null || dist < min.doubleValue()) {
        min = Double.valueOf(dist);
        minIndex = i;
      }
    }

    return minIndex;
  }

  /**
   * Wraps a new DataColumn in a DerivativeCalculator that reads baseColumn and traceColumn,
   * registers the calculator in columns under its own unique id, and places it in the data set
   * named by dataSetId at the given position.
   */
  public static DerivativeCalculator addDerivedColumn(String id,
                                                      String format,
                                                      String groupId,
                                                      String name,
                                                      int position,
                                                      String dataSetId,
                                                      String units,
                                                      long timestamp,
                                                      long uniqueId,
                                                      SensorType columnSourceType,
                                                      String sourceColumn,
                                                      DataColumn2 baseColumn,
                                                      DataColumn2 traceColumn) {
    DataColumn latestData = new DataColumn(id,
                                           format,
                                           groupId,
                                           name,
                                           Integer.valueOf(position),
                                           dataSetId,
                                           units,
                                           timestamp,
                                           uniqueId);
    // the calculator takes the column's source type
    DerivativeCalculator calc = new DerivativeCalculator(latestData,
                                                         columnSourceType,
                                                         sourceColumn,
                                                         baseColumn,
                                                         traceColumn);

    LogSettings.log(LogCategory.HotSwap, null, "adding derivative column " + name + " from base column " + traceColumn.getColumnName());
    columns.put(calc.getUniqueId(), calc);
    placeColumn(calc, position);
    return calc;
  }

  /**
   * Adds an empty manual column to the first data set whose allColumnsHaveRows check passes, names
   * it uniquely among that set's column names, and recolors every column afterwards.
   */
  public static synchronized DataColumn2 addManualColumn(Context context, Integer position) {
    DataSet manualDataSet = null;
    for (Iterator iterator = dataSets.iterator(); iterator.hasNext();) {
      DataSet dataSet = (DataSet)iterator.next();
      if (!dataSet.allColumnsHaveRows())
        continue;
      manualDataSet = dataSet;
      break;
    }

    // With no such data set, a new one is created with id "100" and order 0, an error is logged,
    // and the column goes there.
    if (manualDataSet == null) {
      manualDataSet = createDataSet("100", context.getString(StringResources.data_set_name), 0);
      Log.e("DataWorld", "Creating manual data set when adding column.  (Should already exist).");
    }

    List columnNames = new ArrayList();
    List dataSetColumns = manualDataSet.copyColumnIds();
    for (Iterator iterator1 = dataSetColumns.iterator(); iterator1.hasNext();) {
      String id2 = (String)iterator1.next();
      DataColumn2 traceData = getColumn(id2);
      columnNames.add(traceData.getColumnName());
    }
    String uniqueName = SensorUtils.makeUnique(columnNames, context.getString(StringResources.column), false);

    // A null position appends after the highest existing position: positions 0, 1 and 3 give 4,
    // and an empty data set gives 1.
    int newPosition = 0;
    if (position == null) {
      for (Iterator iterator2 = dataSetColumns.iterator(); iterator2.hasNext();) {
        String id2 = (String)iterator2.next();
        DataColumn2 dataColumn = getColumn(id2);
        newPosition = newPosition < dataColumn.getPosition() ? dataColumn.getPosition() : newPosition;
      }
      newPosition++;
    } else {
      newPosition = position.intValue();
    }

    // The column gets random column and group ids, a whole-number format, empty units, a timestamp
    // of 0 and the current millisecond time as uniqueId.
    DataColumn2 newColumn = addColumnToDataSet(SensorUtils.randomId(), "%.0f", SensorUtils.randomId(), uniqueName, Integer.valueOf(newPosition),
                                              manualDataSet.getId(), "", 0L, System.currentTimeMillis(), SensorType.MANUAL, "");
    colorColumns(context);
    return newColumn;
  }

  /**
   * Chooses the x column to pair with traceColumn inside traceColumn's own data set, starting from
   * defaultColumn. With traceColumn null it logs and returns defaultColumn unchanged; with only
   * defaultColumn null it returns the column the trace's data set finds under the name "777"; when
   * the trace's data set is missing it returns defaultColumn.
   */
  public static synchronized DataColumn2 findBaseColumn(DataColumn2 defaultColumn, DataColumn2 traceColumn) {
    if (defaultColumn == null || traceColumn == null) {
      if (traceColumn != null) {
        DataSet dataSet = findDataSet(traceColumn.getDataSetId());
        defaultColumn = dataSet.findColumnByName("777");
      }
      else
        Log.e("DataWorld", "ERROR Asking ee for base column with originalBase " + defaultColumn + " and traceColumn " + traceColumn);
    } else {
      String traceDataSetId = traceColumn.getDataSetId();
      String defaultGroupId = defaultColumn.getGroupId();
      DataSet dataSet = findDataSet(traceDataSetId);
      if (dataSet != null) {
        boolean matchingGroupFound = false;

        DataColumn2 baseColumn = null;
        List traceDataSetColumns = dataSet.copyColumnIds();
        for (Iterator iterator = traceDataSetColumns.iterator(); iterator.hasNext();) {
          String dataColumnId = (String)iterator.next();
          DataColumn2 candidate = getColumn(dataColumnId);
          // Event-based traces take the first event-source column and ignore group ids; other
          // traces take the first column sharing defaultColumn's group id.
          if (traceColumn.hasEventBase()) {
            if (candidate.isEventSource()) {
              baseColumn = candidate;
              break;
            }
            continue;
          }

          if (TextUtils.equals(defaultGroupId, candidate.getGroupId())) {
            baseColumn = candidate;
            matchingGroupFound = true;
            break;
          }
        }

        // When nothing matched, defaultColumn stays as the fallback result.
        if (baseColumn == null)
          baseColumn = defaultColumn;

        // Only a group match skips this pass, so after an event-source pick, a column named like
        // defaultColumn still replaces it.
        if (!matchingGroupFound) {
          // Look for base column with same name
          for (Iterator iterator1 = traceDataSetColumns.iterator(); iterator1.hasNext();) {
            String dataColumnId = (String)iterator1.next();
            DataColumn2 dataColumn = getColumn(dataColumnId);
            if (TextUtils.equals(defaultColumn.getColumnName(), dataColumn.getColumnName())) {
              baseColumn = dataColumn;
              break;
            }
          }
        }
        defaultColumn = baseColumn;
      }
    }
    return defaultColumn;
  }

  /**
   * Adds one traced column to every data set under a shared groupId: the data set whose id equals
   * dataSetId gets columnId, every other one a fresh random id. The result comes from passing
   * groupId to the active data set's findColumnByName, and columnId goes unused when no data set
   * has dataSetId.
   */
  public static DataColumn2 addColumnToAllDataSets(String columnId, 
                                                  String format, 
                                                  String groupId, 
                                                  String name, 
                                                  int position, 
                                                  String dataSetId,
                                                  String units, 
                                                  long timestamp, 
                                                  long uniqueId, 
                                                  SensorType sensorType, 
                                                  String sensorColumn, 
                                                  SensorId sensorId) {
    LogSettings.log(LogCategory.Reconnect, null, "adding column to all data sets latest: " + columnId + " name " + name);
    for (Iterator iterator = getDataSets().iterator(); iterator.hasNext();) {
      DataSet dataSet = (DataSet)iterator.next();
      String dsId = dataSet.getId();

      if (TextUtils.equals(dataSetId, dsId)) {
        addTracedColumn(columnId, format, groupId, name, Integer.valueOf(position), dataSetId, units, timestamp, uniqueId, sensorType,
                        sensorColumn, sensorId);
      } else {
          addTracedColumn(UUID.randomUUID().toString(), format, groupId, name, Integer.valueOf(position), dsId, units, timestamp, uniqueId, sensorType,
                          sensorColumn, sensorId);
      }

    }

    return getActiveDataSet().findColumnByName(groupId);
  }

  /**
   * Registers a new DataColumn2 in columns under its unique id and places it into its data set; a
   * second column with the same unique id replaces the map entry. position must not be null,
   * because it is unboxed for placeColumn.
   */
  public static DataColumn2 addColumnToDataSet(String columnId, 
                                              String format, 
                                              String groupId, 
                                              String name, 
                                              Integer position, 
                                              String dataSetId, 
                                              String units, 
                                              long timestamp, 
                                              long uniqueId, 
                                              SensorType sensorType, 
                                              String sensorColumn) {
    DataColumn data = new DataColumn(columnId, format, groupId, name, position, dataSetId, units, timestamp, uniqueId);
    DataColumn2 latestData = new DataColumn2(data, sensorType, sensorColumn);

    LogSettings.log(LogCategory.Duration, null, "adding column " + name + " with id " + columnId);
    columns.put(latestData.getUniqueId(), latestData);
    placeColumn(latestData, position.intValue());
    return latestData;
  }

  /**
   * Same registration as addColumnToDataSet, but the DataColumn2 also receives the SensorId, so
   * the column keeps its sensor; copyDataSet and addColumnToAllDataSets go through here.
   */
  public static DataColumn2 addTracedColumn(String columnId, 
                                           String format, 
                                           String groupId, 
                                           String name,
                                           Integer position,
                                           String dataSetId, String units, 
                                           long timestamp, 
                                           long uniqueId, 
                                           SensorType sensorType, 
                                           String sensorColumn, 
                                           SensorId sensorId) {
    DataColumn data = new DataColumn(columnId, format, groupId, name, position, dataSetId, units, timestamp, uniqueId);
    DataColumn2 latestData = new DataColumn2(data, sensorType, sensorColumn, sensorId);

    LogSettings.log(LogCategory.HotSwap, null, "adding column " + name + " with name " + name + " and pos " + position);
    columns.put(latestData.getUniqueId(), latestData);
    placeColumn(latestData, position.intValue());
    return latestData;
  }

  /**
   * Appends a data set and re-sorts the list. A negative order is replaced by the current count,
   * so with two data sets present the new one gets order 2; ids are not checked for duplicates.
   */
  public static synchronized DataSet createDataSet(String id, String name, int position) {
    DataSet dataSet = new DataSet(id, name, position);
    if (dataSet.getOrder() < 0) {
      int index = getDataSets().size();
      dataSet.setOrder(index);
    }
    dataSets.add(dataSet);
    Collections.sort(dataSets);
    return dataSet;
  }

  public static synchronized GraphSettings getGraph(int graphIndex) {
    // graphIndex must be 0 to 2; the live slot is returned, so changes made through it alter the
    // shared graph state.
    return graphs[graphIndex];
  }

  /**
   * Snaps timeInput to a base value that actually has data on one of the traces. When the traces
   * together hold 12000 values or more, the input comes back unchanged; with no trace columns the
   * result is null.
   */
  public static synchronized Double nearestValue(double timeInput,
                                                 DataColumn2 baseColumn,
                                                 List traceColumns,
                                                 XAxisMode xAxisMode) {
    long totalSize = 0L;
    for (Iterator iterator = traceColumns.iterator(); iterator.hasNext();) {
      DataColumn2 traceColumn = (DataColumn2)iterator.next();
      totalSize += traceColumn.getCount(true);
    }

    // only refine against the data when the traces together are small enough
    if (totalSize < 12000L) {
      Double minDiff = null;
      Double minValue = null;
      for (Iterator iterator1 = traceColumns.iterator(); iterator1.hasNext();) {
        DataColumn2 traceColumn = (DataColumn2)iterator1.next();
        DataColumn2 traceBase = findBaseColumn(baseColumn, traceColumn);
        // Row-number mode returns on the first trace and clamps to 1 through the row count: with
        // 10 rows, 12.4 gives 10, -1 gives 1, 4.6 gives 4 and 0.5 gives 1. A base with no rows
        // returns null.
        if (xAxisMode.equals(XAxisMode.X_MODE_ROWNUM)) {
          double baseMaxX = traceBase.getCount(true);
          if (timeInput > baseMaxX && traceBase.getCount(true) > 0) {
            return Double.valueOf(Math.max(1.0D, baseMaxX));
          }
          if (timeInput < 0.0D && traceBase.getCount(true) != 0) {
            return Double.valueOf(1.0D);
          }

          if (traceBase.getCount(true) != 0) {
            minValue = Double.valueOf(Math.max(1.0D, Math.floor(timeInput)));
          }

          return minValue;
        }
        // Otherwise each trace is paired with its own base column through findBaseColumn, and the
        // base value nearest timeInput across all traces wins; closestIndex only returns rows
        // whose base value is non-null, so the unboxing holds.
        int currIndex = closestIndex(timeInput, traceBase, traceColumn, xAxisMode);
        if (currIndex >= 0) {
          double currValue = traceBase.getNumericValueAt(currIndex);
          double currDiff = Math.abs(timeInput - currValue);
          if (minDiff == null || currDiff < minDiff.doubleValue()) {
            minDiff = Double.valueOf(currDiff);
            minValue = Double.valueOf(currValue);
          }
        }
      }

      return minValue;
    }
    return Double.valueOf(timeInput);
  }

  public static Integer getPosition() {
    return position;
  }

  public static synchronized void setGraph(int graphIndex, GraphSettings graph) {
    // Copies into the existing slot instead of storing graph, so the caller's object stays
    // separate and references from getGraph remain valid.
    graphs[graphIndex].copyFrom(graph);
    graphs[graphIndex].configured = true;
  }

  /**
   * Removes every column in any data set whose name equals the localized time string, then
   * reassigns colors. Ids are gathered first, because removeColumn renumbers positions and may
   * drop emptied data sets.
   */
  public static synchronized void removeTimeColumns(Context context) {
    LogSettings.log(LogCategory.BleedingEdge, null, "removing time columns");
    List columnsToNuke = new ArrayList();
    for (Iterator iterator = getAllColumns().iterator(); iterator.hasNext();) {
      DataColumn2 data = (DataColumn2)iterator.next();
      if (data.getColumnName().equals(context.getString(StringResources.time)))
        columnsToNuke.add(data.getUniqueId());
    }
    for (Iterator iterator = columnsToNuke.iterator(); iterator.hasNext();) {
      String columnId = (String)iterator.next();
      removeColumn(columnId);
    }

    colorColumns(context);
  }

  /**
   * Merges a remote session snapshot in stages: data sets, columns, graph views, meters, then live
   * readings. Only data sets whose columns are all collectable and columns that are
   * connected-science take part, so local-only items survive. changedColumns collects ids that
   * updateGraph marks for redraw and travels with the statusChanged broadcast.
   */
  public static synchronized void applySnapshot(Context context, DataSession delta, ArrayList changedColumns) {
    boolean changed = false;
    List dataSetsToRemove = new ArrayList();
    List dataSetsToAdd = new ArrayList();
    // Matched data sets are updated in place; collectable ones missing from the snapshot are
    // queued for removal, and snapshot sets with no match are created afterwards.
    for (Iterator iterator = dataSets.iterator(); iterator.hasNext();) {
      DataSet dataSet = (DataSet)iterator.next();
      if (!dataSet.allColumnsCollectable())
        continue;
      boolean setNotFound = true;
      for (Iterator iterator1 = delta.sets.iterator(); iterator1.hasNext();) {
        DataGroup incomingData = (DataGroup)iterator1.next();
        if (!TextUtils.equals(incomingData.id, dataSet.getId()))
          continue;
        setNotFound = false;
        changed |= dataSet.updateFrom(incomingData);
        dataSetsToAdd.add(incomingData.id);
        break;
      }

      if (setNotFound)
        dataSetsToRemove.add(dataSet.getId());
    }

    for (Iterator iterator3 = dataSetsToRemove.iterator(); iterator3.hasNext();) {
      String dataSetId = (String)iterator3.next();
      DataSet dataSet = findDataSet(dataSetId);
      dataSets.remove(dataSet);
    }

    for (Iterator iterator2 = delta.sets.iterator(); iterator2.hasNext();) {
      DataGroup set = (DataGroup)iterator2.next();
      if (!dataSetsToAdd.contains(set.id)) {
        createDataSet(set.id, set.name, set.position);
        changed = true;
      }
    }

    ArrayList columnsToRemove = new ArrayList();
    ArrayList columnsToAdd = new ArrayList();
    // Connected-science columns are matched by unique id: matched ones take the incoming spec, and
    // unmatched ones are removed through removeColumn, which also renumbers positions and may drop
    // emptied data sets.
    for (Iterator iterator4 = columns.entrySet().iterator(); iterator4.hasNext();) {
      Map.Entry columnSet = (Map.Entry)iterator4.next();
      DataColumn2 localColumn = (DataColumn2)columnSet.getValue();
      if (!localColumn.isConnectedScience())
        continue;
      boolean columnNotFound = true;
      for (Iterator iterator5 = delta.columns.iterator(); iterator5.hasNext();) {
        DataColumn columnSpec = (DataColumn)iterator5.next();
        if (!TextUtils.equals(columnSpec.id, localColumn.getUniqueId()))
          continue;
        columnNotFound = false;
        changed |= localColumn.applySpec(columnSpec);
        columnsToAdd.add(columnSpec.id);
        break;
      }

      if (columnNotFound) {
        columnsToRemove.add(localColumn.getUniqueId());
        changed = true;
      }
    }

    for (Iterator iterator6 = columnsToRemove.iterator(); iterator6.hasNext();) {
      String columnId = (String)iterator6.next();
      removeColumn(columnId);
    }

    // Snapshot columns with no local match are added as connected-science columns; the incoming
    // valueCount and valuesTimeStamp fill the timestamp and uniqueId parameters positionally.
    for (Iterator iterator7 = delta.columns.iterator(); iterator7.hasNext();) {
      DataColumn incomingColumn = (DataColumn)iterator7.next();
      if (!columnsToAdd.contains(incomingColumn.id)) {
        addColumnToDataSet(incomingColumn.id, incomingColumn.formatStr, 
                           incomingColumn.groupID, incomingColumn.name, 
                           Integer.valueOf(incomingColumn.position), 
                           incomingColumn.setID, 
                           incomingColumn.units, 
                           incomingColumn.valueCount, incomingColumn.valuesTimeStamp, SensorType.CONNECTED_SCIENCE, "");
        changed = true;
      }

    }

    // Colors are recomputed only when a data set or column changed.
    if (changed)
      colorColumns(context);

    // Graph views fill slots in snapshot order, and index counts them: exactly two gives GRAPH_2,
    // any other count GRAPH_1. The current mode follows only when it is NONE or already a graph
    // mode, so another chosen view stays.
    if (isGraphEnabled()) {
      int index = 0;
      for (Iterator iterator8 = delta.views.iterator(); iterator8.hasNext();) {
        DataView view = (DataView)iterator8.next();
        if (!"graph".equals(view.viewType))
          continue;
        changed |= updateGraph(index, view, changedColumns);
        index++;
      }

      DisplayMode mode = DisplayMode.GRAPH_1;
      if (2 == index) {
        mode = DisplayMode.GRAPH_2;
      }

      changed |= setDefaultGraphMode(mode);
      if (DisplayMode.NONE == graphMode || GraphUtils.isGraphMode(graphMode))
        setGraphMode(mode);
    } else {
      // With graphs disabled, only an unset mode is replaced, with GRAPH_1.
      if (DisplayMode.NONE == graphMode)
        setGraphMode(DisplayMode.GRAPH_1);
    }

    ArrayList meterViewIds = new ArrayList();
    for (Iterator iterator9 = delta.views.iterator(); iterator9.hasNext();) {
      DataView view = (DataView)iterator9.next();
      if (!"meter".equals(view.viewType))
        continue;
      meterViewIds.add(view.colID);
    }

    // Meter ids are put into the columns' natural sort order, so the comparison with meters
    // ignores snapshot order; each meter view's column must exist locally, since the sort compares
    // the column objects.
    List meterColumns = new ArrayList();
    for (Iterator iterator10 = meterViewIds.iterator(); iterator10.hasNext();) {
      String id2 = (String)iterator10.next();
      DataColumn2 data = getColumn(id2);
      meterColumns.add(data);
    }

    Collections.sort(meterColumns);
    meterViewIds.clear();
    for (Iterator iterator11 = meterColumns.iterator(); iterator11.hasNext();) {
      DataColumn2 data = (DataColumn2)iterator11.next();
      meterViewIds.add(data.getUniqueId());
    }

    // A changed meter list is folded into statusChanged while graphs are enabled; otherwise it
    // gets its own metersChanged broadcast.
    boolean metersChanged = !meterViewIds.equals(meters);
    if (metersChanged) {
      meters = meterViewIds;
      if (isGraphEnabled())
        changed = true;
      else {
        Intent intent = new Intent();
        intent.setAction("metersChanged");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
      }
    }

    if (changed) {
      Intent intent = new Intent();
      intent.setAction("statusChanged");
      intent.putStringArrayListExtra("columnIds", changedColumns);
      LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    // ---------- Live Readout

    boolean columnChanged = false;

    // Every snapshot column exists locally by now, because unmatched ones were just added. A local
    // null live value is always overwritten, and a differing value, including a null incoming one,
    // also counts as a change.
    for (Iterator iterator12 = delta.columns.iterator(); iterator12.hasNext();) {
      DataColumn columnSpec = (DataColumn)iterator12.next();
      DataColumn2 dwColumn = getColumn(columnSpec.id);
      Double deviceValue = dwColumn.getLiveValue();
      if (deviceValue == null || !deviceValue.equals(columnSpec.liveValue)) {
        dwColumn.setLiveValue(columnSpec.liveValue);
        dwColumn.setCreationTime(Long.valueOf(columnSpec.liveValueTimeStamp));
        columnChanged = true;
      }
    }
    if (columnChanged) {
      Intent intent = new Intent();
      intent.setAction("columnLiveReadoutChanged");
      LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
  }

  /**
   * Rebuilds graph annotations from the graph_selection table, attaching each row to the graph
   * whose id equals its view_id and skipping rows with no such graph. It relies on loadViewList
   * having set graph ids, and every row's fit_type must name an EquationType constant, because it
   * is parsed before the examine check.
   */
  private static void loadGraphSelections(Context context, DatabaseHelper helper) {
    SQLiteDatabase db = helper.getWritableDatabase();
    Cursor cursor = db.rawQuery("SELECT * FROM " + "graph_selection", null);
    if (cursor != null) {
      try {
      String[] column_names = cursor.getColumnNames();
      for (int i = 0; i < column_names.length; i++) {
        LogSettings.log(LogCategory.DataWorld, null, "graph_selection " + column_names[i]);
      }

      for (int i = 0; i < cursor.getCount(); i++)
        if (cursor.moveToPosition(i)) {
          String id = cursor.getString(cursor.getColumnIndex("selection_id"));
          String viewId = cursor.getString(cursor.getColumnIndex("view_id"));
          boolean isExamine = "true".equals(cursor.getString(cursor.getColumnIndex("examine")));
          EquationType fitType = EquationType.valueOf(cursor.getString(cursor.getColumnIndex("fit_type")));
          String flagText = cursor.getString(cursor.getColumnIndex("annotation"));
          float annotationX = cursor.getFloat(cursor.getColumnIndex("annotation_offset_x"));
          float annotationY = cursor.getFloat(cursor.getColumnIndex("annotation_offset_y"));

          boolean showStats = "true".equals(cursor.getString(cursor.getColumnIndex("statistics")));

          String fitText = cursor.getString(cursor.getColumnIndex("fit_parameter"));
          float min = cursor.getFloat(cursor.getColumnIndex("selection_min"));
          float max = cursor.getFloat(cursor.getColumnIndex("selection_max"));

          int flagDrawY = cursor.getInt(cursor.getColumnIndex("flag_draw_y"));
          int statsDrawY = cursor.getInt(cursor.getColumnIndex("statistics_draw_y"));
          int fitDrawY = cursor.getInt(cursor.getColumnIndex("fit_draw_y"));

          GraphSettings graph = getGraphById(viewId);
          if (graph != null) {
            GraphHelper helperItem = null;
            // Examine rows keep only selection_min as the examined position; selection rows take
            // both bounds plus statistics and fit settings, with fit_parameter as the single fit
            // column name.
            if (isExamine) {
              helperItem = new GraphHelperExamine(context, Double.valueOf(min));
            } else {
              GraphHelperSelection helperItemSelection = new GraphHelperSelection(context, min, max);
              
              helperItemSelection.setShowStatistics(showStats);
              helperItemSelection.setStatsPrecision(statsDrawY);
              
              helperItemSelection.setFitType(fitType);
              List parameterIds = new ArrayList();
              parameterIds.add(fitText);
              helperItemSelection.setColumnNames(parameterIds);
              helperItemSelection.setFitPrecision(fitDrawY);
              helperItem = helperItemSelection;
            }

            helperItem.setKey(id);

            helperItem.setText(flagText);
            helperItem.setOffsetX(annotationX);
            helperItem.setOffsetY(annotationY);
            helperItem.setPosition(flagDrawY);

            // A helper whose key already exists on the graph is not added again, so a repeated
            // load does not duplicate annotations.
            boolean foundIt = false;
            for (Iterator it = graph.traces.iterator(); it.hasNext();) {
              GraphHelper h = (GraphHelper)it.next();
              if (TextUtils.equals(h.getKey(), id)) {
                foundIt = true;
                break;
              }
            }
            if (!foundIt)
              graph.traces.add(helperItem);
          }
        }
      } finally {
        cursor.close();
      }
    }
  }

  /**
   * Fills one column from the value table tblName. Numeric columns store each value at the row's
   * id index through setText; other columns have each value parsed into a NamedValue and appended,
   * so their order follows cursor order and id is ignored.
   */
  private static void loadColumnValues(Context context, DatabaseHelper helper, DataColumn2 latestColumn, String tblName) {
    SQLiteDatabase db = helper.getWritableDatabase();
    // The table name comes from a table_info row, so it is quoted as an identifier before it goes
    // into the SQL text.
    Cursor cursor = db.rawQuery("SELECT * FROM " + quoteIdentifier(tblName), null);
    if (cursor != null) {
      String[] column_names = cursor.getColumnNames();
      for (int i = 0; i < column_names.length; i++) {
        LogSettings.log(LogCategory.DataWorld, null, tblName + " " + column_names[i]);
      }
      for (int i = 0; i < cursor.getCount(); i++) {
        if (cursor.moveToPosition(i)) {
          int index = cursor.getInt(cursor.getColumnIndex("id"));
          String value = cursor.getString(cursor.getColumnIndex("value"));
          if (latestColumn.isNumeric()) {
            latestColumn.setText(context, index, value, false);
          } else {
            NamedValue namedValue = new NamedValue(value, null);
            GraphUtils.parseValue(namedValue);
            latestColumn.addValue(namedValue.value);
          }
        }
      }
      cursor.close();
    }
  }

  /**
   * Wraps name in double quotes and doubles any inner quote, so my"tbl becomes "my""tbl"; a null
   * name is quoted as the text null.
   */
  private static String quoteIdentifier(String name) {
    String text = String.valueOf(name);
    return "\"" + text.replace("\"", "\"\"") + "\"";
  }

  /**
   * Writes the experiment as format version 3: header (version, data mode, source type, file name
   * or the text null, position, unit mode), data sets, columns, meters, default graph mode, every
   * graph slot, then the graph-enabled and metric flags. loadFile reads the fields back in the
   * same order. Failures are logged rather than thrown, and the stream is closed in the finally
   * block.
   */
  public static synchronized void saveFile(Context context, String folderName, String fName, Intent collectionIntent) {
    LogSettings.log(LogCategory.FileIO, null, "Saving file dir: " + folderName + " filename "+ fName);
    int version = 3;

    DataOutputStream batch = null;
    try {
      BufferedOutputStream stream = ExperimentStreams.openOutputStream(context, folderName, fName, collectionIntent);
      if (null != stream) {
        batch = new DataOutputStream(stream);
        GraphUtils.writeValue(batch, Long.valueOf(version));

        GraphUtils.writeValue(batch, dataMode.toString());
        // sourceType must already be set, since toString is called on it.
        GraphUtils.writeValue(batch, sourceType.toString());

        // A null fileName is stored as the text "null", which loadFile turns back into null.
        if (fileName != null)
          GraphUtils.writeValue(batch, fileName);
        else
          GraphUtils.writeValue(batch, "null");

        GraphUtils.writeValue(batch, position);

        if (version >= 3) {
          GraphUtils.writeValue(batch, unitMode.toString());
        }

        LogSettings.log(LogCategory.FileIO, null, "writing FILE with " + dataSets.size() + " data sets");
        GraphUtils.writeValue(batch, Integer.valueOf(dataSets.size()));
        for (Iterator iterator = dataSets.iterator(); iterator.hasNext();) {
          DataSet dataSet = (DataSet)iterator.next();
          GraphUtils.writeValue(batch, dataSet.getId());
          dataSet.writeTo(batch);
        }

        GraphUtils.writeValue(batch, Integer.valueOf(columns.size()));

        for (Iterator iterator = columns.entrySet().iterator(); iterator.hasNext();) {
          Map.Entry entry = (Map.Entry)iterator.next();
          GraphUtils.writeValue(batch, (String)entry.getKey());
          DataColumn2 column = (DataColumn2)entry.getValue();
          column.writeTo(batch);
        }

        GraphUtils.writeValue(batch, Integer.valueOf(meters.size()));
        for (Iterator iterator = meters.iterator(); iterator.hasNext();) {
          String meterId = (String)iterator.next();
          GraphUtils.writeValue(batch, meterId);
        }

        // The default graph mode is stored rather than graphMode; loadFile hands it back to
        // setGraphMode.
        DisplayMode mode = getDefaultGraphMode();
        GraphUtils.writeValue(batch, mode.toString());

        int graphCount = graphs.length;
        GraphUtils.writeValue(batch, Integer.valueOf(graphCount));
        for (int j = 0; j < graphs.length; j++) {
          GraphSettings graph = graphs[j];
          graph.writeTo(batch);
        }
        GraphUtils.writeValue(batch, Boolean.valueOf(graphEnabled));

        GraphUtils.writeValue(batch, Boolean.valueOf(metric));

        // Only LQSTREAM files get a terminator, at the point where loadFile reads an extra map for
        // that source type.
        if (sourceType == SensorType.LQSTREAM) {
          GraphUtils.writeTerminator(batch);
        }
      }
    } catch (FileNotFoundException ex) {
      GraphUtils.logError("DataWorld", "", ex);
    } catch (IOException ex) {
      GraphUtils.logError("DataWorld", "", ex);
    } finally {
      if (batch != null)
        try {
          batch.close();
        } catch (IOException ex) {
          GraphUtils.logError("DataWorld", "", ex);          
        }
    }
    LogSettings.log(LogCategory.FileIO, null, "-------------------------");
  }

  public static void setSourceType(SensorType type) {
    sourceType = type;
  }

  public static synchronized void setGraphMode(DisplayMode displayMode) {
    // Also records displayMode as the default when setDefaultGraphMode accepts it as a graph mode.
    setDefaultGraphMode(displayMode);
    graphMode = displayMode;
  }

  private static synchronized void placeColumn(DataColumn2 inputColumn, int position) {
    // Inserts the column id into its own data set at position; when that data set is missing, the
    // column stays registered in columns but belongs to no data set, and only an error is logged.
    DataSet dataSet = findDataSet(inputColumn.getDataSetId());
    if (dataSet != null)
      dataSet.addColumn(inputColumn.getUniqueId(), position);
    else
      Log.e("DataWorld", "column " + inputColumn.getUniqueId() + " name " + inputColumn.getColumnName() +" refers to BAD dataSet " + inputColumn.getDataSetId());
  }

  public static synchronized void setDataMode(CollectionMode mode) {
    dataMode = mode;
  }

  public static synchronized void setUnitMode(ProbeMode mode) {
    unitMode = mode;
  }

  /**
   * Creates one data set per data_set_info row, with the stored position as its order; rows with
   * repeated ids are not merged.
   */
  private static void loadDataSetInfo(DatabaseHelper helper) {
    SQLiteDatabase db = helper.getWritableDatabase();
    Cursor cursor = db.rawQuery("SELECT * FROM " + "data_set_info", null);
    if (cursor != null) {
      String[] column_names = cursor.getColumnNames();
      for (int i = 0; i < column_names.length; i++) {
        LogSettings.log(LogCategory.DataWorld, null, "data_set_info " + column_names[i]);
      }
      for (int i = 0; i < cursor.getCount(); i++)
        if (cursor.moveToPosition(i)) {
          String dataSetId = cursor.getString(cursor.getColumnIndex("data_set_id"));
          String name = cursor.getString(cursor.getColumnIndex("name"));
          int position = cursor.getInt(cursor.getColumnIndex("position"));
          createDataSet(dataSetId, name, position);

        }
      cursor.close();
    }
  }
  
  /**
   * Replaces columnIds with the column_id of every graph_plot row for viewId, in cursor order; the
   * whole table is read once per graph view.
   */
  private static void loadGraphPlots(DatabaseHelper helper, String viewId, List columnIds) {
    columnIds.clear();
    SQLiteDatabase db = helper.getWritableDatabase();
    Cursor cursor = db.rawQuery("SELECT * FROM " + "graph_plot", null);
    if (cursor != null) {
      String[] column_names = cursor.getColumnNames();
      for (int i = 0; i < column_names.length; i++) {
        LogSettings.log(LogCategory.DataWorld, null, "graph_plot " + column_names[i]);
      }
      for (int i = 0; i < cursor.getCount(); i++)
        if (cursor.moveToPosition(i)) {
          String currView = cursor.getString(cursor.getColumnIndex("view_id"));
          if (TextUtils.equals(currView, viewId)) {
            String columnId = cursor.getString(cursor.getColumnIndex("column_id"));
            columnIds.add(columnId);
          }
        }
      cursor.close();
    }
  }

  public static void setPosition(Integer pos) {
    position = pos;
  }

  public static void setFileName(String name) {
    fileName = name;
  }

  /**
   * With secondaryId given, every column in the group must be a PairedSeries because of the cast.
   * Ids are gathered first and removed afterwards.
   */
  public static void removeColumns(String groupId, String secondaryId) {
    List keys2Remove = new LinkedList();
    for (Iterator iterator = getColumnIdsSorted().iterator(); iterator.hasNext();) {
      String key = (String)iterator.next();
      DataColumn2 incomingColumn = getColumn(key);
      if (TextUtils.equals(groupId, incomingColumn.getGroupId())) {
        // A null secondaryId removes every column in the group.
        if (secondaryId != null) {
          if (TextUtils.equals(((PairedSeries)incomingColumn).secondary.getUniqueId(), secondaryId))
            keys2Remove.add(key);
        } else {
          keys2Remove.add(key);
        }
      }
    }

    for (Iterator iterator = keys2Remove.iterator(); iterator.hasNext();) {
      String columnId = (String)iterator.next();
      removeColumn(columnId);
    }
  }

  public static void setMeters(List new_meters) {
    // Refills the existing list in place, so lists from getMeters see the change; null just
    // empties it.
    meters.clear();
    if (new_meters != null) {
      meters.addAll(new_meters);
    }
  }

  public static void setExtraMap(Map map) {
    extraMap = map;
  }

  public static void setGraphEnabled(boolean value) {
    graphEnabled = value;
  }

  /**
   * Copies one graph view from a snapshot into slot graphIndex and returns whether anything
   * differed; an index past the last slot changes nothing. Ids of columns needing a redraw are
   * appended to columnUpdates, possibly more than once.
   */
  private static boolean updateGraph(int graphIndex, DataView view, List columnUpdates) {
    boolean viewChanged = false;

    if (graphIndex < graphs.length) {
      GraphSettings graph = graphs[graphIndex];

      // Only LINES or POINTS come from a snapshot, so a slot in BOTH style always counts as
      // changed.
      DrawMode newDrawMode = view.connectLines ? DrawMode.LINES : DrawMode.POINTS;
      // set when every plotted column has to be redrawn
      boolean redrawColumns = false;
      if (graph.style != newDrawMode) {
        graph.style = newDrawMode;
        redrawColumns = true;
        viewChanged = true;
      }

      if (!TextUtils.equals(graph.title, view.title)) {
        graph.title = view.title;
        viewChanged = true;
      }

      if (graph.xAxis.min != view.baseMin.doubleValue()) {
        graph.xAxis.min = view.baseMin.doubleValue();
        viewChanged = true;
        redrawColumns = true;
      }
      if (graph.xAxis.max != view.baseMax.doubleValue()) {
        graph.xAxis.max = view.baseMax.doubleValue();
        viewChanged = true;
        redrawColumns = true;
      }

      if (graph.yAxis.min != view.leftTraceMin.doubleValue()) {
        graph.yAxis.min = view.leftTraceMin.doubleValue();
        viewChanged = true;
        redrawColumns = true;
      }
      if (graph.yAxis.max != view.leftTraceMax.doubleValue()) {
        graph.yAxis.max = view.leftTraceMax.doubleValue();
        viewChanged = true;
        redrawColumns = true;
      }

      // The x axis must hold exactly the view's base column; any other list is replaced.
      if (1 != graph.xAxis.columnIds.size() || !TextUtils.equals((CharSequence)graph.xAxis.columnIds.get(0), view.baseColID)) {
        graph.xAxis.columnIds.clear();
        graph.xAxis.columnIds.add(view.baseColID);
        viewChanged = true;
        redrawColumns = true;
      }

      // Only connected-science plots are compared, in order, with the view's list.
      List newGraphPlots = new ArrayList();
      for (Iterator iterator = graph.yAxis.columnIds.iterator(); iterator.hasNext();) {
        String columnId = (String)iterator.next();
        DataColumn2 localMetaData = getColumn(columnId);
        if (null != localMetaData && localMetaData.isConnectedScience())
          newGraphPlots.add(columnId);
      }
      // The new list is the view's ids followed by the local plots. Example: plots [A, L], with A
      // connected-science and L local, against view ids [B] give [B, L]; A is reported as removed
      // and B as added.
      if (!newGraphPlots.equals(view.leftTraceColIDs)) {
        ArrayList deltaSorted = new ArrayList();
        for (Iterator iterator = view.leftTraceColIDs.iterator(); iterator.hasNext();) {
          String columnId = (String)iterator.next();
          deltaSorted.add(columnId);
        }
        // keep the locally plotted columns
        for (Iterator iterator = graph.yAxis.columnIds.iterator(); iterator.hasNext();) {
          String columnId = (String)iterator.next();
          DataColumn2 localMetaData = getColumn(columnId);
          if (null != localMetaData && !localMetaData.isConnectedScience())
            deltaSorted.add(columnId);
        }
        for (Iterator iterator = graph.yAxis.columnIds.iterator(); iterator.hasNext();) {
          String columnId = (String)iterator.next();
          if (!deltaSorted.contains(columnId))
            columnUpdates.add(columnId);
        }
        for (Iterator iterator = deltaSorted.iterator(); iterator.hasNext();) {
          String columnId = (String)iterator.next();
          if (!graph.yAxis.columnIds.contains(columnId))
            columnUpdates.add(columnId);
        }
        graph.yAxis.columnIds = deltaSorted;
        viewChanged = true;
      }

      // The slot counts as configured even when nothing changed, so setupGraph will not overwrite
      // it.
      graph.configured = true;

      // An axis or style change marks every remaining plot for redraw.
      if (redrawColumns) {
        for (Iterator iterator = graph.yAxis.columnIds.iterator(); iterator.hasNext();) {
          String columnId = (String)iterator.next();
          columnUpdates.add(columnId);
        }

      }

    }
    LogSettings.log(LogCategory.GraphView, null, "UpdateGraph changed " + viewChanged + " changedIds " + columnUpdates.toString());

    return viewChanged;
  }

  /**
   * When the active data set has an event column, applies name and units to the event column of
   * every non-event data set. It returns false on every path.
   */
  public static synchronized boolean updateEventColumns(Context context, String name, String units) {
    LogSettings.log(LogCategory.BleedingEdge, null, "updating Event columns");
    DataSet activeDataSet = getActiveDataSet();
    if (activeDataSet != null && activeDataSet.findEventColumn() != null) {
      for (Iterator iterator = getDataSets().iterator(); iterator.hasNext();) {
        DataSet dataSet = (DataSet)iterator.next();
        if (dataSet.isEventDataSet())
          continue;
        DataColumn2 dataColumn = dataSet.findEventColumn();
        dataColumn.setColumnName(name);
        dataColumn.setUnits(units);
      }
    }

    return false;
  }

  /**
   * True only for LQSTREAM columns that have a sensor whose autoId is neither 27 nor 28 and whose
   * name is the localized velocity or acceleration; copyDataSet uses it to leave such columns out
   * of a new data set.
   */
  public static boolean shouldSkipColumn(DataColumn2 column, Context context) {
    LogSettings.log(LogCategory.Regression, "wtf", "checking if " + column.getColumnName() + " should not be added to next data set sensor id " + column.getSensor());
    boolean skip = false;
    if (column.getSourceType().equals(SensorType.LQSTREAM)) {
      if (column.getSensor() != null  && (!column.getSensor().autoId.equals(28)) && (!column.getSensor().autoId.equals(27)) && (TextUtils.equals(column.getColumnName(), context.getString(StringResources.velocity)) || TextUtils.equals(column.getColumnName(), context.getString(StringResources.acceleration)))) { 
        LogSettings.log(LogCategory.Regression, "wtf", column.getSensor() + " should not be added");
        skip = true;
      }
    }
    return skip;
  }

  public static boolean isMotionColumnName(String name, Context context) {
    // Compares against localized strings, so the result follows the current locale.
    return TextUtils.equals(name, context.getString(StringResources.velocity)) || TextUtils.equals(name, context.getString(StringResources.acceleration));
  }

  // ----------------------------------------------------------------------------------------------

  public static SensorType getSourceType() {
    return sourceType;
  }

  /**
   * Adds a derivative column to every data set under a shared groupId: the matching data set gets
   * columnId, the others random ids. Every calculator is built on the same velColumn and
   * timeColumn. Returns the calculator for dataSetId, or null when no data set has that id.
   */
  public static DerivativeCalculator addDerivedColumnToAll(String columnId, 
                                                           String format, 
                                                           String groupId, 
                                                           String name, 
                                                           int position, 
                                                           String dataSetId, 
                                                           String units, 
                                                           long timestamp, 
                                                           long uniqueId, 
                                                           SensorType columnSourceType, 
                                                           String sourceColumn, 
                                                           DataColumn2 velColumn, 
                                                           DataColumn2 timeColumn) {
    LogSettings.log(LogCategory.Reconnect, null, "adding derivative column to all data sets latest: " + columnId + " name " + name);
    DerivativeCalculator latest = null;
    for (Iterator iterator = getDataSets().iterator(); iterator.hasNext();) {
      DataSet dataSet = (DataSet)iterator.next();
      String dsId = dataSet.getId();
      if (TextUtils.equals(dataSetId, dsId))
        latest = addDerivedColumn(columnId, format, groupId, name, position, dataSetId, units, timestamp, uniqueId, columnSourceType, sourceColumn, velColumn, timeColumn);
      else
        addDerivedColumn(UUID.randomUUID().toString(), format, groupId, name, position, dsId, units, timestamp, uniqueId, columnSourceType, sourceColumn, velColumn, timeColumn);
    }

    return latest;
  }

  /**
   * Returns the smallest base value among rows where both columns have a value. The base column's
   * cached minimum is used only when the trace has a value at that row; otherwise the rows are
   * scanned. Example: base [1, 0, 2] with trace [5, null, 7] puts the minimum at index 1, where
   * the trace is null, so the scan returns 1.
   */
  public static synchronized Double minValue(DataColumn2 baseColumn, DataColumn2 traceColumn) {
    Double yResult = null;
    Integer i = baseColumn.getMinIndex();
    if (i == null || traceColumn.getValueAt(i.intValue()) == null) {
      int len = Math.min(baseColumn.getCount(true), traceColumn.getCount(true));
      for (int j = 0; j < len; j++) {
        Double y = baseColumn.getNumericValueAt(j);
        Double ty = traceColumn.getNumericValueAt(j);
        if (y == null || ty == null)
          continue;
        if (yResult == null || y.doubleValue() < yResult.doubleValue())
          yResult = y;
      }
    } else {
      yResult = baseColumn.getMinValue();
    }
    return yResult;
  }

  /**
   * Prepares an unconfigured secondary slot as a copy of graph 0 without its annotations and with
   * a fresh id, so getGraphById can tell the slots apart. configured stays false, so each call
   * recopies until setGraph, updateGraph or loadViewList marks the slot; slot 0 is refused with a
   * log message.
   */
  public static synchronized void setupGraph(int graphIndex) {
    if (graphIndex > 0) {
      if (!graphs[graphIndex].configured) {
        graphs[graphIndex].copyFrom(graphs[0]);

        // drop missing and prediction columns from the copied plots
        Iterator iterator = graphs[graphIndex].yAxis.columnIds.iterator();
        while (iterator.hasNext()) {
          String columnId = (String)iterator.next();
          DataColumn2 dataColumn = getColumn(columnId);
          if (dataColumn != null && !dataColumn.isPrediction())
            continue;
          iterator.remove();
        }

        graphs[graphIndex].traces.clear();
        graphs[graphIndex].id = SensorUtils.randomId();
      }
    } else
      Log.e("DataWorld", "Trying to setup graph[0]");
  }

  /**
   * Assigns colors to all columns, walking data sets in getDataSetsByTimestamp order, which leaves
   * out data sets without columns. Position 0 columns take the last palette entry, prediction
   * columns take the prediction color, and the rest cycle through the other entries with a counter
   * that runs on across data sets.
   */
  public static synchronized void colorColumns(Context context) {
    int count = 0;

    TypedArray primaries = context.getResources().obtainTypedArray(ArrayResources.column_colors_primary);
    TypedArray secondaries = context.getResources().obtainTypedArray(ArrayResources.column_colors_secondary);
    int predictionColor = context.getResources().getColor(ColorResources.graph_prediction_trace);

    // the last color is reserved for columns at position 0
    int length = primaries.length() - 1;

    List dataSetTimes = getDataSetsByTimestamp(false);
    for (Iterator iterator = dataSetTimes.iterator(); iterator.hasNext();) {
      SortKey dataSetId = (SortKey)iterator.next();

      DataSet dataSet = findDataSet(dataSetId.getKey());
      LogSettings.log(LogCategory.ColoringAlg, null, "coloring columns for " + dataSet.getName());

      dataSet.resetColors();

      List columnIds = dataSet.copyColumnIds();
      for (Iterator iterator2 = columnIds.iterator(); iterator2.hasNext();) {
        String columnId = (String)iterator2.next();

        DataColumn2 localMetaData = getColumn(columnId);
        LogSettings.log(LogCategory.ColoringAlg, null, "coloring column " + localMetaData.getColumnName());
        if (localMetaData.getPosition() == 0) {
          int color1 = primaries.getColor(length, 0);
          int color2 = secondaries.getColor(length, 0);
          
          localMetaData.setColors(color1, color2);
        } else if (localMetaData.isPrediction()) {
          localMetaData.setColors(predictionColor, predictionColor);
        } else {
          // Example: with five primaries, length is 4, so regular columns take indexes 0, 1, 2, 3,
          // 0 and so on; prediction and position 0 columns do not advance count.
          int index = count % length;
          int color1 = primaries.getColor(index, 0);
          int color2 = secondaries.getColor(index, 0);

          localMetaData.setColors(color1, color2);
          count++;
        }
      }

    }
    
    // Arrays from obtainTypedArray have to be recycled once read.
    primaries.recycle();
    secondaries.recycle();
  }

  /**
   * Each table_info row names a column and the table holding its values; loadColumnInfo must run
   * first so that getColumn finds the column.
   */
  private static void loadTableInfo(Context context, DatabaseHelper helper) {
    SQLiteDatabase db = helper.getWritableDatabase();
    Cursor cursor = db.rawQuery("SELECT * FROM " + "table_info", null);
    if (cursor != null) {
      String[] column_names = cursor.getColumnNames();
      for (int i = 0; i < column_names.length; i++) {
        LogSettings.log(LogCategory.DataWorld, null, "table_info " + column_names[i]);
      }
      for (int i = 0; i < cursor.getCount(); i++)
        if (cursor.moveToPosition(i)) {
          String columnId = cursor.getString(cursor.getColumnIndex("column_id"));
          String tableName = cursor.getString(cursor.getColumnIndex("tbl_name"));
          loadColumnValues(context, helper, getColumn(columnId), tableName);
        }
      cursor.close();
    }
  }

  /**
   * Rebuilds the whole state from an SQLite export. The file is copied into the app database
   * first, and only when that works is the state cleared and loaded in dependency order: data
   * sets, columns placed into them, their values, graph and meter views, selections that need the
   * graph ids, then colors. The source file is deleted afterwards.
   */
  public static void importDataFile(Context context, String folderName, String fName) {
    DatabaseHelper helper = openDatabase(context, folderName, fName);
    if (helper != null) {
      clearAll();
      loadDataSetInfo(helper);
      loadColumnInfo(helper);
      loadTableInfo(context, helper);

      loadViewList(helper);
      loadGraphSelections(context, helper);
      colorColumns(context);

      if (LogSettings.isEnabled(LogCategory.DataWorld))
        DataWorld.logDataWorld(LogCategory.DataWorld.toString());

      File file = new File(folderName, fName);
      // A failed deletion is only logged; the imported state stays.
      if (!file.delete())
        Log.e("DataWorld", "Failed to delete " + file.getAbsolutePath());
    }
  }

  /**
   * Replaces the state from a stream written by saveFile, reading fields in the same order and
   * handling older versions. loading stays true until the finally block, failures included. Errors
   * are logged, not thrown, so a failure partway can leave some parts from the new file and the
   * rest from before.
   */
  public static synchronized void loadFile(Context context, String folderName, String fName, Intent collectionIntent) {
    LogSettings.log(LogCategory.FileIO, null, "Reading file dir: " + folderName + " filename " + fName);
    DataInputStream batch = null;
    loading = true;
    try {
      BufferedInputStream is = ExperimentStreams.openInputStream(context, folderName, fName, collectionIntent);
      if (null != is) {
        batch = new DataInputStream(is);
        long version = GraphUtils.readLong(batch);
        // Only MODE_EVENT and MODE_TIME are accepted; any other stored name falls back to
        // MODE_TIME. A version 0 file leaves dataMode unchanged.
        if (version >= 1L) {
          String collectionType = GraphUtils.readString(batch);
          if (TextUtils.equals(collectionType, CollectionMode.MODE_EVENT.toString()) || TextUtils.equals(collectionType, CollectionMode.MODE_TIME.toString()))
            dataMode = CollectionMode.valueOf(collectionType);
          else
            dataMode = CollectionMode.MODE_TIME;
        }
        // Version 1 files carry no source type, file name or position; sourceType becomes UNSET
        // and position keeps its old value.
        if (version >= 2L) {
          sourceType = SensorType.valueOf(GraphUtils.readString(batch));
          String localRoot = GraphUtils.readString(batch);
          if (!TextUtils.equals("null", localRoot))
            fileName = localRoot;
          else
            fileName = null;

          position = GraphUtils.readInt(batch);
        } else {
          sourceType = SensorType.UNSET;
          fileName = null;
        }

        if (version >= 3L) {
          unitMode = ProbeMode.valueOf(GraphUtils.readString(batch));
          initialized = true;
        }

        // Old data sets are cleared only here, after the header has been read; each stored data
        // set id is read and discarded.
        dataSets.clear();
        int dataSetCount = GraphUtils.readInt(batch).intValue();
        LogSettings.log(LogCategory.FileIO, null, "Reading in " + dataSetCount + " datasets");
        for (int i = 0; i < dataSetCount; i++) {
          GraphUtils.readString(batch);
          DataSet dataSet = new DataSet();
          dataSet.readFrom(batch);
          dataSets.add(dataSet);
        }
        columns.clear();
        int numColumns = GraphUtils.readInt(batch).intValue();
        for (int i = 0; i < numColumns; i++) {
          String columnId = GraphUtils.readString(batch);
          DataColumn2 data = new DataColumn2();
          data.readFrom(batch);
          columns.put(columnId, data);
        }
        meters.clear();
        int meterCount = GraphUtils.readInt(batch).intValue();
        for (int i = 0; i < meterCount; i++) {
          String meterId = GraphUtils.readString(batch);
          meters.add(meterId);
        }

        // Fewer than two columns force TABLE mode; the stored mode string is still read so the
        // stream stays aligned.
        if (numColumns < 2) {
          setGraphMode(DisplayMode.TABLE);
          GraphUtils.readString(batch);
        } else {
          String mode = GraphUtils.readString(batch);
          setGraphMode(DisplayMode.valueOf(mode));
        }

        // stored graph count; every graph slot is read regardless
        GraphUtils.readInt(batch).intValue();
        // Slots are read by graphs.length, so the file must hold exactly three graph entries for
        // the later fields to line up.
        for (int j = 0; j < graphs.length; j++) {
          GraphSettings settings = graphs[j];
          settings.readFrom(batch);
        }

        graphEnabled = GraphUtils.readBoolean(batch);

        try {
          metric = GraphUtils.readBoolean(batch);
        } catch (EOFException ex) {
            // this file doesn't have this field; derive it from the temperature columns
            metric = true;
            // Files without the metric flag are non-metric when any column is in kelvin or
            // fahrenheit units, and metric otherwise.
            for (Iterator iterator2 = getAllColumns().iterator(); iterator2.hasNext();) {
              DataColumn2 column = (DataColumn2)iterator2.next();
              String units = column.getUnits();
              if (TextUtils.equals(units, context.getString(StringResources.kelvin_units)) || TextUtils.equals(units, context.getString(StringResources.fahrenheit_units))) {
                metric = false;
                break;
              }
            }
        }

        // Only LQSTREAM files carry the extra map; a LinkedHashMap keeps the stored entry order.
        if (sourceType.equals(SensorType.LQSTREAM)) {
          extraMap = new LinkedHashMap();
          GraphUtils.readMap(batch, extraMap);
        }
        // Colors are reassigned from the loaded columns.
        colorColumns(context);
      }

    } catch (FileNotFoundException ex) {
      GraphUtils.logError("DataWorld", "", ex);
    } catch (IOException ex) {
      GraphUtils.logError("DataWorld", "", ex);
    } finally {
      loading = false;
      try {
        if (batch != null)
          batch.close();
      } catch (IOException ex) {
        GraphUtils.logError("DataWorld", "", ex);
      }
    }
    LogSettings.log(LogCategory.FileIO, null, "---------------------------");
  }

  /**
   * Adds one column per column_info row to its data set, so data sets must be loaded first.
   * latest_changed is read and discarded, values_timestamp becomes uniqueId, the timestamp is 0
   * and the sensor column is "0"; data_source_type must name a SensorType constant.
   */
  private static void loadColumnInfo(DatabaseHelper helper) {
    SQLiteDatabase db = helper.getWritableDatabase();
    Cursor cursor = db.rawQuery("SELECT * FROM " + "column_info", null);
    if (cursor != null) {
      String[] column_names = cursor.getColumnNames();
      for (int i = 0; i < column_names.length; i++) {
        LogSettings.log(LogCategory.DataWorld, null, "column_info " + column_names[i]);
      }

      for (int i = 0; i < cursor.getCount(); i++)
        if (cursor.moveToPosition(i)) {
          String columnId = cursor.getString(cursor.getColumnIndex("column_id"));
          String name = cursor.getString(cursor.getColumnIndex("name"));
          int position  = cursor.getInt(cursor.getColumnIndex("position"));
          String dataSetId = cursor.getString(cursor.getColumnIndex("data_set_id"));
          String groupId = cursor.getString(cursor.getColumnIndex("group_id"));
          String formatStr = cursor.getString(cursor.getColumnIndex("format_str"));
          String units = cursor.getString(cursor.getColumnIndex("units"));
          cursor.getString(cursor.getColumnIndex("latest_changed"));
          SensorType sensorType = SensorType.valueOf(cursor.getString(cursor.getColumnIndex("data_source_type")));
          int uniqueId = cursor.getInt(cursor.getColumnIndex("values_timestamp"));

          addColumnToDataSet(columnId, formatStr, groupId, name, Integer.valueOf(position), dataSetId, units, 0L, uniqueId, sensorType, "0");
        }

      cursor.close();
    }
  }

  public static void setChanged(boolean newChanged) {
    changed = newChanged;
  }

  /**
   * True when any plotted column of the graphs shown by mode has rows: one graph for GRAPH_1, two
   * for GRAPH_2, three for GRAPH_3, and none for other modes.
   */
  public static synchronized boolean hasGraphData(DisplayMode mode) {
    boolean hasData = false;
    int numGraphs = 0;
    switch (mode) {
      case GRAPH_1:
        numGraphs = 1;
        break;
      case GRAPH_2:
        numGraphs = 2;
        break;
      case GRAPH_3:
        numGraphs = 3;
        break;
    }

    for (int i = 0; i < numGraphs; i++)
      for (Iterator iterator = graphs[i].yAxis.columnIds.iterator(); iterator.hasNext();) {
        String columnId = (String)iterator.next();
        DataColumn2 localMetaData = getColumn(columnId);
        if (localMetaData != null && localMetaData.getCount(true) > 0) {
          hasData = true;
          break;
        }
      }

    return hasData;
  }

  /**
   * Any column in the group with at least one row counts; every column's group id must be
   * non-null, since equals is called on it.
   */
  public static boolean hasData(String groupId) {
    boolean foundTrace = false;
    for (Iterator iterator = getAllColumns().iterator(); iterator.hasNext();) {
      DataColumn2 traceColumn = (DataColumn2)iterator.next();
      if (traceColumn.getGroupId().equals(groupId) && traceColumn.getCount(true) != 0) {
        foundTrace = true;
        break;
      }
    }

    return foundTrace;
  }

  /**
   * Linear search of the three slots; TextUtils.equals treats two nulls as equal, so a null viewId
   * matches a slot whose id is null.
   */
  public static synchronized GraphSettings getGraphById(String viewId) {
    GraphSettings selectedGraph = null;
    for (int i = 0; i < graphs.length; i++) {
      GraphSettings graph = graphs[i];
      if (TextUtils.equals(graph.id, viewId)) {
        selectedGraph = graph;
        break;
      }
    }
    return selectedGraph;
  }

  /**
   * Copies the file over the app database named example.datacollection.database and opens a
   * DatabaseHelper on that copy. An earlier copy is overwritten; an IOException yields null, which
   * makes importDataFile leave the current state alone.
   */
  private static DatabaseHelper openDatabase(Context context, String folderName, String fileName) {
    DatabaseHelper helper = null;
    File file = new File(folderName, fileName);
    try {
      BufferedInputStream inStream = new BufferedInputStream(new FileInputStream(file));
      File newDB = context.getDatabasePath("example.datacollection.database");
      newDB.getParentFile().mkdirs();
      newDB.createNewFile();
      FileOutputStream outStream = new FileOutputStream(newDB);
      SensorUtils.copyStream(inStream, new BufferedOutputStream(outStream));

      helper = new DatabaseHelper(context, "example.datacollection.database");
    } catch (IOException ex) {
      ex.printStackTrace();
    }
    return helper;
  }

  /**
   * Mirror of minValue using the cached maximum, with the same fallback scan over rows where both
   * columns have values.
   */
  public static synchronized Double maxValue(DataColumn2 baseColumn, DataColumn2 traceColumn) {
    Double yResult = null;
    Integer i = baseColumn.getMaxIndex();
    if (i == null || traceColumn.getValueAt(i.intValue()) == null) {
      int len = Math.min(baseColumn.getCount(true), traceColumn.getCount(true));
      for (int j = 0; j < len; j++) {
        Double y = baseColumn.getNumericValueAt(j);
        Double ty = traceColumn.getNumericValueAt(j);
        if (y == null || ty == null)
          continue;
        if (yResult == null || y.doubleValue() > yResult.doubleValue())
          yResult = y;
      }
    } else {
      yResult = baseColumn.getMaxValue();
    }
    return yResult;
  }

  public static String getFileName() {
    return fileName;
  }

  /**
   * Creates a data set right after the active one and copies the column definitions, not the
   * values, with new ids but the same group ids, names, units, formats, positions and sensors.
   * Paired series and columns rejected by shouldSkipColumn are left out. Example: active order 0
   * gives order 1 and name suffix 2. Returns the new data set's id.
   */
  public static synchronized String copyDataSet(Context context) {
    DataSet oldDataSet = getActiveDataSet();
    int position = oldDataSet.getOrder() + 1;
    String newName = new StringBuilder(context.getString(StringResources.data_set_name)).append(" ").append(String.valueOf(position + 1)).toString();
    DataSet dataSet = createDataSet(UUID.randomUUID().toString(), newName, position);

    List columnIds = new ArrayList(oldDataSet.copyColumnIds());
    for (Iterator iterator = columnIds.iterator(); iterator.hasNext();) {
      String columnId = (String)iterator.next();
      DataColumn2 sourceColumn = getColumn(columnId);

      if (!(sourceColumn instanceof PairedSeries) && !shouldSkipColumn(sourceColumn, context)) {
        String newId = UUID.randomUUID().toString();
        int columnPosition = sourceColumn.getPosition();
        String name = sourceColumn.getColumnName();
        SensorType sensorType = sourceColumn.getSourceType();
        String units = sourceColumn.getUnits();
        String format = sourceColumn.getFormat();
        String groupId = sourceColumn.getGroupId();
        SensorId sensorId = sourceColumn.getSensor();
        // uniqueId is the current time in seconds, and the timestamp starts at 0.
        addTracedColumn(newId, format, 
                        groupId, name, 
                        Integer.valueOf(columnPosition), 
                        dataSet.getId(), units, 0L, 
                        System.currentTimeMillis() / 1000L, 
                        sensorType, "", sensorId);
      }
    }

    colorColumns(context);

    return dataSet.getId();
  }

  /**
   * Graph views fill slots 0, 1 and 2 in row order; graph views past the last slot are skipped.
   * Meter views are appended to meters.
   */
  private static void loadViewList(DatabaseHelper helper) {
    SQLiteDatabase db = helper.getWritableDatabase();
    Cursor cursor = db.rawQuery("SELECT * FROM " + "view_list", null);
    if (cursor != null) {
      String[] column_names = cursor.getColumnNames();
      for (int i = 0; i < column_names.length; i++) {
        LogSettings.log(LogCategory.DataWorld, null, "view_list " + column_names[i]);
      }

      String viewId, baseColId, columnId, traceMinUser, traceMaxUser, baseMinUser, baseMaxUser, viewType, title, caption;
      float traceMin, traceMax, baseMin, baseMax;
      boolean line, pointsToo;
      int graphIndex = 0;
      for (int i = 0; i < cursor.getCount(); i++)
        if (cursor.moveToPosition(i)) {
          viewId = cursor.getString(cursor.getColumnIndex("view_id"));

          baseColId = cursor.getString(cursor.getColumnIndex("base_col_id"));
          columnId = cursor.getString(cursor.getColumnIndex("column_id"));

          traceMin = cursor.getFloat(cursor.getColumnIndex("left_trace_min"));
          traceMinUser = cursor.getString(cursor.getColumnIndex("left_trace_min_user"));
          traceMax = cursor.getFloat(cursor.getColumnIndex("left_trace_max"));
          traceMaxUser = cursor.getString(cursor.getColumnIndex("left_trace_max_user"));

          baseMin = cursor.getFloat(cursor.getColumnIndex("base_min"));
          baseMinUser = cursor.getString(cursor.getColumnIndex("base_min_user"));
          baseMax = cursor.getFloat(cursor.getColumnIndex("base_max"));
          baseMaxUser = cursor.getString(cursor.getColumnIndex("base_max_user"));

          viewType = cursor.getString(cursor.getColumnIndex("view_type"));
          title = cursor.getString(cursor.getColumnIndex("title"));
          caption = cursor.getString(cursor.getColumnIndex("caption"));

          line = "true".equals(cursor.getString(cursor.getColumnIndex("connect_lines")));
          pointsToo = "true".equals(cursor.getString(cursor.getColumnIndex("lines_and_points")));

          if ("graph".equals(viewType)) {
            if (graphIndex >= graphs.length)
              continue;
            GraphSettings graph = getGraph(graphIndex);
            graphIndex++;

            graph.id = viewId;

            graph.xAxis.columnIds.clear();
            graph.xAxis.columnIds.add(baseColId);
            graph.xAxis.min = baseMin;
            // The *_user strings fill axis text: the min_user value becomes the label and the
            // max_user value the unit.
            graph.xAxis.label = baseMinUser;
            graph.xAxis.max = baseMax;
            graph.xAxis.unit = baseMaxUser;

            loadGraphPlots(helper, viewId, graph.yAxis.columnIds);
            graph.yAxis.min = traceMin;
            graph.yAxis.label = traceMinUser;
            graph.yAxis.max = traceMax;
            graph.yAxis.unit = traceMaxUser;

            graph.title = title;
            graph.caption = caption;

            // With connect_lines false the style is POINTS whatever lines_and_points says; with it
            // true, lines_and_points picks BOTH over LINES.
            DrawMode drawMode = DrawMode.POINTS;
            if (line)
              drawMode = pointsToo ? DrawMode.BOTH : DrawMode.LINES;
            graph.style = drawMode;

            graph.configured = true;
          } else if ("meter".equals(viewType)) {
            addMeter(columnId);
          }
          else
            Log.e("DataWorld", "Error reading viewType: " + viewType);          
        }
      // Exactly two graph views select GRAPH_2; zero, one or three select GRAPH_1.
      if (2 == graphIndex) {
        setGraphMode(DisplayMode.GRAPH_2);
      } else {
        setGraphMode(DisplayMode.GRAPH_1);
      }
      cursor.close();
    }
  }
  
  /**
   * Stores mode only when it is a graph mode and reports whether the stored value changed; other
   * modes return false and leave it alone.
   */
  private static boolean setDefaultGraphMode(DisplayMode mode) {
    boolean changed = false;
    if (GraphUtils.isGraphMode(mode)) {
      changed = defaultGraphMode != mode;
      defaultGraphMode = mode;
    }
    return changed;
  }

  /**
   * True when any column has something to save: a non-null value in a numeric column, or any row
   * in another column. Prediction columns count only when full is true.
   */
  public static synchronized boolean hasDataToSave(boolean full) {
    boolean hasData = false;
    for (Iterator iterator = columns.keySet().iterator(); iterator.hasNext();) {
      String columnId = (String)iterator.next();

      DataColumn2 dataColumn = getColumn(columnId);
      if ((full || !dataColumn.isPrediction()) && dataColumn.getCount(true) > 0)
        if (dataColumn.isNumeric()) {
          for (int i = 0; i < dataColumn.getCount(true); i++) {
            Double nullChecker = dataColumn.getNumericValueAt(i);
            if (nullChecker != null) {
              hasData = true;
              break;
            }
          }
        } else {
          hasData = true;
          break;
        }

    }

    return hasData;
  }

  // ---------------------------------------------------------------------------------------------

  public static synchronized DataColumn2 getColumn(String columnId) {
    // Returns null for unknown ids; callers that dereference the result need a registered id.
    return (DataColumn2)columns.get(columnId);
  }

  /**
   * Metric gives Celsius; otherwise the device locale picks Fahrenheit for country US and Kelvin
   * for any other country.
   */
  public static String getUnitsName(Context context) {
    String result;
    String celsiusString = context.getString(StringResources.celsius_units);
    String fahrenheitString = context.getString(StringResources.fahrenheit_units);
    String kelvinString = context.getString(StringResources.kelvin_units);
    
    Locale locale = context.getResources().getConfiguration().locale;
    
    if (metric) {
      result = celsiusString;
    } else {
      if (locale.getCountry().equals("US")) {
        result = fahrenheitString;
      } else {
        result = kelvinString;
      }
    }
    
    return result;
  }

  // Returns sorted list of <String dataSetId, long timestamp> keys
  public static synchronized List<SortKey> getDataSetsByTimestamp(boolean reverse) {
    // Keys each data set by the largest values timestamp among its columns and sorts the keys,
    // passing reverse to SortKey; data sets without columns get no key and are left out. Example:
    // columns stamped 10 and 40 give the set the key 40.
    List times = new ArrayList();
    for (Iterator iterator = dataSets.iterator(); iterator.hasNext();) {
      DataSet dataSet = (DataSet)iterator.next();
      if (dataSet == null)
        continue;

      Long timestamp = null;
      List columnIds = dataSet.copyColumnIds();
      for (Iterator iterator2 = columnIds.iterator(); iterator2.hasNext();) {
        String columnId = (String)iterator2.next();
        DataColumn2 dataColumn = getColumn(columnId);
        timestamp = (timestamp == null || timestamp.longValue() < dataColumn.getValuesTimestamp()) ? Long.valueOf(dataColumn.getValuesTimestamp()) : timestamp;
      }
      if (timestamp != null) {
        SortKey sortKey = new SortKey(dataSet.getId(), timestamp.longValue(), reverse);
        times.add(sortKey);
      }
    }

    Collections.sort(times);
    for (Iterator iterator = times.iterator(); iterator.hasNext();) {
      SortKey sortKey = (SortKey)iterator.next();
      DataSet dataSet = findDataSet(sortKey.getKey());
      LogSettings.log(LogCategory.ColoringAlg, null, "data set " + dataSet.getName() + " has timestamp " + sortKey.value);
    }
    return times;
  }

  // ---------------------------------------------------------------------------------------------

  public static Map getExtraMap() {
    return extraMap;
  }

  /**
   * Converts every column in Celsius, Fahrenheit or Kelvin to the unit GraphUtils.convertUnit
   * gives for the current unit name, flips metric, and returns the unit name in use before the
   * toggle. Other columns are untouched.
   */
  public static String toggleUnits(Context context) {
    String currentUnits = getUnitsName(context);
    String newUnits = GraphUtils.convertUnit(context, currentUnits);

    String celsiusString = context.getString(StringResources.celsius_units);
    String fahrenheitString = context.getString(StringResources.fahrenheit_units);
    String kelvinString = context.getString(StringResources.kelvin_units);

    for (Iterator iterator = columns.entrySet().iterator(); iterator.hasNext();) {
      Map.Entry entry = (Map.Entry)iterator.next();
      DataColumn2 column = (DataColumn2)entry.getValue();
      String units = column.getUnits();
      if (TextUtils.equals(celsiusString, units) || TextUtils.equals(fahrenheitString, units) || TextUtils.equals(kelvinString, units))
        column.convertUnits(context, newUnits);
    }

    metric = !metric;
    return currentUnits;
  }

  /**
   * Removes a column from the map and from whichever data set lists it, then renumbers: in every
   * remaining data set, columns placed after the removed position move down by one. Example:
   * removing a column at position 2 moves one at 3 to 2. The id must be registered, since its
   * position is read first.
   */
  public static synchronized void removeColumn(String columnId) {
    DataColumn2 data = getColumn(columnId);
    int dataPosition = data.getPosition();
    columns.remove(columnId);

    List newDataSets = new ArrayList();
    for (Iterator iterator = dataSets.iterator(); iterator.hasNext();) {
      DataSet dataSet = (DataSet)iterator.next();
      List ids = dataSet.copyColumnIds();
      for (Iterator iterator2 = ids.iterator(); iterator2.hasNext();) {
        String key = (String)iterator2.next();
        getColumn(key);
        if (TextUtils.equals(columnId, key)) {
          dataSet.removeColumn(columnId);
          ids.remove(key);
          break;
        }
      }
      // data sets left without columns are dropped
      if (!ids.isEmpty()) {
        newDataSets.add(dataSet);
        List newIds = dataSet.copyColumnIds();
        for (Iterator iterator5 = newIds.iterator(); iterator5.hasNext();) {
          String key = (String)iterator5.next();
          DataColumn2 localMetaData = getColumn(key);
          if (localMetaData != null && localMetaData.getPosition() > dataPosition) {
            int newPosition = localMetaData.getPosition() - 1;
            localMetaData.setPosition(newPosition);
          }
        }
      }
    }
    // dataSets now points at a new list, which also leaves out data sets that had no columns
    // before this call.
    dataSets = newDataSets;
  }

  public static boolean isGraphEnabled() {
    return graphEnabled;
  }

  /**
   * Linear search returning the first data set with the id, or null.
   */
  public static synchronized DataSet findDataSet(String dataSetId) {
    DataSet dataSet;
    for (Iterator iterator = dataSets.iterator(); iterator.hasNext();) {
      dataSet = (DataSet)iterator.next();
      if (TextUtils.equals(dataSet.getId(), dataSetId))
        return dataSet;
    }
    return null;
  }

  public static boolean isChanged() {
    return changed;
  }

  public static synchronized DisplayMode getGraphMode() {
    return graphMode;
  }

  /**
   * Searches every data set; names repeat across data sets after copyDataSet, and the map's
   * iteration order decides which match is returned.
   */
  public static synchronized DataColumn2 findColumnByName(String name) {
    for (Iterator iterator = columns.entrySet().iterator(); iterator.hasNext();) {
      Map.Entry entry = (Map.Entry)iterator.next();
      DataColumn2 column = (DataColumn2)entry.getValue();
      if (TextUtils.equals(name, column.getColumnName()))
        return column;
    }
    return null;
  }

  public static synchronized DisplayMode getDefaultGraphMode() {
    return defaultGraphMode;
  }

  /**
   * Sums the counts setColumnGroup returns for each data set and logs an error when the sum
   * differs from the number of registered columns.
   */
  public static synchronized void logDataWorld(String logTag) {
    String tag = logTag == null ? "DataWorld" : logTag;

    Log.d(tag, "DataWorld ----------------------------------------------");
    int columnCount = 0;
    for (Iterator iterator = dataSets.iterator(); iterator.hasNext();) {
      DataSet dataSet = (DataSet)iterator.next();
      columnCount = columnCount + dataSet.setColumnGroup(tag);
    }

    if (columnCount != columns.size())
      Log.e(tag, "numColumns " + columnCount + " doesn't match datacolumns.size " + columns.size());
  }

  /**
   * Counts the columns whose isPrediction check is true.
   */
  public static int countGraphColumns() {
    int count = 0;
    for (Iterator iterator = getAllColumns().iterator(); iterator.hasNext();) {
      DataColumn2 data = (DataColumn2)iterator.next();
      count = data.isPrediction() ? count + 1 : count;
    }
    return count;
  }

  /**
   * Drops a data set and its columns from the map; positions elsewhere, meters and graph plots
   * naming those columns are left as they are. An unknown id does nothing.
   */
  public static synchronized void removeDataSet(String dataSetId) {
    DataSet dataSet = findDataSet(dataSetId);
    if (dataSet != null) {
      for (Iterator iterator = dataSet.copyColumnIds().iterator(); iterator.hasNext();) {
        String columnId = (String)iterator.next();
        columns.remove(columnId);
      }

      dataSets.remove(dataSet);
    }
  }

  public static boolean hasEventDataSet() {
    boolean hasEvents = false;
    for (Iterator iterator = getDataSets().iterator(); iterator.hasNext();) {
      DataSet dataSet = (DataSet)iterator.next();
      if (dataSet.isEventDataSet()) {
        hasEvents = true;
        break;
      }
    }

    return hasEvents;
  }

  public static synchronized boolean containsMeter(String id) {
    return meters.contains(id);
  }

  public static int getNextColumnPosition() {
    if (hasEventDataSet()) {

    }
    // Column count of the active data set times its order, plus one: four columns at order 2 give
    // 9.
    return getActiveDataSet().getColumnCount() * getActiveDataSet().getOrder() + 1;
      
  }

  public static void addMeter(String columnId) {
    // Appends without checking for duplicates.
    meters.add(columnId);
  }

  public static synchronized CollectionMode getDataMode() {
    return dataMode;
  }

  /**
   * Finds the first meter sharing a group id with the given column and puts columnId in that slot,
   * replacing the meter there: meters [a, b, c], with b in the group, become [a, x, c]. Nothing
   * changes when no meter shares the group.
   */
  public static void moveMeterBefore(String columnId) {
    DataColumn2 beforeMe = getColumn(columnId);
    DataColumn2 traceData = null;
    int position = 0;
    for (Iterator iterator = meters.iterator(); iterator.hasNext();) {
      String id = (String)iterator.next();
      DataColumn2 meterColumn = getColumn(id);

      if (TextUtils.equals(meterColumn.getGroupId(), beforeMe.getGroupId())) {
        traceData = meterColumn;
        break;
      }
      position++;
    }
    if (traceData != null) {
      meters.remove(position);
      meters.add(position, columnId);
    }
  }

  public static synchronized ProbeMode getUnitMode() {
    return unitMode;
  }

  public static synchronized List<DataSet> getDataSets() {
    // Returns the live list, not a copy.
    return dataSets;
  }

  public static synchronized List<DataColumn2> getAllColumns() {
    // Returns a copy, so callers may remove columns while iterating it.
    return new ArrayList(columns.values());
  }

  public static synchronized List<String> getColumnIdsSorted() {
    // Copy of the ids, ordered by ColumnIdComparator.
    ArrayList columnIds = new ArrayList(columns.keySet());
    Collections.sort(columnIds, new ColumnIdComparator());
    return columnIds;
  }

  /**
   * Distinct names of non-prediction columns in map iteration order, keeping the first occurrence.
   */
  public static synchronized ArrayList getNonGraphColumnNames() {
    ArrayList names = new ArrayList();
    for (Iterator iterator = columns.entrySet().iterator(); iterator.hasNext();) {
      Map.Entry entry = (Map.Entry)iterator.next();
      DataColumn2 column = (DataColumn2)entry.getValue();
      if (!column.isPrediction() && !names.contains(column.getColumnName()))
        names.add(column.getColumnName());
    }
    return names;
  }

  /**
   * Resets every slot's content but keeps each slot's id and style.
   */
  public static synchronized void resetGraphs() {
    for (int i = 0; i < graphs.length; i++) {
      GraphSettings graph = graphs[i];
      graph.configured = false;
      graph.title = "";
      graph.caption = "";
      graph.traces.clear();
      graph.axes = StatisticsMode.BOTH;
      graph.xAxis.reset();
      graph.yAxis.reset();
      graph.xAxisMode = XAxisMode.X_MODE_TRACE;
    }
  }

  /**
   * Empties the experiment and restores default modes. setGraphMode(NONE) writes the default only
   * when GraphUtils.isGraphMode accepts NONE, so defaultGraphMode is assigned directly afterwards.
   * fileName, position, sourceType and both ids keep their values.
   */
  public static synchronized void clearAll() {
    columns.clear();
    dataSets.clear();
    if (extraMap != null)
      extraMap.clear();
    meters.clear();
    graphEnabled = true;
    metric = true;
    initialized = true;
    resetGraphs();
    setGraphMode(DisplayMode.NONE);
    setDataMode(CollectionMode.MODE_TIME);
    setUnitMode(ProbeMode.MODE_UNDEF);
    defaultGraphMode = DisplayMode.GRAPH_1;
  }

  public static synchronized List getDataSetNames() {
    List names = new ArrayList();
    for (Iterator iterator = dataSets.iterator(); iterator.hasNext();) {
      DataSet dataSet = (DataSet)iterator.next();
      names.add(dataSet.getName());
    }

    return names;
  }

  /**
   * Largest values timestamp over all columns; 0 with no columns or when none is positive.
   */
  public static synchronized long getMaxTimestamp() {
    long max = 0L;
    for (Iterator iterator = columns.entrySet().iterator(); iterator.hasNext();) {
      Map.Entry entry = (Map.Entry)iterator.next();
      DataColumn2 localMetaData = (DataColumn2)entry.getValue();
      max = (max < localMetaData.getValuesTimestamp()) ? localMetaData.getValuesTimestamp() : max;
    }
    return max;
  }

  // the non-event data set with the highest position, else the first one
  public static synchronized DataSet getActiveDataSet() {
    // Because maxPosition starts at 0, only an order above 0 wins in the loop, and ties keep the
    // earlier data set. Example: orders 0, 1 and 2, with 2 not an event set, pick the set at order
    // 2. When none qualifies, the first set is used unless it is an event set, which yields null.
    DataSet lDataSet = null;
    if (getDataSets() != null && getDataSets().size() > 0) {
      List dataSets = getDataSets();
      int maxPosition = 0;
      String id = null;
      for (Iterator iterator = dataSets.iterator(); iterator.hasNext();) {
        DataSet ds = (DataSet)iterator.next();
        if (maxPosition < ds.getOrder() && !ds.isEventDataSet()) {
          maxPosition = ds.getOrder();
          id = ds.getId();
        }
      }

      if (id != null) {
        lDataSet = findDataSet(id);
      } else if (!((DataSet)dataSets.get(0)).isEventDataSet()) {
          lDataSet = (DataSet)dataSets.get(0);
      } else {
          Log.w("DataSets", "no data sets in dataworld at this time");
      }
    }
    return lDataSet;
  }

  public static synchronized List<String> getMeters() {
    // Live list, shared with setMeters and addMeter.
    return meters;
  }

  /**
   * Row count of the longest column, or 0 when there are none.
   */
  public static int getMaxRows() {
    int max_rows = 0;
    for (Iterator iterator = getAllColumns().iterator(); iterator.hasNext();) {
      DataColumn2 dataColumn = (DataColumn2)iterator.next();
      max_rows = Math.max(dataColumn.getCount(true), max_rows);
    }

    return max_rows;
  }
}
