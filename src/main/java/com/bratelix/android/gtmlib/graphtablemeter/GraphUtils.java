package com.bratelix.android.gtmlib.graphtablemeter;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.Layout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.bratelix.android.gtmlib.StringResources;
import com.bratelix.android.gtmlib.dataworld.DataColumn2;
import com.bratelix.android.gtmlib.dataworld.DataWorld;
import com.bratelix.android.gtmlib.dataworld.DisplayMode;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Static helpers shared by the data world and the graph, table and meter views: the typed
 * stream records of the experiment file, JSON field readers, value parsing with the locale's
 * decimal separator, temperature unit conversion, number formatting, view helpers and logging.
 * <p>
 * Stream records carry no type tag: each write is read back by the read of the same type, in the
 * same order. Strings and Doubles may be null.
 */
public class GraphUtils {

  private static final String TAG = "GraphUtils";

  /** A number in plain or exponent notation, with '.' as the decimal point. */
  private static final Pattern NUMBER = Pattern.compile("[+-]?(\\d+(\\.\\d*)?|\\.\\d+)([eE][+-]?\\d+)?");

  private GraphUtils() {
  }

  // ------------------------------------------------------------------ experiment stream records

  public static void writeLong(DataOutputStream dos, long value) throws IOException {
    dos.writeLong(value);
  }

  public static long readLong(DataInputStream dis) throws IOException {
    return dis.readLong();
  }

  /** Length-prefixed UTF-8; length -1 marks null. */
  public static void writeString(DataOutputStream dos, String value) throws IOException {
    if (value == null) {
      dos.writeInt(-1);
      return;
    }
    byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
    dos.writeInt(bytes.length);
    dos.write(bytes);
  }

  public static String readString(DataInputStream dis) throws IOException {
    int length = dis.readInt();
    if (length < 0)
      return null;
    byte[] bytes = new byte[length];
    dis.readFully(bytes);
    return new String(bytes, StandardCharsets.UTF_8);
  }

  public static void writeInt(DataOutputStream dos, int value) throws IOException {
    dos.writeInt(value);
  }

  public static void writeInteger(DataOutputStream dos, int value) throws IOException {
    writeInt(dos, value);
  }

  public static Integer readInt(DataInputStream dis) throws IOException {
    return Integer.valueOf(dis.readInt());
  }

  /** A presence flag, then the value; null is the flag alone. */
  public static void writeDouble(DataOutputStream dos, Double value) throws IOException {
    dos.writeBoolean(value != null);
    if (value != null)
      dos.writeDouble(value.doubleValue());
  }

  public static Double readDouble(DataInputStream dis) throws IOException {
    return dis.readBoolean() ? Double.valueOf(dis.readDouble()) : null;
  }

  public static void writeFloat(DataOutputStream dos, float value) throws IOException {
    dos.writeFloat(value);
  }

  public static float readFloat(DataInputStream dis) throws IOException {
    return dis.readFloat();
  }

  public static void writeBoolean(DataOutputStream dos, boolean value) throws IOException {
    dos.writeBoolean(value);
  }

  /** Throws EOFException at the end of the stream, which marks a field older files lack. */
  public static boolean readBoolean(DataInputStream dis) throws IOException {
    return dis.readBoolean();
  }

  public static void write(DataOutputStream dos, long value) throws IOException {
    writeLong(dos, value);
  }

  public static void write(DataOutputStream dos, int value) throws IOException {
    writeInt(dos, value);
  }

  public static void write(DataOutputStream dos, boolean value) throws IOException {
    writeBoolean(dos, value);
  }

  public static void write(DataOutputStream dos, String value) throws IOException {
    writeString(dos, value);
  }

  public static void write(DataOutputStream dos, Double value) throws IOException {
    writeDouble(dos, value);
  }

  public static void writeValue(DataOutputStream dos, Long value) throws IOException {
    writeLong(dos, value.longValue());
  }

  public static void writeValue(DataOutputStream dos, Integer value) throws IOException {
    writeInt(dos, value.intValue());
  }

  public static void writeValue(DataOutputStream dos, Boolean value) throws IOException {
    writeBoolean(dos, value.booleanValue());
  }

  public static void writeValue(DataOutputStream dos, String value) throws IOException {
    writeString(dos, value);
  }

  /** Ends a map written as key/value string pairs; read back by readMap. */
  public static void writeTerminator(DataOutputStream dos) throws IOException {
    writeString(dos, null);
  }

