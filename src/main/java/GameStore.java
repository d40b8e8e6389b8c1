/*
 * Loads and caches game data for a MIDlet: it unpacks packed resource files into sprites, music
 * players and raw byte arrays, reads UTF-16 language files into the shared strings table, and
 * keeps options, versioning, key/value pairs and save slots in the device record store. Stream
 * readers report every consumed byte to progressAdvance, so the startProgress and endProgress
 * calls around a load decide whether the engine's progress display moves. Options flow from
 * app-property defaults or the stored "options" record into the options array, and each change is
 * saved and passed on to the engine. checkVersion wipes every record store when the stored version
 * differs from the running one.
 */
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

final public class GameStore
{
    /**
     * Filled by loadStrings from a language file; string ids in optionTables index into this
     * array.
     */
    public static String[] strings = new String[112];

    public static byte languageCount;
    /**
     * Counts the resources "/lang0", "/lang1", … until one is missing, so a gap stops the count.
     * This block sits above optionEnabled, so languageCount is already set when that array tests
     * it.
     */
    static
    {
        InputStream in;
        while ((in = GameStore.class.getResourceAsStream("/lang" + languageCount)) != null)
        {
            try { in.close(); } catch (IOException e) { }
            ++languageCount;
        }
    }

    /**
     * -1 means progress is not being reported; progressAdvance does nothing unless this is
     * positive.
     */
    private static int progressTotal = -1;
    private static int progressDone = 0;

    /**
     * Holds key/value pairs read by loadValues; it stays null until loadValues has run.
     */
    private static Hashtable values = null;


    public static byte[] options;
    public static byte[] defaultOptions;

    public static short[] optionTitles = new short[] { 22, 14, 15, 18, 24, 25, 57, 62, 76, 11 };

    // A table is either a list of string ids, a range { -100, count, base, step }
    // or { -101 } for the list of available languages.
    public static short[][] optionTables = new short[][]
    {
        new short[] { 16, 17 },
        new short[] { -100, 5, 1, 1 },
        new short[] { 16, 17 },
        new short[] { 19, 20, 21 },
        new short[] { -100, 4, 0, 90 },
        new short[] { 16, 17 },
        new short[] { 58, 59, 60, 61 },
        new short[] { -100, 3, 3, 3 },
        new short[] { -101 /* Language */ },
        null
    };
    /**
     * Option 1 defaults to index 2, which in its range { -100, 5, 1, 1 } is the value 1 + 2 * 1 =
     * 3; option 3 defaults to index 1, string id 20. The others default to index 0.
     */
    static
    {
        defaultOptions = new byte[optionTables.length];
        defaultOptions[1] = 2;
        defaultOptions[3] = 1;

        options = new byte[defaultOptions.length];
        for (int i = 0; i < options.length; ++i) options[i] = defaultOptions[i];
    }

    public static boolean[] optionEnabled =
    {
        true,
        true,
        true,
        false,
        true,
        false,
        false,
        false,
        languageCount > 1,
        true,
    };


    private String resourceName = null;
    private Hashtable resources = null;


    /**
     * Maps a signed byte to 0–255, so -1 gives 255.
     */
    public final static short toUnsigned(byte n)
    {
        if (n < 0) return (short)(256 + n);
        return n;
    }

    /**
     * Reads four bytes big-endian, so 00 00 01 02 gives 258.
     */
    public final static int readInt(byte[] data, int i)
    {
        return
        (toUnsigned(data[i++]) << 24) |
        (toUnsigned(data[i++]) << 16) |
        (toUnsigned(data[i++]) << 8) |
        toUnsigned(data[i]);
    }

    public final static int readShort(byte[] data, int i)
    {
        return (toUnsigned(data[i++]) << 8) | toUnsigned(data[i]);
    }

    /**
     * Big-endian like the array version; the four bytes are counted toward progress before they
     * are read.
     */
    public final static int readInt(InputStream is) throws IOException
    {
        progressAdvance(4);
        return ((is.read() & 0xFF) << 24) | ((is.read() & 0xFF) << 16) | ((is.read() & 0xFF) <<  8) | (is.read() & 0xFF);
    }

    public final static int readShort(InputStream is) throws IOException
    {
        progressAdvance(2);
        return ((is.read() & 0xFF) << 8 | (is.read() & 0xFF));
    }

