/*
 * Checks two groups of GraphUtils helpers: locale-dependent parsing of a NamedValue's text, and
 * typed records written to and read from a data stream. parseValue trims the NamedValue's name and
 * sets its value to the parsed number, or to null when the text isn't a number. In the stream test
 * each write is paired with the read of the same type, in the same order, because the bytes carry
 * no markers to resync on. The default locale is JVM-wide, so the After hook puts back the locale
 * captured when the test instance was created.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.bratelix.android.test.AppTestRunner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

@RunWith(AppTestRunner.class)
public class GraphUtilsTest {
    /**
     * JUnit builds a new instance for each test, so this holds the locale from before that test
     * changed it.
     */
    private final Locale saved = Locale.getDefault();

    @After
    public void restoreLocale() {
        // Without this, tests that run later in the same JVM would parse and format with a German
        // comma.
        Locale.setDefault(saved);
    }

    @Test
    public void valuesParseWithACommaDecimalSeparator() {
        Locale.setDefault(Locale.GERMANY);
        // The surrounding spaces are trimmed: the name comes back as "2,5" and the value as 2.5.
        NamedValue nv = new NamedValue(" 2,5 ", null);
        GraphUtils.parseValue(nv);
        assertEquals(2.5, nv.value, 0.0);
        assertEquals("2,5", nv.name);

        // The comma also works with an exponent: -1,25e2 is -1.25 × 100 = -125.
        nv = new NamedValue("-1,25e2", null);
        GraphUtils.parseValue(nv);
        assertEquals(-125.0, nv.value, 0.0);

        // An empty text, letters, two separators, a lone sign, a lone separator and a trailing f
        // (which Java float literals allow) must all be rejected.
        for (String text : new String[] {"", "abc", "2,5,1", "-", ",", "2f"}) {
            // The value starts at 7, so a null afterwards proves that a failed parse overwrites
            // the old value.
            nv = new NamedValue(text, Double.valueOf(7));
            GraphUtils.parseValue(nv);
            // The input text serves as the assertion message, so a failure names which string was
            // accepted.
            assertNull(text, nv.value);
        }
        // Both digits after the comma count, the trailing zero included.
        assertEquals(2, GraphUtils.countDecimals("2,50"));
    }

    /** Each write is read back by its read; null strings and doubles survive; the end is EOF. */
    @Test
    public void streamRecordsReadBackInOrder() throws Exception {
        // Records written in order: a long, a null string, a string with non-ASCII letters, a null
        // Double, NaN, an int, a float, a map terminator and a boolean.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        GraphUtils.writeValue(out, Long.valueOf(3));
        GraphUtils.writeValue(out, (String) null);
        // The umlaut and sharp s check that multi-byte characters survive the string encoding.
        GraphUtils.write(out, "Größe");
        GraphUtils.write(out, (Double) null);
        GraphUtils.write(out, Double.NaN);
        GraphUtils.writeValue(out, Integer.valueOf(-100));
        GraphUtils.writeFloat(out, 1.5f);
        // Written as an empty map, which readMap at the matching position reads back as no
        // entries.
        GraphUtils.writeTerminator(out);
        GraphUtils.writeValue(out, Boolean.FALSE);
        out.close();

        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        assertEquals(3L, GraphUtils.readLong(in));
        assertNull(GraphUtils.readString(in));
        assertEquals("Größe", GraphUtils.readString(in));
        assertNull(GraphUtils.readDouble(in));
        // assertEquals on doubles treats NaN as equal to NaN, so this passes only if NaN itself is
        // read back.
        assertEquals(Double.NaN, GraphUtils.readDouble(in), 0.0);
        assertEquals(Integer.valueOf(-100), GraphUtils.readInt(in));
        assertEquals(1.5f, GraphUtils.readFloat(in), 0.0f);
        Map map = new LinkedHashMap();
        // The terminator comes straight after the float, so readMap must stop at once and leave
        // the map empty.
        GraphUtils.readMap(in, map);
        assertEquals(0, map.size());
        assertFalse(GraphUtils.readBoolean(in));
        // Every record has been consumed by now, so another read must throw EOFException and not
        // return a default value.
        try {
            GraphUtils.readBoolean(in);
            fail("expected EOFException");
        } catch (EOFException expected) {
        }
    }
}
