/*
 * Static helpers shared across the sensor code: choosing storage folders and unique file names,
 * byte-order conversions and hex dumps for logging, stream and file utilities, and decoding
 * Bluetooth LE advertisement bytes into a map of device fields. Every folder getter builds on
 * getStorageDir, whose root depends on whether the DataWorld log category is enabled.
 * parseAdvertisement first asks parseHeartRate, which scans service UUIDs via parseServiceUuids,
 * and only then reads fixed byte offsets.
 */
package com.bratelix.android.sensor;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;

public class SensorUtils {
    private static final char separatorChar = File.separatorChar;

    public static int lastSeparatorIndex(String filename){
        // Takes the later of the last forward slash and the last backslash, so both path styles
        // work; e.g. "a/b\c.txt" gives 3, and a name with neither gives -1.
        return filename == null ? -1 :   Math.max(filename.lastIndexOf('/'), filename.lastIndexOf('\\'));
    }

    public static String randomId(){
        return UUID.randomUUID().toString();
    }

    /**
     * mkdirs creates missing parents and its result is ignored, so the returned path may not exist
     * if creation failed.
     */
    public synchronized static String getDataModelDir(Context context){
        File dataModelDir = new File(getStorageDir(context), "/GAAExperimentsDataModel");
        dataModelDir.mkdirs();
        return dataModelDir.getAbsolutePath();
    }


    /**
     * Gathers the names already in the data model folder and hands them to makeUnique without
     * parentheses, so a clash yields a name like "Run 2".
     */
    public synchronized static String uniqueFileName(final Context context, final String fileNameRequested){
        List names = new ArrayList();
        File[] files = new File(getDataModelDir(context)).listFiles();
        if(files != null)
        {
            for(File f:files)
            {
                names.add(f.getName());
            }
        }
        files = new File(getDataModelDir(context)).listFiles();
        if(files != null)
        {
            for(File f:files)
            {
                names.add(f.getName());
            }
        }
        return makeUnique(names, fileNameRequested, false);
    }

    /**
     * Strips a trailing space-separated number, then tries the bare base name, then the base with
     * counts 2, 3 and so on, until no entry in otherNames matches exactly. E.g. "Run 3" with
     * otherNames ["Run", "Run 2"] strips to "Run", rejects "Run" and "Run 2", and returns "Run 3".
     */
    public static String makeUnique(List otherNames, String fileNameRequested, boolean addParens){
        int count=1;
        String ret="";
        int lastPos = fileNameRequested.lastIndexOf(' ');
        // lastPos > 0 keeps a leading space from counting, and the upper bound requires at least
        // one character after the space, so the parsed suffix is never empty.
        if(lastPos  > 0 && lastPos < fileNameRequested.length()-1) {
            try{
                // Only a suffix parseInt accepts is removed; "Run x" or a number too large for int
                // stays whole.
                Integer.parseInt(fileNameRequested.substring(lastPos + 1));
                fileNameRequested = fileNameRequested.substring(0, lastPos);
            } catch(NumberFormatException nfe) {
                //just ignore,
            }
        }

        do
        {
            if(1 == count)
            {
                ret = fileNameRequested;
            }
            else
            {
                // With addParens the candidates read "Run (2)", otherwise "Run 2".
                ret = fileNameRequested + (addParens? " (":" ") + count + (addParens?")":"");
            }
            boolean isOtherName = false;
            for(Object n:otherNames)
            {
                String otherName = (String)n;

                if(TextUtils.equals(ret, otherName))
                {
                    isOtherName = true;
                    break;
                }
            }
            count++;
            if(!isOtherName)
            {
                break;
            }
        }while(true);
        return ret;
    }