    /**
     * Unlike the other readers this does not mask the result, so end of stream comes back as -1.
     */
    public final static short readByte(InputStream is) throws IOException
    {
        progressAdvance(1);
        return (short)is.read();
    }

    /**
     * Reads in chunks of at most 1024 bytes so the progress display can move during a large read.
     * It stops early when the stream ends and returns the count actually read, which callers must
     * check against length.
     */
    public final static int readBytes(InputStream is, byte[] data, int offset, int length) throws IOException
    {
        int read = 0;

        do
        {
            int remaining = length - read;
            if (remaining > 1024) remaining = 1024;

            int n = is.read(data, offset, remaining);
            if (n < 1) break;

            read += n;
            offset += n;

            progressAdvance(n);
        }
        while (read < length);

        return read;
    }

    /**
     * Loops because skip may skip fewer bytes than asked; a result below 1 ends the loop.
     */
    public final static void skipBytes(InputStream is, int n) throws IOException
    {
        int total = 0;

        do
        {
            int skipped = (int)is.skip(n - total);
            if (skipped < 1) break;
            total += skipped;
            progressAdvance(skipped);
        }
        while (total < n);
    }


    public final void clear()
    {
        resources = null;
        resourceName = null;
        System.gc();
    }

    /**
     * The file holds a 4-byte header length, a 2-byte entry count, the header of 6-byte entries,
     * and then the resource bodies in header order. Asking again for the file already loaded
     * returns at once without reading.
     */
    public final void loadResource(String filename, boolean showProgress) throws IOException
    {
        if (filename.equals(resourceName)) return;

        clear();

        InputStream is = filename.getClass().getResourceAsStream(filename);
        if (is == null) throw new IOException(filename + " not found");

        int packageLength = readInt(is);
        int resourceCount = readShort(is);

        byte[] header = new byte[packageLength];
        if (readBytes(is, header, 0, header.length) != header.length) throw new IOException();

        int pos = 0;
        // Progress starts only after the header is read, so its total (the sum of body sizes)
        // matches the bytes read from here on.
        if (showProgress) startProgress(sumSizes(header));
        else endProgress();

        this.resources = new Hashtable(resourceCount);

        for (int i = 0; i < resourceCount; ++i)
        {
            // Header entry: 4-byte size, 1-byte type, 1-byte id
            int size = readInt(header, pos);
            pos += 4;

            byte type = header[pos++];
            // The id is a signed byte, so an id byte of 0xC8 is stored under the key -56, and
            // lookups must pass that same value. A repeated id replaces the earlier resource.
            byte id = header[pos++];

            switch (type)
            {
                case 3:
                {
                    byte[] data = new byte[size];
                    readBytes(is, data, 0, data.length);

                    this.resources.put(new Integer(id), new MusicPlayer(data, 1));
                }
                break;

                case 5:
                    // The sprite sheet reads its own size bytes from the stream, so the stream
                    // stays aligned with the next body.
                    SpriteSheet d = new SpriteSheet(is, size);
                    this.resources.put(new Integer(id), d);
                    System.gc();
                break;

                case 6:
                {
                    byte[] data = new byte[size];
                    readBytes(is, data, 0, data.length);

                    this.resources.put(new Integer(id), new MusicPlayer(data, 0));
                }
                break;

                case 7:
                {
                    // Type 7 bodies begin with two bytes that are read and dropped, so only size -
                    // 2 bytes reach the player.
                    readShort(is);
                    byte[] data = new byte[size - 2];
                    readBytes(is, data, 0, data.length);

                    this.resources.put(new Integer(id), new MusicPlayer(data, 2));
                }
                break;

                default:
                {
                    byte[] data = new byte[size];
                    readBytes(is, data, 0, data.length);
                    // Unknown types are stored as raw byte arrays; getBytes must be used for them,
                    // since loadSound or loadSprite would throw ClassCastException.
                    this.resources.put(new Integer(id), data);
                }
                break;
            }
        }

        is.close();
        resourceName = filename;

        endProgress();
    }

    /**
     * Expects a header whose length is a multiple of 6. Entries of sizes 100 and 300 give a
     * progress total of 400.
     */
    private static int sumSizes(byte[] header)
    {
        int ret = 0;

        // Each header entry is 6 bytes long and starts with its size
        for (int i = 0; i < header.length; i += 6)
        {
            ret += readInt(header, i);
        }

        return ret;
    }

