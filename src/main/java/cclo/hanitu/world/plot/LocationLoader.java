/*
 * Reads worm positions line by line from a text stream and parses each line into a timestamped
 * record. Every record is kept in memory so callers can seek back in time or step forward.
 * setLocationAtTime, nextLocation and updateLastLocation each hand one record's worms to a
 * callback and set currentTime. Records newer than the last one read come from the input, and
 * older ones come from history through one shared iterator. state tracks whether the input is
 * live, waiting or finished.
 */
package cclo.hanitu.world.plot;

import cclo.hanitu.HanituEnv;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.function.Consumer;

public class LocationLoader implements AutoCloseable {

    /**
     * Input states: NORMAL after a line is read, WAIT when no line is available yet, and CLOSE
     * after an IOException, after close, or at end of input once closeReading was called.
     */
    public static final int LOCATION_CLOSE = 2;
    public static final int LOCATION_WAIT = 1;
    public static final int LOCATION_NORMAL = 0;

    private static class Location {

        double time;
        WormData[] info;

        Location(String line) {
            // Fields are split on a single tab or on runs of spaces. The first field is an integer
            // time in milliseconds (1500 becomes 1.5). It is followed by groups of five fields:
            // user, id, x, y and hp.
            String[] fields = line.split("\t| +");

            time = Integer.parseInt(fields[0]) / 1000.0;
            info = new WormData[(fields.length - 1) / 5];

            int index = 0;
            int offset = 1;
            int length = fields.length;
            while (offset + 4 < length) {
                WormData w = new WormData();
                w.user = Integer.parseInt(fields[offset++]);
                w.id = Integer.parseInt(fields[offset++]);
                // Positions are scaled by 10 and truncated toward zero: 3.25 becomes 32 and -4.07
                // becomes -40.
                w.x = (int) (Double.parseDouble(fields[offset++]) * 10.0);
                w.y = (int) (Double.parseDouble(fields[offset++]) * 10.0);
                w.hp = Double.parseDouble(fields[offset++]);
                info[index++] = w;
            }

            // Fields left after the last full group are only logged. A 13-field line gives two
            // worms and ignores two fields.
            if (offset < length) {
                HanituEnv.debug("ignore " + String.join(" ", Arrays.copyOfRange(fields, offset, length)));
            }
        }

        void forEach(Consumer<WormData> c) {
            for (WormData w : info) {
                c.accept(w);
            }
        }

    }

    private final BufferedReader reader;
    private PrintStream output;

    /**
     * Every parsed record is appended here in input order and never removed.
     */
    private final LinkedList<Location> history = new LinkedList<>();

    /**
     * Shared cursor for walks through history. It is set to null on each append, because a
     * LinkedList iterator fails once the list changes, and it is recreated at the list start on
     * the next seek.
     */
    private transient ListIterator<Location> iterator;
    private transient Location lastLocation;

    /**
     * currentTime is the time of the record last delivered. lastTime is the time of the newest
     * record read from the input.
     */
    private double currentTime = 0.0;
    private double lastTime = 0.0;

    private int state = LOCATION_NORMAL;
    private int skip = 0;
    /**
     * Set by closeReading. It makes running out of input end in CLOSE instead of WAIT.
     */
    private boolean close;

    public LocationLoader(Reader reader) {
        if (reader instanceof BufferedReader) {
            this.reader = (BufferedReader) reader;
        } else {
            this.reader = new BufferedReader(reader);
        }
    }

    public LocationLoader(InputStream input) {
        this(new BufferedReader(new InputStreamReader(input)));
    }

    public LocationLoader(String filename) throws FileNotFoundException {
        this(new BufferedReader(new FileReader(filename)));
    }

    public void setOutputStream(PrintStream output) {
        this.output = output;
    }

    public int getSkip() {
        return skip;
    }

    public void setSkip(int skip) {
        this.skip = skip;
    }

    public double getLastTime() {
        return lastTime;
    }

    public double getCurrentTime() {
        return currentTime;
    }

    public int getState() {
        return state;
    }

    /**
     * Redelivers the last delivered record. If there is none yet, it seeks to currentTime with a
     * no-op callback. If that seek fails, it falls back to the newest record, which throws
     * NoSuchElementException when history is empty.
     */
    public double updateLastLocation(Consumer<WormData> c) {
        if (lastLocation == null) {
            double time = setLocationAtTime(currentTime, w -> {});
            if (time < 0D) {
                lastLocation = history.getLast();
            }
        }
        assert lastLocation.time == currentTime;
        lastLocation.forEach(c);
        return lastLocation.time;
    }

