/*
 * Describes an ordered, named set of columns by keeping only column ids and resolving each one
 * through DataWorld.getColumn whenever column data is needed. Sets sort by their order value
 * through compareTo. readFrom and writeTo share one field layout: a leading long, then id, name,
 * order, the id count and the ids. The two must change together. updateFrom refreshes name, order
 * and ids from a DataGroup. Several queries iterate the LinkedList copy returned by copyColumnIds
 * rather than the live list.
 */
package com.bratelix.android.gtmlib.dataworld;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.bratelix.android.sensor.LogCategory;
import com.bratelix.android.sensor.LogSettings;
import com.bratelix.android.sensor.SensorType;
import com.bratelix.android.gtmlib.StringResources;
import com.bratelix.android.gtmlib.graphtablemeter.GraphUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class DataSet implements Comparable {
	private List<String> columnIds = new ArrayList<String>();	
	private String id;
	private String name;
	private int order;
	public DataSet() {
	}

	public DataSet(String id, String name, int order) {
		this.id = id;
		this.name = name;
		this.order = order;
	}

	/**
	 * Returns this order minus the other set's order, so a negative result means this set sorts
	 * first; orders 2 and 5 give -3. A null argument is logged and counts as equal (0).
	 */
	public synchronized int compareOrderTo(DataSet that) {
		int retval=0;
		if (that!=null) {
			retval=order-that.getOrder();
		} else {
			Log.e("DataSet", "BAD error comparing dataSets -- other == null");
		}
		return retval;
	}

	/**
	 * Calls logDetails(group) on each column that DataWorld can resolve and returns how many there
	 * were; ids it cannot resolve are skipped and not counted.
	 */
	public int setColumnGroup(String group) {
		int cnt=0;
		for (String c : columnIds) {
			DataColumn2 dc = DataWorld.getColumn(c);
			if (dc != null) {
				dc.logDetails(group);
				cnt++;
			}
		}
		return cnt;
	}

    /**
     * Returns the first column whose name equals the localized StringResources.time text, or null.
     * Every id must resolve, because a null column throws on getColumnName.
     */
    public DataColumn2 findTimeColumn(Context context) {
        for (String columnId : (List<String>) copyColumnIds()) {
            DataColumn2 tcol = DataWorld.getColumn(columnId);
            if (TextUtils.equals(tcol.getColumnName(), context.getString(StringResources.time))) {
                return tcol;
            }
        }
        return null;
    }

	public String getId() {
		return id;
	}

    public void setOrder(int order) {
        this.order=order;
    }

    /**
     * Reads in the same order writeTo writes, and the leading long is read and discarded. Old ids
     * are cleared first, so an IOException partway through leaves a partial list.
     */
    public void readFrom(DataInputStream is) throws IOException {
		GraphUtils.readLong(is);
		id = GraphUtils.readString(is);
		name = GraphUtils.readString(is);
		order = GraphUtils.readInt(is);
		columnIds.clear();
		int len = GraphUtils.readInt(is);
		for (int i = 0; i < len; i++) {
			columnIds.add(GraphUtils.readString(is));
		}
	}

	public void writeTo(DataOutputStream os) throws IOException {
		// Leading long written as 0; readFrom reads it and ignores it.
		GraphUtils.writeLong(os, 0L);
		GraphUtils.writeString(os, id);
		GraphUtils.writeString(os, name);
		GraphUtils.writeInteger(os, order);
		GraphUtils.writeInteger(os, columnIds.size());
		for (String columnId : columnIds) {
			GraphUtils.writeString(os, columnId);
		}
	}

	/*
	 * Inserts the column id at the given position, clamped to the current list.
	 */
	public void addColumn(String uniqueId, int position) {
		// Duplicate ids are ignored. With 3 ids, position 5 appends at index 3. A negative
		// position throws.
		if (!columnIds.contains(uniqueId)) {
			columnIds.add(Math.min(position, columnIds.size()), uniqueId);
		}
	}

	/*
	 * Returns true if anything changed, so the caller can persist it.
	 */
	public boolean updateFrom(DataGroup dg) {
		boolean update=false;
		// TextUtils.equals compares names even when they are null, and List.equals compares ids in
		// order. Any difference replaces all three fields.
		if (!TextUtils.equals(dg.name, name) || dg.position!= order || !dg.columnIds.equals(columnIds) ) {
			name=dg.name;
			order=dg.position;
			// Takes the group's list object itself, so later changes through either dg.columnIds
			// or this set affect both.
			columnIds=dg.columnIds;
			update=true;
		}
		return update;
	}
	/**
	 * Returns the event column in event mode, otherwise the time column,
	 * falling back to the first column of the set.
	 */
	public DataColumn2 getDisplayColumn(Context ctx) {
		DataColumn2 retval;
		if (DataWorld.getDataMode().equals(CollectionMode.MODE_EVENT)) {
			retval=findEventColumn();
		} else {
			retval=findTimeColumn(ctx);
		}
		if (retval==null) {
			// Used when neither search finds a column; a set with no ids throws
			// IndexOutOfBoundsException here.
			retval= DataWorld.getColumn(columnIds.get(0));
		}
		return retval;
	}

	/**
	 * Returns the first column of the given group.
	 */
	public DataColumn2 findColumnByName(String group) {
		for (String columnId : (List<String>) copyColumnIds()) {
			DataColumn2 column = DataWorld.getColumn(columnId);
			// Matches on getGroupId, not on a column name. Every id must resolve to a column, and
			// a null group id on a column throws.
			if (column.getGroupId().equals(group))
				return column;
		}
		return null;
	}

	public String getName() {
		return name;
	}
	public int getOrder() {
		return order;
	}
	/**
	 * Returns a new LinkedList of the resolvable columns whose group id equals groupId, in set
	 * order. Unknown ids are skipped, and the list is empty when none match.
	 */
	public List getColumnsByName(String groupId) {
		LinkedList retval = new LinkedList();
		for (String columnId : columnIds) {
			DataColumn2 dc = DataWorld.getColumn(columnId);
			if (dc !=null) {
				if (dc.getGroupId().equals(groupId)) {
					retval.add(dc);
				}
			}
		}
		return retval;
	}


	@Override
	public int compareTo(Object another) {
		// Casts the argument, so comparing with anything other than a DataSet throws
		// ClassCastException.
		return compareOrderTo((DataSet)another);
	}

	/**
	 * Returns a new LinkedList snapshot, so changing it leaves this set untouched.
	 */
	public List<String> copyColumnIds() {
		return new LinkedList<String>(columnIds);
	}

	/**
	 * Clears the colours of this set's columns before DataWorld.colorColumns assigns new ones.
	 */
	public void resetColors() {
		for (String columnId : columnIds) {
			DataColumn2 dc = DataWorld.getColumn(columnId);
			if (dc != null) {
				dc.setColors(0, 0);
			}
		}
	}

	/**
	 * True for a non-empty set whose columns are all event columns.
	 */
	public boolean isEventDataSet() {
		for (String columnId : columnIds) {
			DataColumn2 dc = DataWorld.getColumn(columnId);
			if (dc == null || !dc.isEventSource()) {
				return false;
			}
		}
		return !columnIds.isEmpty();
	}
    public void removeColumn(String uid) {
        if (columnIds!=null) {
            columnIds.remove(uid);
        }
    }
	/**
	 * Hidden only when allColumnsHaveData is true and the DataWorld log category is off; with that
	 * logging on, every set is visible.
	 */
	public boolean isVisible() {
		return !allColumnsHaveData() || LogSettings.isEnabled(LogCategory.DataWorld);
	}
	public int getColumnCount() {
		return columnIds.size();
	}
	public String getDisplayName() {
		// With ShowObjectIds logging on, a set named "Run 1" with id "a" and order 2 shows as "Run
		// 1 [a][2]".
		if (LogSettings.isEnabled(LogCategory.ShowObjectIds)) {
			return name + " ["+id+"]["+order+"]";
		}
		return name;
	}
	/**
	 * True only when isPrediction is true for each column, and true for an empty set. Every id
	 * must resolve, or a NullPointerException follows. The next two methods follow the same
	 * pattern with isConnectedScience and isManual.
	 */
	public boolean allColumnsHaveData() {
		Iterator iter = columnIds.iterator();
		while (iter.hasNext()) {
			String id = (String)iter.next();
			DataColumn2 dc = DataWorld.getColumn(id);
			if (!dc.isPrediction()) {
				return false;
			}
		}
		return true;
	}

    public boolean allColumnsCollectable() {
        Iterator iter = columnIds.iterator();
        while (iter.hasNext()) {
            String id = (String)iter.next();
            DataColumn2 dc = DataWorld.getColumn(id);
            if (!dc.isConnectedScience()) {
                return false;
            }
        }
        return true;

    }

    public boolean allColumnsHaveRows() {
        Iterator iter = columnIds.iterator();
        while (iter.hasNext()) {
            String id = (String)iter.next();
            DataColumn2 dc = DataWorld.getColumn(id);
            if (!dc.isManual()) {
                return false;
            }
        }
        return true;
    }
    /**
     * Resolves every id, sorts the columns by their own compareTo, then rebuilds the id list from
     * each column's getUniqueId in sorted order. An id that does not resolve adds a null column,
     * which makes the sort throw.
     */
    public void sortColumns() {
        List dataColumns = new ArrayList();
        for (String columnId : columnIds) {

            dataColumns.add(DataWorld.getColumn(columnId));
        }

        Collections.sort(dataColumns);
        columnIds.clear();
        Iterator iter = dataColumns.iterator();
        while (iter.hasNext()) {
            DataColumn2 convenienceColumn = (DataColumn2) iter.next();
            columnIds.add(convenienceColumn.getUniqueId());
        }
    }
    /**
     * Largest getPosition value among the columns, or 0 for an empty set.
     */
    public int getMaxSampleCount() {
        int retval = 0;
        for (String columnId : columnIds) {
            DataColumn2 convenienceColumn = DataWorld.getColumn(columnId);
            retval = Math.max(retval, convenienceColumn.getPosition());

        }
        return retval;
    }

    /**
     * Largest valid size among the hardware-backed, storable columns.
     */
    public int getMaxEventCount() {
        int retval =0;
        for (String colId:(List<String>) copyColumnIds()) {
            DataColumn2 dc = DataWorld.getColumn(colId);
            // Only columns that are both hardware-backed and storable count, so the result is 0
            // when none qualify.
            if (dc.isHardwareBacked() && dc.isStorable()) {
                retval=Math.max(retval, dc.getValidSize());
            }
        }
        return retval;
    }
    public boolean isCurrentSet() {
        // Needs an active data set from DataWorld and a non-null id on this set.
        return getId().equals(DataWorld.getActiveDataSet().getId());
    }

    public boolean hasSamples() {
        for (String cid:(List<String>) copyColumnIds()) {
            DataColumn2 dc = DataWorld.getColumn(cid);
            // Returns true at the first hardware-backed column whose valid size is above zero.
            if (dc.isHardwareBacked() && dc.getValidSize()>0) {
                return true;
            }
        }
        return false;
    }

	/**
	 * First column whose source type equals SensorType.EVENT, or null. getDisplayColumn calls this
	 * in event mode.
	 */
	public DataColumn2 findEventColumn() {
		for (String cid:(List<String>) copyColumnIds()) {
			DataColumn2 dc = DataWorld.getColumn(cid);
			if (dc.getSourceType().equals(SensorType.EVENT)) {
				return dc;
			}
		}
		return null;
	}
}