    public final SpriteSheet loadSprite(int id)
    {
        return (SpriteSheet)this.resources.get(new Integer(id));
    }

    public final MusicPlayer loadSound(int id)
    {
        return (MusicPlayer)this.resources.get(new Integer(id));
    }

    /**
     * Builds a new MenuFont around the cached sprite sheet on every call.
     */
    public final MenuFont loadFont(int id)
    {
        return new MenuFont(loadSprite(id));
    }

    public final byte[] getBytes(int id)
    {
        return (byte[])this.resources.get(new Integer(id));
    }


    /**
     * listRecordStores gives null when the MIDlet has no stores, and the exception that follows
     * ends in the outer catch. A store that fails to delete is skipped so the rest are still
     * tried.
     */
    public final static void deleteAllRecordStores()
    {
        try
        {
            String[] stores = RecordStore.listRecordStores();
            for (int i = 0; i < stores.length; ++i)
            {
                try
                {
                    RecordStore.deleteRecordStore(stores[i]);
                }
                catch (Exception e)
                {
                }
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Does nothing when the MIDlet-Version property is absent. A missing store, an empty store, a
     * read error or a different stored string all leave ok false.
     */
    public final static void checkVersion(MIDlet midlet)
    {
        String currentVersion = midlet.getAppProperty("MIDlet-Version");
        if (currentVersion == null || currentVersion.length() == 0) return;

        boolean ok = false;

        try
        {
            final RecordStore rs = RecordStore.openRecordStore("version", false);
            final RecordEnumeration re = rs.enumerateRecords(null, null, false);
            if (re.hasNextElement())
            {
                byte[] versionData = re.nextRecord();
                rs.closeRecordStore();

                String savedVersion = new String(versionData);

                if (currentVersion.compareTo(savedVersion) == 0) ok = true;
            }
            else rs.closeRecordStore();
        }
        catch (Exception e)
        {

        }

        // On a mismatch every store, including saved options and save slots, is deleted before the
        // current version is written back.
        if (!ok)
        {
            deleteAllRecordStores();
            try
            {
                final RecordStore rs = RecordStore.openRecordStore("version", true);
                final RecordEnumeration re = rs.enumerateRecords(null, null, false);

                byte[] versionData = currentVersion.getBytes();

                if (re.hasNextElement()) rs.setRecord(re.nextRecordId(), versionData, 0, versionData.length);
                else rs.addRecord(versionData, 0, versionData.length);

                rs.closeRecordStore();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * values must already have been created by loadValues. loadDefaults runs before the stores are
     * wiped, so the options it saves are removed as well, and checkVersion then writes a fresh
     * version record.
     */
    public final static void reset(MIDlet midlet)
    {
        values.clear();
        loadDefaults(midlet);
        deleteAllRecordStores();
        checkVersion(midlet);
    }


    /**
     * A null table, as for option 9, has no valid values.
     */
    public final static boolean isValid(short[] table, int n)
    {
        if (table == null) return false;

        if (table[0] == -100)
        {
            return (n >= 0 && n < table[1]);
        }
        else if (table[0] == -101)
        {
            return (n >= 0 && n < GameStore.languageCount);
        }
        else
        {
            return (n >= 0 && n < table.length);
        }
    }

    /**
     * backward true steps back; results wrap at both ends, e.g. stepping back from 0 in a
     * range of 5 gives 4.
     */
    public final static int step(short[] table, int n, boolean backward)
    {
        // Steps forward or back and wraps: in the list { 19, 20, 21 }, stepping forward from 2
        // gives 3, which wraps to 0.
        n = (byte)(n + (backward ? -1 : 1));

        if (table[0] == -100)
        {
            if (n < 0) n = table[1] - 1;
            else if (n >= table[1]) n = 0;
        }
        else if (table[0] == -101)
        {
            if (n < 0) n = GameStore.languageCount - 1;
            else if (n >= GameStore.languageCount) n = 0;
        }
        else
        {
            if (n < 0) n = table.length - 1;
            else if (n >= table.length) n = 0;
        }

        return n;
    }

    /**
     * An option number outside the options array goes straight to the engine without checks or
     * saving. Otherwise an unchanged or invalid index returns false and neither saves nor notifies
     * the engine, so only real changes are stored.
     */
    public final static boolean setOption(int n, int valueIndex)
    {
        if (n < 0 || n >= options.length)
        {
            Engine.applyOption(n, valueIndex);
            return true;
        }
        else if (valueIndex == options[n] || !isValid(optionTables[n], valueIndex)) return false;

        options[n] = (byte)valueIndex;
        saveOptions();

        Engine.applyOption(n, valueIndex);
        return true;
    }

    /**
     * A range shows its computed number, so index 2 of { -100, 4, 0, 90 } shows "180". The
     * language entry always shows strings[0], the name from the currently loaded language file,
     * whatever the index. A list shows the string its entry names.
     */
    public final static String getValueText(short[] table, int valueIndex)
    {
        if (table == null) return null;

        if (table[0] == -100)
        {
            return String.valueOf(computeValue(table, valueIndex));
        }
        else if (table[0] == -101)
        {
            return strings[0];
        }
        else
        {
            return strings[table[valueIndex]];
        }
    }

    public final static int getOptionValue(int n)
    {
        return computeValue(optionTables[n], options[n]);
    }

    /**
     * Only range tables produce a number: base + n * step. Every other table gives 0.
     */
    public final static int computeValue(short[] table, int n)
    {
        switch (table[0])
        {
            case -100:
                return table[2] + n * table[3];

            default:
                return 0;
        }
    }


    /**
     * A stored record is accepted only when its length matches the options array; otherwise the
     * defaults are rebuilt.
     */
    public final static void loadOptions(MIDlet midlet)
    {
        boolean ok = false;

        try
        {
            final RecordStore rs = RecordStore.openRecordStore("options", false);
            final RecordEnumeration re = rs.enumerateRecords(null, null, false);
            if (re.hasNextElement())
            {
                byte[] options = re.nextRecord();
                rs.closeRecordStore();

                if (options.length == GameStore.options.length)
                {
                    // Replaces the whole array with the stored bytes, without checking each index
                    // against its table.
                    GameStore.options = options;
                    ok = true;
                }
            }
            else rs.closeRecordStore();
        }
        catch (Exception e)
        {

        }

        if (!ok) loadDefaults(midlet);
    }

    /**
     * Keeps the options as the only record of the "options" store, overwriting it when one exists.
     */
    private static void saveOptions()
    {
        try
        {
            final RecordStore rs = RecordStore.openRecordStore("options", true);
            final RecordEnumeration re = rs.enumerateRecords(null, null, false);

            if (re.hasNextElement()) rs.setRecord(re.nextRecordId(), options, 0, options.length);
            else rs.addRecord(options, 0, options.length);

            rs.closeRecordStore();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public final static void loadDefaults(MIDlet midlet)
    {
        String s;

        // Each character of this app property sets the default index for the option at that
        // position. With "3x1", the 3 is out of range for the two-entry option 0 and is ignored,
        // the x is skipped, and option 2 defaults to 1. The new defaults replace the built-in ones
        // for the rest of the run.
        if ((s = midlet.getAppProperty("Kiloo-options")) != null)
        {
            for (int i = 0; i < defaultOptions.length; ++i)
            {
                if (i >= s.length()) break;
                else if (optionTables[i] == null) continue;

                char c = s.charAt(i);
                if (!Character.isDigit(c)) continue;

                byte v = (byte)Character.digit(c, 10);
                if (isValid(optionTables[i], v)) defaultOptions[i] = v;
            }
        }

        for (int i = 0; i < options.length; ++i)
        {
            // setOption saves after each change and notifies the engine only for changed options.
            setOption(i, defaultOptions[i]);
        }

        try
        {
            // Deleting the saved options means the next loadOptions finds no record and rebuilds
            // the defaults again.
            RecordStore.deleteRecordStore("options");
        }
        catch (RecordStoreNotFoundException e)
        {
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public final static byte getOption(int n)
    {
        return options[n];
    }

    /**
     * Meant for list tables whose entries are string ids 16 and 17; it is true when the selected
     * entry is 16.
     */
    public final static boolean isOn(int option)
    {
        if (optionTables[option][options[option]] == 16) return true;
        return false;
    }

    /**
     * Each record is text in the form "key=value", so "score=120" stores "120" under "score". A
     * record with no '=' gets an empty key and keeps the whole text as its value. A missing store
     * gives an empty table.
     */
    public final static void loadValues(boolean showProgress) throws IOException
    {
        try
        {
            RecordStore rs = RecordStore.openRecordStore("values", false);
            if (showProgress) startProgress(rs.getNumRecords());
            else endProgress();
            values = new Hashtable(rs.getNumRecords());

            RecordEnumeration re = rs.enumerateRecords(null, null, false);

            while (re.hasNextElement())
            {
                String s = new String(re.nextRecord());
                int n = s.indexOf('=');
                values.put(s.substring(0, Math.max(n, 0)), s.substring(n + 1));
                progressAdvance(1);
            }

            rs.closeRecordStore();

            endProgress();
        }
        catch (RecordStoreNotFoundException e)
        {
            values = new Hashtable();
        }
        catch (RecordStoreNotOpenException e)
        {
        }
        catch (RecordStoreException e)
        {
            throw new IOException(e.toString());
        }
    }

    /**
     * Resets the count so percentages are measured against total from here on.
     */
    public final static void startProgress(int total)
    {
        progressTotal = total;
        progressDone = 0;
        Engine.setProgress(0, true);
    }

    public final static void endProgress()
    {
        progressTotal = -1;
        Engine.setProgress(-1, true);
    }

    /**
     * Reports only whole-percent changes: 512 of 2048 bytes gives 25, and the engine is called
     * again only when that figure changes.
     */
    private static void progressAdvance(int n)
    {
        if (progressTotal > 0)
        {
            progressDone += n;
            int percentage = (progressDone * 100) / progressTotal;

            if (percentage != Engine.getProgress()) Engine.setProgress(percentage, true);
        }
    }

    /**
     * Fills every entry of strings from the matching language file. Any read error is shown
     * through the engine and then rethrown as a RuntimeException.
     */
    public final static void loadStrings(int langIndex)
    {
        try
        {
            // Little-endian UTF-16 text, one string per line, "\n" escapes a line break
            DataInputStream ds = new DataInputStream(GameStore.class.getResourceAsStream("/lang" + langIndex));
            // Two bytes FF FE at the start mark little-endian text.
            if (ds.readUnsignedShort() != 0xFFFE) throw new IOException("Invalid language file");

            boolean eof = false;
            boolean backslash = false;

            StringBuffer sb = new StringBuffer();

            for (int i = 0; i < strings.length; ++i)
            {
                if (eof) throw new IOException("Language file too short");

                try
                {
                    while (true)
                    {
                        // Builds each character from the low byte first, then the high byte.
                        char c = (char)(ds.readUnsignedByte() + (ds.readUnsignedByte() << 8));

                        // A backslash followed by n gives a line break, and any other character
                        // after a backslash is dropped with it. A backslash at the end of a line
                        // therefore joins it to the next. Other control characters, such as
                        // carriage returns, are skipped.
                        if (backslash)
                        {
                            if (c == 'n') sb.append('\n');
                            backslash = false;
                        }
                        else if (c == '\n') break;
                        else if (c < ' ') continue;
                        else if (c == '\\') backslash = true;
                        else sb.append(c);
                    }
                }
                catch (EOFException e)
                {
                    // The last line may end without a line break; it is still stored, but any
                    // further string still to be read then fails as too short.
                    eof = true;
                }

                strings[i] = sb.toString();
                sb.setLength(0);
            }
            ds.close();
        }
        catch (IOException e)
        {
            Engine.showError(e.toString());
            throw new RuntimeException(e.toString());
        }
    }

    /**
     * Each slot n has its own store "data" + n holding a single record, which is overwritten when
     * present.
     */
    public final static void saveRecord(byte[] data, int n)
    {
        try
        {
            final RecordStore rs = RecordStore.openRecordStore("data" + n, true);
            final RecordEnumeration re = rs.enumerateRecords(null, null, false);

            if (re.hasNextElement()) rs.setRecord(re.nextRecordId(), data, 0, data.length);
            else rs.addRecord(data, 0, data.length);

            rs.closeRecordStore();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Gives null when the slot's store is missing or empty or cannot be read.
     */
    public final static byte[] loadRecord(int n)
    {
        try
        {
            final RecordStore rs = RecordStore.openRecordStore("data" + n, false);
            final RecordEnumeration re = rs.enumerateRecords(null, null, false);
            if (re.hasNextElement())
            {
                byte[] r = re.nextRecord();
                rs.closeRecordStore();
                return r;
            }
            else rs.closeRecordStore();
        }
        catch (Exception e)
        {

        }

        return null;
    }
}
