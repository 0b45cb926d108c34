/*
 * Lists the categories that logging can be switched on for; LogSettings shows their toString names
 * in its dialog and maps each checked row back by ordinal, so the declared order sets both.
 */
package com.bratelix.android.sensor;

public enum LogCategory
{
    Graph, GraphView, GraphViewDrawing, ShowObjectIds, Analysis, Table, Meter, CursorLoader, DataWorld, DataViews, DataCollection,
    Clipboard, Ble, ExpReady, UnitTest, Update, DataWorldService, SourceManagerCSS, Oad, ParentActivityDialogs, Recycle, FileIO, Disco, Hrm, StrData, Link,
    SensorMap, DDSRecord, HiVoltage, BtaSensor, Pyranometer, BtaSwitch, NonEnglishStrings, Reconnect, Events, Regression, Ichabod, Ngio, ColoringAlg,
    BleedingEdge, CalcColumns, Duration, TwistedMazeOfSensorsAllDifferent, HotSwap, WhistlePunk, ButtonSmash
}