    /**
     * Steps back past records later than time, then forward past earlier ones. The shared iterator
     * ends just after the first record at or after time, which is returned, or at the end, where
     * the last record is returned. Returns null only when history is empty.
     */
    private Location setIteratorAtTime(double time) {
        Location loc = null;
        ListIterator<Location> it = iterator;
        if (it == null) {
            it = iterator = history.listIterator();
        }

        // Starts from the record just before the cursor, which is the one returned when the
        // previous seek ended with next.
        if (it.hasPrevious()) {
            loc = it.previous();
        }

        if (loc != null && loc.time > time) {
            Location t;
            while (it.hasPrevious() && (t = it.previous()).time > time) {
                loc = t;
            }
        }

        while (it.hasNext()) {
            loc = it.next();
            if (loc.time >= time) {
                break;
            }
        }

        return loc;
    }

    /**
     * A negative time means the end: the next line when the input has one, otherwise the newest
     * record read. Any other time seeks, forward by reading or backward through history. Returns
     * the new currentTime, or -1 and leaves it unchanged.
     */
    public double setLocationAtTime(double time, Consumer<WormData> back) {
        Location loc = null;

        // A negative time reads at most one line, and that read may block until a line arrives or
        // the input ends.
        if (time < 0D) {
            if (state != LOCATION_CLOSE) {
                loc = readNextLocationData();
            }
            if (loc == null && !history.isEmpty()) {
                loc = history.getLast();
            }
        } else {
            if (state == LOCATION_CLOSE) {
                // Once closed, only times earlier than lastTime are served. A time at or past
                // lastTime gives -1.
                if (time < lastTime) {
                    loc = setIteratorAtTime(time);
                }
            } else {
                state = LOCATION_NORMAL;
                if (time > lastTime) {
                    // Reads forward, passing over records earlier than time. Example: with
                    // lastTime 2.0 and time 3.0, it reads until a record at 3.0 or later. If the
                    // input runs out first, the call returns -1, but the lines read stay in
                    // history.
                    while (true) {
                        loc = readNextLocationData();
                        if (loc == null || loc.time >= time) {
                            break;
                        }
                    }
                } else {
                    synchronized (history) {
                        loc = setIteratorAtTime(time);
                    }
                }
            }
        }

        if (loc != null) {
            lastLocation = loc;
            loc.forEach(back);
            return currentTime = loc.time;
        } else {
            return -1;
        }
    }

    /**
     * Advances skip + 1 records past currentTime and delivers the last one: skip 0 gives the next
     * record, and skip 2 gives the third. The local copy of skip counts down to -1 as records are
     * taken.
     */
    public double nextLocation(Consumer<WormData> back) {
        int skip = this.skip;
        Location loc = null;

        // is earlier
        if (state == LOCATION_CLOSE || currentTime < lastTime) {
            if (state != LOCATION_CLOSE) {
                state = LOCATION_NORMAL;
            }
            // Records are taken from history first. setIteratorAtTime leaves the cursor just after
            // the current record, so next yields the records that follow it.
            synchronized (history) {
                setIteratorAtTime(currentTime);
                ListIterator<Location> it = iterator;
                while (skip >= 0 && it.hasNext()) {
                    loc = it.next();
                    skip--;
                }
            }
        }

        // Whatever count history could not cover is read from the input. A null read sets state to
        // WAIT or CLOSE, so the call returns -1 and leaves currentTime unchanged.
        while (true) {
            if (skip >= 0) {
                loc = readNextLocationData();
                if (loc != null) {
                    skip--;
                } else {
                    if (state == LOCATION_NORMAL) {
                        continue;
                    } else {
                        return -1;
                    }
                }
            } else {
                break;
            }
        }

        if (loc != null) {
            lastLocation = loc;
            loc.forEach(back);
            return currentTime = loc.time;
        } else {
            return -1;
        }
    }

    /**
     * A line that fails to parse throws NumberFormatException before history, state or lastTime
     * change.
     */
    Location readNextLocationData() {
        String line;
        try {
            // wait
            line = reader.readLine();
        } catch (IOException ex) {
            state = LOCATION_CLOSE;
            return null;
        }
        if (line != null) {
            Location loc = new Location(line);
            synchronized (history) {
                iterator = null;
                history.add(loc);
            }
            state = LOCATION_NORMAL;
            lastTime = loc.time;
            if (output != null) {
                // Each line read is echoed unchanged to the optional output stream.
                output.println(line);
            }
            return loc;
        } else {
            state = close ? LOCATION_CLOSE : LOCATION_WAIT;
            return null;
        }
    }

    public void closeReading() {
        close = true;
    }

    public boolean isClosed() {
        return state == LOCATION_CLOSE;
    }

    /**
     * An error closing the reader is swallowed. state still becomes CLOSE, and the echo stream, if
     * set, is closed too.
     */
    @Override
    public void close() throws IOException {
        try {
            reader.close();
        } catch (IOException ex) {
        } finally {
            state = LOCATION_CLOSE;
        }
        if (output != null) {
            output.close();
        }
    }

}