  /** Reads key/value string pairs into map up to the terminator. */
  public static void readMap(DataInputStream dis, Map map) throws IOException {
    String key;
    while ((key = readString(dis)) != null) {
      map.put(key, readString(dis));
    }
  }

  /** The whole stream as UTF-8 text. */
  public static String readStream(InputStream is) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[8192];
    int n;
    while ((n = is.read(buffer)) != -1) {
      out.write(buffer, 0, n);
    }
    return new String(out.toByteArray(), StandardCharsets.UTF_8);
  }

  // ------------------------------------------------------------------ JSON fields (null-safe)

  public static String readString(JsonReader reader) throws IOException {
    JsonToken token = reader.peek();
    if (token == JsonToken.NULL) {
      reader.nextNull();
      return null;
    }
    if (token == JsonToken.BOOLEAN)
      return String.valueOf(reader.nextBoolean());
    return reader.nextString();
  }

  public static Long readLong(JsonReader reader) throws IOException {
    Double value = readDouble(reader);
    return value == null ? null : Long.valueOf(value.longValue());
  }

  public static Integer readInteger(JsonReader reader) throws IOException {
    Double value = readDouble(reader);
    return value == null ? null : Integer.valueOf(value.intValue());
  }

  /** Numbers or numeric text; null, other text and other tokens give null. */
  public static Double readDouble(JsonReader reader) throws IOException {
    String text = readString(reader);
    if (text == null)
      return null;
    try {
      return Double.valueOf(text.trim());
    } catch (NumberFormatException e) {
      return null;
    }
  }

  /** JSON true, "true" or a non-zero number; null and anything else give false. */
  public static boolean readBoolean(JsonReader reader) throws IOException {
    JsonToken token = reader.peek();
    if (token == JsonToken.NULL) {
      reader.nextNull();
      return false;
    }
    if (token == JsonToken.BOOLEAN)
      return reader.nextBoolean();
    if (token == JsonToken.NUMBER)
      return reader.nextDouble() != 0.0D;
    return Boolean.parseBoolean(reader.nextString().trim());
  }

  // ------------------------------------------------------------------ values

  /** The default locale's decimal separator, "." or ",". */
  public static String getDecimalSeparator() {
    return String.valueOf(DecimalFormatSymbols.getInstance(Locale.getDefault()).getDecimalSeparator());
  }

  /**
   * Sets nv.value from nv.name: a number written with the locale's decimal separator (or '.'),
   * optionally signed or in exponent notation; anything else, empty text and null give null.
   * A number's nv.name is rewritten with the locale's separator, so "2.5" shows as "2,5" in a
   * comma locale.
   */
  public static void parseValue(NamedValue nv) {
    nv.value = parse(nv.name);
    if (nv.value != null)
      nv.name = nv.name.trim().replace(".", getDecimalSeparator());
  }

  private static Double parse(String text) {
    if (text == null)
      return null;
    String s = text.trim();
    String separator = getDecimalSeparator();
    if (!".".equals(separator))
      s = s.replace(separator, ".");
    if (!NUMBER.matcher(s).matches())
      return null;
    return Double.valueOf(s);
  }

  /** Digits after the decimal separator: "2.50" gives 2, "3" gives 0. */
  public static int countDecimals(String text) {
    if (text == null)
      return 0;
    String s = text.trim();
    int dot = s.lastIndexOf(getDecimalSeparator());
    if (dot < 0)
      dot = s.lastIndexOf('.');
    if (dot < 0)
      return 0;
    int count = 0;
    for (int i = dot + 1; i < s.length() && Character.isDigit(s.charAt(i)); i++)
      count++;
    return count;
  }

  public static boolean isGraphMode(DisplayMode mode) {
    return mode == DisplayMode.GRAPH_1 || mode == DisplayMode.GRAPH_2 || mode == DisplayMode.GRAPH_3;
  }

  // ------------------------------------------------------------------ temperature units

  /**
   * Converts value between the celsius, fahrenheit and kelvin unit names; other units, equal
   * units and null pass the value through.
   */
  public static Double convertValue(Context context, Double value, String fromUnits, String toUnits) {
    if (value == null || TextUtils.equals(fromUnits, toUnits))
      return value;
    String celsius = context.getString(StringResources.celsius_units);
    String fahrenheit = context.getString(StringResources.fahrenheit_units);
    String kelvin = context.getString(StringResources.kelvin_units);
    double c;
    if (TextUtils.equals(fromUnits, celsius))
      c = value.doubleValue();
    else if (TextUtils.equals(fromUnits, fahrenheit))
      c = (value.doubleValue() - 32.0D) * 5.0D / 9.0D;
    else if (TextUtils.equals(fromUnits, kelvin))
      c = value.doubleValue() - 273.15D;
    else
      return value;
    if (TextUtils.equals(toUnits, celsius))
      return Double.valueOf(c);
    if (TextUtils.equals(toUnits, fahrenheit))
      return Double.valueOf(c * 9.0D / 5.0D + 32.0D);
    if (TextUtils.equals(toUnits, kelvin))
      return Double.valueOf(c + 273.15D);
    return value;
  }

  /**
   * The temperature units a toggle switches to: from celsius to fahrenheit in a US locale and to
   * kelvin elsewhere; from any other units back to celsius.
   */
  public static String convertUnit(Context context, String currentUnits) {
    String celsius = context.getString(StringResources.celsius_units);
    if (!TextUtils.equals(currentUnits, celsius))
      return celsius;
    Locale locale = context.getResources().getConfiguration().locale;
    return "US".equals(locale.getCountry()) ? context.getString(StringResources.fahrenheit_units)
                                            : context.getString(StringResources.kelvin_units);
  }

  /**
   * The temperature units a units change from the given units leads to (see convertUnit); null
   * for units that are not a temperature unit, whose columns a units change leaves alone.
   */
  public static String getUnitsDescription(Context context, String units) {
    if (TextUtils.equals(units, context.getString(StringResources.celsius_units))
        || TextUtils.equals(units, context.getString(StringResources.fahrenheit_units))
        || TextUtils.equals(units, context.getString(StringResources.kelvin_units)))
      return convertUnit(context, units);
    return null;
  }

  // ------------------------------------------------------------------ number text

  /** Smallest difference that still counts when stepping along an axis. */
  public static final double EPSILON = 1.0E-6D;

  /** The span a graph axis gets when its data has a single value. */
  public static final double minimumRange = 1.0D;

  /**
   * Cell delimiter of exported CSV and of copied and pasted table text: "," or, where the decimal
   * separator is a comma, ";" (both safe to pass to String.split).
   */
  public static String getCsvSeparator() {
    return ",".equals(getDecimalSeparator()) ? ";" : ",";
  }

  /**
   * value with the given number of significant digits in the default locale, e.g. 4 digits:
   * 3.14159 gives "3.142", 1234.5 gives "1235", 0.000123456 gives "1.235e-04".
   */
  public static String formatNumber(double value, int digits) {
    if (Double.isNaN(value) || Double.isInfinite(value))
      return String.valueOf(value);
    if (value == 0.0D)
      return String.format("%." + Math.max(0, digits - 1) + "f", value);
    int magnitude = (int) Math.floor(Math.log10(Math.abs(value)));
    if (magnitude < -3 || magnitude >= digits + 2)
      return String.format("%." + Math.max(0, digits - 1) + "e", value);
    int decimals = Math.max(0, digits - 1 - magnitude);
    return String.format("%." + decimals + "f", value);
  }

  /**
   * A String.format pattern ("%.Nf") with the fewest decimals that show every tick value exactly,
   * e.g. ticks 0, 0.25, 0.5 give "%.2f" and 0, 10, 20 give "%.0f".
   */
  public static String formatTicks(List ticks) {
    int decimals = 0;
    for (; decimals < 10; decimals++) {
      boolean exact = true;
      double scale = Math.pow(10.0D, decimals);
      for (Object tick : ticks) {
        double scaled = ((Number) tick).doubleValue() * scale;
        if (Math.abs(scaled - Math.rint(scaled)) > 1.0E-3D) {
          exact = false;
          break;
        }
      }
      if (exact)
        break;
    }
    return "%." + decimals + "f";
  }

  /** Positive when format a shows more decimals than format b ("%.3f" against "%.1f"). */
  public static int compareFormats(String a, String b) {
    return Integer.compare(formatDecimals(a), formatDecimals(b));
  }

  private static int formatDecimals(String format) {
    if (format == null)
      return -1;
    java.util.regex.Matcher m = Pattern.compile("%[^a-zA-Z]*\\.(\\d+)").matcher(format);
    return m.find() ? Integer.parseInt(m.group(1)) : 0;
  }

  /** Equal within a relative tolerance of 1e-9; null equals nothing. */
  public static boolean approxEquals(Double a, Double b) {
    if (a == null || b == null)
      return false;
    double scale = Math.max(Math.abs(a.doubleValue()), Math.abs(b.doubleValue()));
    return Math.abs(a.doubleValue() - b.doubleValue()) <= Math.max(1.0E-12D, scale * 1.0E-9D);
  }

  // ------------------------------------------------------------------ data ranges

  /**
   * The points of y against x with xMin <= x <= xMax where both values exist; in row-number mode
   * x is the row number (index + 1).
   */
  public static XYValues getXYValues(DataColumn2 x, DataColumn2 y, double xMin, double xMax, XAxisMode mode) {
    boolean rowNumbers = XAxisMode.X_MODE_ROWNUM.equals(mode);
    int len = Math.min(x.getCount(true), y.getCount(true));
    double[] xs = new double[len];
    double[] ys = new double[len];
    int n = 0;
    for (int i = 0; i < len; i++) {
      Double xv = rowNumbers ? Double.valueOf(i + 1) : x.getNumericValueAt(i);
      Double yv = y.getNumericValueAt(i);
      if (xv == null || yv == null || Double.isNaN(xv.doubleValue()) || Double.isNaN(yv.doubleValue()))
        continue;
      if (xv.doubleValue() < xMin || xv.doubleValue() > xMax)
        continue;
      xs[n] = xv.doubleValue();
      ys[n] = yv.doubleValue();
      n++;
    }
    double[] xOut = new double[n];
    double[] yOut = new double[n];
    System.arraycopy(xs, 0, xOut, 0, n);
    System.arraycopy(ys, 0, yOut, 0, n);
    return new XYValues(xOut, yOut);
  }

  /**
   * Bounds of the traces plotted against base (each trace against its own data set's base column):
   * left/right = x min/max, top = y max, bottom = y min; null when no row has both values.
   */
  public static RectF computeDataBounds(List traces, DataColumn2 base, XAxisMode mode) {
    boolean rowNumbers = XAxisMode.X_MODE_ROWNUM.equals(mode);
    RectF bounds = null;
    for (Object item : traces) {
      DataColumn2 trace = (DataColumn2) item;
      DataColumn2 traceBase = DataWorld.findBaseColumn(base, trace);
      if (traceBase == null)
        continue;
      int len = Math.min(traceBase.getCount(true), trace.getCount(true));
      for (int i = 0; i < len; i++) {
        Double xv = rowNumbers ? Double.valueOf(i + 1) : traceBase.getNumericValueAt(i);
        Double yv = trace.getNumericValueAt(i);
        if (xv == null || yv == null || Double.isNaN(xv.doubleValue()) || Double.isNaN(yv.doubleValue()))
          continue;
        float xf = xv.floatValue();
        float yf = yv.floatValue();
        if (bounds == null) {
          bounds = new RectF(xf, yf, xf, yf);
        } else {
          bounds.left = Math.min(bounds.left, xf);
          bounds.right = Math.max(bounds.right, xf);
          bounds.bottom = Math.min(bounds.bottom, yf);
          bounds.top = Math.max(bounds.top, yf);
        }
      }
    }
    return bounds;
  }

  /**
   * The largest value of column on the rows where other has a value (DataWorld.maxValue); for the
   * x axis in row-number mode, the row count. Null without data.
   */
  public static Double computeBound(XAxisMode mode, boolean isX, DataColumn2 column, DataColumn2 other) {
    if (isX && XAxisMode.X_MODE_ROWNUM.equals(mode)) {
      int rows = Math.min(column.getCount(true), other.getCount(true));
      return rows > 0 ? Double.valueOf(rows) : null;
    }
    return DataWorld.maxValue(column, other);
  }

  // ------------------------------------------------------------------ coordinates

  /** Linear map of world onto s0..s1 (pass bottom, top for a y axis). */
  public static float toScreen(double world, double min, double max, float s0, float s1) {
    if (max == min)
      return s0;
    return (float) (s0 + (world - min) / (max - min) * (s1 - s0));
  }

  /**
   * Inverse of toScreen for an axis laid out from s0 to s1 (left to right, or top to bottom); a
   * y axis grows upwards, so its top (s0) is max.
   */
  public static double toWorld(boolean isX, float screen, double min, double max, int s0, int s1) {
    if (s1 == s0)
      return min;
    double fraction = (screen - s0) / (double) (s1 - s0);
    return isX ? min + fraction * (max - min) : max - fraction * (max - min);
  }

  /** lo <= value <= hi, in either order of the ends. */
  public static boolean isBetween(double lo, double value, double hi) {
    return value >= Math.min(lo, hi) && value <= Math.max(lo, hi);
  }

  // ------------------------------------------------------------------ touch, orientation, views

  /** True once a drag is under way, or once the pointer moved past the touch slop from (x0, y0). */
  public static boolean isDragging(Context context, boolean alreadyMoving, float x0, float y0, MotionEvent event) {
    if (alreadyMoving)
      return true;
    int slop = ViewConfiguration.get(context).getScaledTouchSlop();
    float dx = event.getX() - x0;
    float dy = event.getY() - y0;
    return dx * dx + dy * dy > (float) slop * slop;
  }

  /** The fixed SCREEN_ORIENTATION_* that keeps the activity in its current rotation. */
  public static int getCurrentOrientation(Activity activity) {
    int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
    boolean portrait = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    boolean natural = rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90;
    if (portrait) {
      boolean upright = rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_270;
      return upright ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
    }
    return natural ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
  }

  /** True for the views that show a graph, whose displayed bounds a thumbnail then uses. */
  public static boolean getThumbnailMode(DisplayMode mode) {
    return isGraphMode(mode) || mode == DisplayMode.TABLE_GRAPH;
  }

  /** The direct children of group. */
  public static List<View> getChildViews(ViewGroup group) {
    List<View> views = new ArrayList<View>();
    for (int i = 0; i < group.getChildCount(); i++)
      views.add(group.getChildAt(i));
    return views;
  }

  /** Every view below group, depth first, nested groups included. */
  public static List<View> findAllViews(ViewGroup group) {
    List<View> views = new ArrayList<View>();
    for (int i = 0; i < group.getChildCount(); i++) {
      View child = group.getChildAt(i);
      views.add(child);
      if (child instanceof ViewGroup)
        views.addAll(findAllViews((ViewGroup) child));
    }
    return views;
  }

  // ------------------------------------------------------------------ text and drawing

  /** Paint.getTextBounds of the whole text; null or empty text gives an empty rect. */
  public static void getTextBounds(String text, Paint paint, Rect bounds) {
    if (TextUtils.isEmpty(text)) {
      bounds.setEmpty();
      return;
    }
    paint.getTextBounds(text, 0, text.length(), bounds);
  }

  /** text cut with an ellipsis to fit maxWidth pixels in paint. */
  public static String fitText(Context context, String text, int maxWidth, Paint paint) {
    if (text == null)
      return null;
    return TextUtils.ellipsize(text, new TextPaint(paint), Math.max(0, maxWidth), TextUtils.TruncateAt.END).toString();
  }

  /** A filled rounded box with a border of strokeWidth pixels (none for 0). */
  public static void drawRoundedBox(Canvas canvas, Rect box, int fillColor, int borderColor, int strokeWidth) {
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    RectF r = new RectF(box);
    float radius = Math.min(r.width(), r.height()) / 8.0F;
    paint.setStyle(Paint.Style.FILL);
    paint.setColor(fillColor);
    canvas.drawRoundRect(r, radius, radius, paint);
    if (strokeWidth > 0) {
      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeWidth(strokeWidth);
      paint.setColor(borderColor);
      canvas.drawRoundRect(r, radius, radius, paint);
    }
  }

  /**
   * Draws lines (line i in textSizes[i] px, the last size repeating) in a box whose anchor point
   * is (x, y), moved inside clip when clip is given. outBounds, when given, receives the box.
   * Returns true when the box had to be moved.
   */
  public static boolean drawTextBox(Canvas canvas, Context context, List<String> lines, float x, float y, Anchor anchor,
                                    List<Integer> textSizes, int textColor, int bkColor, int borderColor, int borderWidth,
                                    int padding, Rect clip, Rect outBounds) {
    TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    int n = lines.size();
    float[] heights = new float[n];
    float[] ascents = new float[n];
    float width = 0;
    float height = 0;
    for (int i = 0; i < n; i++) {
      setSize(paint, textSizes, i);
      Paint.FontMetrics fm = paint.getFontMetrics();
      ascents[i] = -fm.ascent;
      heights[i] = fm.descent - fm.ascent;
      String line = lines.get(i) == null ? "" : lines.get(i);
      width = Math.max(width, paint.measureText(line));
      height += heights[i];
    }
    int boxWidth = (int) Math.ceil(width) + 2 * padding;
    int boxHeight = (int) Math.ceil(height) + 2 * padding;
    int column = anchor.ordinal() % 3;
    int row = anchor.ordinal() / 3;
    int left = Math.round(x) - (column == 0 ? 0 : column == 1 ? boxWidth / 2 : boxWidth);
    int top = Math.round(y) - (row == 0 ? 0 : row == 1 ? boxHeight / 2 : boxHeight);
    Rect box = new Rect(left, top, left + boxWidth, top + boxHeight);
    boolean moved = keepInside(box, clip);

    Paint bk = new Paint(Paint.ANTI_ALIAS_FLAG);
    bk.setStyle(Paint.Style.FILL);
    bk.setColor(bkColor);
    canvas.drawRect(box, bk);
    if (borderWidth > 0) {
      bk.setStyle(Paint.Style.STROKE);
      bk.setStrokeWidth(borderWidth);
      bk.setColor(borderColor);
      canvas.drawRect(box, bk);
    }
    paint.setColor(textColor);
    float baseline = box.top + padding;
    for (int i = 0; i < n; i++) {
      setSize(paint, textSizes, i);
      String line = lines.get(i) == null ? "" : lines.get(i);
      canvas.drawText(line, box.left + padding, baseline + ascents[i], paint);
      baseline += heights[i];
    }
    if (outBounds != null)
      outBounds.set(box);
    return moved;
  }

  /**
   * Draws text (lines split at '\n') in a box whose top is top and whose left edge, centre or
   * right edge (by alignment) is x, moved inside clip. outBounds receives the box. Returns true
   * when the box had to be moved to fit.
   */
  public static boolean drawTextBox(Canvas canvas, String text, int x, int top, Rect clip, Layout.Alignment alignment,
                                    int textSize, int textColor, int bkColor, int padding, Rect outBounds) {
    TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    paint.setTextSize(textSize);
    String[] lines = text.split("\n", -1);
    Paint.FontMetrics fm = paint.getFontMetrics();
    float lineHeight = fm.descent - fm.ascent;
    float width = 0;
    for (String line : lines)
      width = Math.max(width, paint.measureText(line));
    int boxWidth = (int) Math.ceil(width) + 2 * padding;
    int boxHeight = (int) Math.ceil(lineHeight * lines.length) + 2 * padding;
    int left = x;
    if (alignment == Layout.Alignment.ALIGN_CENTER)
      left = x - boxWidth / 2;
    else if (alignment == Layout.Alignment.ALIGN_OPPOSITE)
      left = x - boxWidth;
    Rect box = new Rect(left, top, left + boxWidth, top + boxHeight);
    boolean moved = keepInside(box, clip);

    Paint bk = new Paint(Paint.ANTI_ALIAS_FLAG);
    bk.setStyle(Paint.Style.FILL);
    bk.setColor(bkColor);
    canvas.drawRect(box, bk);
    paint.setColor(textColor);
    float baseline = box.top + padding - fm.ascent;
    for (String line : lines) {
      float lineWidth = paint.measureText(line);
      float lineLeft = box.left + padding;
      if (alignment == Layout.Alignment.ALIGN_CENTER)
        lineLeft = box.left + (boxWidth - lineWidth) / 2.0F;
      else if (alignment == Layout.Alignment.ALIGN_OPPOSITE)
        lineLeft = box.right - padding - lineWidth;
      canvas.drawText(line, lineLeft, baseline, paint);
      baseline += lineHeight;
    }
    if (outBounds != null)
      outBounds.set(box);
    return moved;
  }

  private static void setSize(Paint paint, List<Integer> textSizes, int i) {
    if (textSizes != null && !textSizes.isEmpty())
      paint.setTextSize(textSizes.get(Math.min(i, textSizes.size() - 1)).intValue());
  }

  /** Shifts box inside clip (its top-left wins when it is larger); true when it moved. */
  private static boolean keepInside(Rect box, Rect clip) {
    if (clip == null)
      return false;
    int dx = 0;
    int dy = 0;
    if (box.right > clip.right)
      dx = clip.right - box.right;
    if (box.left + dx < clip.left)
      dx = clip.left - box.left;
    if (box.bottom > clip.bottom)
      dy = clip.bottom - box.bottom;
    if (box.top + dy < clip.top)
      dy = clip.top - box.top;
    box.offset(dx, dy);
    return dx != 0 || dy != 0;
  }

  // ------------------------------------------------------------------ logging

  public static void logError(String tag, String message, Throwable t) {
    Log.e(tag, message, t);
  }

  public static void logException(String tag, String message, Throwable t) {
    Log.w(tag, message, t);
  }
}