    /**
     * Writes each byte as a dash plus lowercase hex without zero padding, then the count; e.g.
     * {0x0A, 0xFF} gives "-a-ff num bytes: 2". Returns null if an IOException is caught.
     */
    public static String hexDump(byte[] bytes)
    {
        String ret = null;
        ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
        DataInputStream dis = new DataInputStream(bais);
        StringBuffer sb = new StringBuffer();

        int len = 0;
        try {
            while(dis.available()  > 0){
                int temp = dis.readUnsignedByte();
                sb.append("-").append(Integer.toHexString(0xFF & ((int)temp)));
                len++;
            }

            dis.close();
            sb.append(" num bytes: ").append(len);
            ret = sb.toString();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Swaps the high and low bytes of a 16-bit value; e.g. 0x1234 becomes 0x3412.
     */
    public static final short swapBytes(char b) {
        short ret = (short)((b & 0xff00) >> 8);
        ret += ((b&0x00ff) << 8);
        return ret;
    }

    /**
     * The signed form can return a negative result; e.g. 0x12FF becomes 0xFF12, which as a short
     * is -238.
     */
    public static final short swapBytes(short b){
        short ret = (short)((b & 0xff00) >> 8);
        ret += ((b&0x00ff) << 8);
        return ret;
    }

    /**
     * Copies in 1024-byte chunks until read reports end of stream, and the finally block closes
     * both streams, flushing the output first, even when a read or write throws.
     */
    public static void copyStream(BufferedInputStream in, BufferedOutputStream out) throws IOException {
        try{
            byte[] chunk = new byte[1024];
            int cnt;
            while ((cnt = in.read(chunk)) > 0) {
                out.write(chunk, 0, cnt);
            }
        }
        finally{
            in.close();
            out.flush();
            out.close();
        }
    }

    /**
     * Closes c if it is not null; a failure to close is only printed.
     */
    public static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Does nothing when the file is absent; growing the length by one byte and shrinking it back
     * writes to the file while leaving its bytes as they were. Errors are only printed.
     */
    public static void touchFile(String dir, String fileName) {
        File file = new File(dir, fileName);
        if(file.exists()){
            try {
                RandomAccessFile raf = new RandomAccessFile(file, "rw");
                try {
                    long now = raf.length();

                    //we change the file size but then change it back.
                    raf.setLength(now+1);
                    raf.setLength(now);
                } finally {
                    raf.close();
                }

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    //least significant byte first.
    public static byte[] intToBytes(int n) {
        // E.g. 0x01020304 gives {0x04, 0x03, 0x02, 0x01}.
        byte[] b = new byte[] {
                (byte)(n),
                (byte)(n >>> 8),
                (byte)(n >>> 16),
                (byte) (n >>> 24)
        };
        return b;
    }

    public static final int reverseBytes(int i) {
        // Reverses all four bytes, e.g. 0x11223344 becomes 0x44332211; masking each byte with 0xFF
        // keeps the sign extension of >> out of the result.
        return (i >> 0 & 0xFF) << 24 |
                (i >> 8 & 0xFF) << 16 |
                (i >> 16 & 0xFF) << 8  |
                (i >> 24 & 0xFF) << 0;
    }

    public synchronized static String getExperimentsDir(Context context) {
        File experimentsDir = new File(getStorageDir(context), "/GAAExperiments");
        experimentsDir.mkdirs();
        return experimentsDir.getAbsolutePath();
    }

    public static String getFileName(String fileName) {
        // When there is no separator, lastSeparatorIndex gives -1 and substring starts at 0,
        // returning the whole name; "dir/x.csv" gives "x.csv".
        return fileName==null?null:fileName.substring(lastSeparatorIndex(fileName) + 1);
    }

    public static void logBytes(byte[] bytes)
    {
        // Logs under Ble with the category name as tag, so nothing is written unless Ble is
        // enabled, though the dump is still built.
        LogSettings.log(LogCategory.Ble, null, hexDump(bytes));
    }

    public synchronized static String getThumbsDir(Context context) {
        String dir = getStorageDir(context) + "/GAAThumbs";
        File d = new File(dir);
        d.mkdirs();
        return dir;
    }

    public static String trimWhitespace(String s){
        // Removes leading and trailing characters matched by \s; a null string throws
        // NullPointerException.
        return s.replaceAll("^\\s+|\\s+$", "");
    }

    //parse the device fields from the advertisement bytes; returns null when the first
    //four bytes (little endian) hold 256.
    public static HashMap parseAdvertisement(byte[] advert) throws IOException{
        // Stays null unless a branch below fills it; the 0 or 1 layout always creates a map,
        // possibly empty.
        HashMap parsed = null;
        // Needs at least four bytes, or wrap throws IndexOutOfBoundsException; e.g. bytes 00 01 00
        // 00 read little endian give 256.
        int user = ByteBuffer.wrap(advert, 0, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
        if (256 != user) {
            // An advertised heart-rate service takes precedence; the fixed offsets are read only
            // when parseHeartRate returns null.
            parsed = parseHeartRate(advert);
            if (parsed == null) {
                logBytes(advert);
                ByteArrayInputStream bais = new ByteArrayInputStream(advert);
                DataInputStream dis = new DataInputStream(bais);
        
                // After five skipped bytes, the byte at offset 5 picks the layout: 0 or 1 the
                // older one below, 82 the product-id layout, and any other value is only logged
                // under Oad.
                dis.skip(5);
                int serialType = dis.readUnsignedByte();
                if(1 != serialType && 0 != serialType){
                    if(82 == serialType){
                        // This layout reads one ignored byte, a 2-byte reading, an 8-byte
                        // timestamp and a 2-byte product id; DataInputStream reads big endian, so
                        // the id and reading are byte-swapped to read them little endian, and a
                        // too-short array throws EOFException.
                        dis.readUnsignedByte();
                        char reading = dis.readChar();
                        long time = dis.readLong();
                        short prodId = swapBytes(dis.readShort());
                        LogSettings.log(LogCategory.Ble, "advert", "prod id : " + prodId);
                
                        // Each product scales the swapped reading differently: 1/128 for 313 and
                        // 319, 1/16 for 320, 1/4096 unsigned for 321; e.g. a swapped reading of
                        // 2560 gives 20.0 for 313.
                        if(313 == prodId || 319 == prodId){
                            parsed = new LinkedHashMap();
                            parsed.put("go_wireless_device_type", "GWTEMP");
                            float val = (float)swapBytes(reading) / (float)128;
                            parsed.put("gwt_advert_temp", val);
                            parsed.put("gwt_advert_tmestamp", time);
                            parsed.put("GW_FIRMWARE_VERSION", "1.89");
                        }else if(320 == prodId){
                            parsed = new LinkedHashMap();
                            float val = (float)(1 * swapBytes(reading)) / (float)16;
                            parsed.put("go_wireless_device_type", SensorConstants.MV_MODE_LABEL);
                            parsed.put("gwt_advert_temp", val);
                            parsed.put("gwt_advert_tmestamp", time);
                            parsed.put("GW_FIRMWARE_VERSION", "1.89");
                        }else if(321 == prodId){
                            parsed = new LinkedHashMap();
                            // Masking with 0xFFFF treats the swapped value as unsigned, so -1
                            // becomes 65535 and gives about 16.0.
                            float val = (float)(swapBytes(reading) & 0xFFFF) / (float)4096;
                            parsed.put("go_wireless_device_type", SensorConstants.PH_MODE_LABEL);
                            parsed.put("gwt_advert_temp", val);
                            parsed.put("gwt_advert_tmestamp", time);
                            parsed.put("GW_FIRMWARE_VERSION", "1.89");
                        }else if(323 == prodId) {
                            parsed = new LinkedHashMap();
                            parsed.put(SensorConstants.GW_LINK_SENSOR_LABEL, (int)prodId);
                            parsed.put("go_wireless_device_type", SensorConstants.GW_LINK_NO_SENSOR_LABEL);
                            parsed.put("gwt_advert_tmestamp", time);
                        }else{
                            //any other product id
                            parsed = new LinkedHashMap();
                            parsed.put("go_wireless_device_type", SensorConstants.GW_LINK_NO_SENSOR_LABEL);
                            parsed.put(SensorConstants.GW_LINK_SENSOR_LABEL, (int)prodId);
                            parsed.put("gwt_advert_tmestamp", time);
                            LogSettings.log(LogCategory.DDSRecord, null, "scan results auto id " + prodId);
                        }
                    }else{
                        LogSettings.log(LogCategory.Oad, "advert", "OLD serial not ok: "+ serialType);
                    }

                }else{
                    // The older layout reads an id byte, a 2-byte value and an 8-byte timestamp
                    // right after the selector.
                    int oldID = dis.readUnsignedByte();                
                    short temp = dis.readShort();        
                    long time = dis.readLong();
                
                    // The map is created before the id check, so an id other than 0x89 returns an
                    // empty map, not null.
                    parsed = new LinkedHashMap();
                    if(0x0089 == oldID){
                        // Same 1/128 scale as products 313 and 319, reported with the older
                        // firmware string.
                        float val = (float)(1 * swapBytes(temp)) / (float)128;
                        parsed.put("go_wireless_device_type", "GWTEMP");
                        parsed.put("gwt_advert_temp", val);
                        parsed.put("gwt_advert_tmestamp", time);
                        parsed.put("GW_FIRMWARE_VERSION", "1.80");
                    }
                }
                dis.close();
                bais.close();
            }
        }
        return parsed;
    }
    
    /**
     * Walks the bytes as length-type-data records, where length counts the type byte plus the
     * data, collecting 16-bit UUIDs from types 0x02 and 0x03 and 128-bit ones from 0x06 and 0x07
     * and skipping all other types. Stops at a zero length, a length longer than the bytes left,
     * or when two or fewer bytes remain.
     */
    private static List parseServiceUuids(final byte[] advert) {
        List serviceUuids = new ArrayList();
        ByteBuffer buffer = ByteBuffer.wrap(advert).order(
                ByteOrder.LITTLE_ENDIAN);
        while (buffer.remaining() > 2) {
            int length = buffer.get() & 0xFF;
            if (length == 0 || length > buffer.remaining())
                break;

            byte type = buffer.get();
            switch (type) {
                case 0x02: // Partial list of 16-bit UUIDs
                case 0x03: // Complete list of 16-bit UUIDs
                    while (length >= 2 && buffer.remaining() >= 2) {
                        // A 16-bit id is placed into the Bluetooth base UUID; e.g. bytes 0D 18
                        // read little endian give 0x180d and 0000180d-0000-1000-8000-00805f9b34fb,
                        // and %x prints a negative short as its unsigned 16-bit value.
                        serviceUuids.add(UUID.fromString(String.format(
                                "%08x-0000-1000-8000-00805f9b34fb", buffer.getShort())));
                        length -= 2;
                    }
                    break;
                case 0x06: // Partial list of 128-bit UUIDs
                case 0x07: // Complete list of 128-bit UUIDs
                    while (length >= 16 && buffer.remaining() >= 16) {
                        // The little-endian 16 bytes hold the low half first, so lsb is read
                        // before msb.
                        long lsb = buffer.getLong();
                        long msb = buffer.getLong();
                        serviceUuids.add(new UUID(msb, lsb));
                        length -= 16;
                    }
                    break;
            
                default:
                    // length already counted the type byte just read, so length - 1 skips exactly
                    // the data.
                    buffer.position(buffer.position() + length - 1);
                    break;
            }
        }
        return serviceUuids;
    
    }

    /**
     * Returns null when the URL does not parse. Otherwise the client gets 10-second connect and
     * read timeouts, a fixed user agent, and basic credentials scoped to the URL's host and port;
     * getPort gives -1 when the URL names no port, which AuthScope treats as any port.
     */
    public static HttpClient createHttpClient(String sUrl) {

        URL url = null;
        try {
            url = new URL(sUrl);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return null;
        }
        DefaultHttpClient client = new DefaultHttpClient();

        BasicHttpParams httpParams = new BasicHttpParams();

        HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
        HttpConnectionParams.setSoTimeout(httpParams, 10000);

        HttpProtocolParams.setUserAgent(httpParams, "CssClient/1.0");


        client.setParams(httpParams);

        client.getCredentialsProvider().setCredentials(
                new AuthScope(url.getHost(), url.getPort()), new UsernamePasswordCredentials("foo", "bar"));

        return client ;
    }
    
    public static boolean isArcDevice(Context context) {
        return context.getPackageManager()
                .hasSystemFeature("org.chromium.arc.device_management");
    }
    
    /**
     * With DataWorld logging on, files go to the shared public pictures folder, otherwise to the
     * app's private files folder, so flipping that toggle moves every folder the getters return.
     */
    private static File getStorageDir(Context context) {
        File dir;
        if (LogSettings.isEnabled(LogCategory.DataWorld)) {
            dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        } else {
            dir = context.getFilesDir();
        }
        dir.mkdirs();
        return dir;
    }

    /**
     * As soon as the standard heart-rate service UUID appears among the advertised services,
     * returns a map with a fixed device type and INVALID_VALUE as the reading; a list without it
     * yields null, whatever other services it names.
     */
    private static LinkedHashMap parseHeartRate(byte[] bytes) {
        String hrServiceId = "0000180d-0000-1000-8000-00805f9b34fb";
        String ARM_SERVICE_UUID_128 = "1a97c2f2-da04-11e2-b53a-00264aa53efc";
    
        List uuids = parseServiceUuids(bytes);
        if (uuids != null) {
            Iterator i = uuids.iterator();
            while (i.hasNext()) {
                UUID id = (UUID) i.next();
                if (id.equals(UUID.fromString(hrServiceId))) {
                    LinkedHashMap parsed = new LinkedHashMap();
                    parsed.put("go_wireless_device_type", "006b");
                    parsed.put("gwt_advert_temp", SensorConstants.INVALID_VALUE.floatValue());
                    return parsed;
                } else if (id.equals(UUID.fromString("1a97c2f0-da04-11e2-b53a-00264aa53efc"))) {
                } else if (id.equals(UUID.fromString(ARM_SERVICE_UUID_128))) {
                }
            }
        }
        return null;
    }

}
