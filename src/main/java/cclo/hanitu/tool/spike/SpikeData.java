package cclo.hanitu.tool.spike;

/**
 * One spike. A line starts with the time in milliseconds; the fields that follow depend on the
 * format, split on tabs or runs of spaces:
 * <p>
 * "time user worm neuron [type]" (parseWormsSpike), "time neuron [type]" (parseWormSpike) and
 * "time" (parseTimeSerial). A missing field is 0.
 */
public class SpikeData {

    public double time;
    public int user, worm, neuron, type;

    /**
     * The number of fields of the line this spike came from, so toString writes it back in the
     * same format.
     */
    private int fields = 5;

    /**
     * min fields are time, then [[user, worm,] neuron]; one more is the type.
     */
    private static SpikeData parse(String line, int min, int max) {
        String[] f = line.trim().split("[ \t]+");
        if (f.length < min || f.length > max) {
            throw new IllegalArgumentException("bad spike line, expect " + min + " or " + max + " fields : '" + line + "'");
        }
        SpikeData ret = new SpikeData();
        try {
            ret.time = Double.parseDouble(f[0]);
            if (min == 4) {
                ret.user = Integer.parseInt(f[1]);
                ret.worm = Integer.parseInt(f[2]);
            }
            if (min > 1) {
                ret.neuron = Integer.parseInt(f[min - 1]);
            }
            if (f.length > min) {
                ret.type = Integer.parseInt(f[min]);
            }
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("bad spike line : '" + line + "'", e);
        }
        ret.fields = f.length;
        return ret;
    }

    /**
     * "120.5 1 0 3 2" gives time 120.5, user 1, worm 0, neuron 3, type 2.
     */
    public static SpikeData parseWormsSpike(String line) {
        return parse(line, 4, 5);
    }

    /**
     * A single worm: "120.5 3 2" gives time 120.5, neuron 3, type 2.
     */
    public static SpikeData parseWormSpike(String line) {
        return parse(line, 2, 3);
    }

    /**
     * A single neuron: the line is the time alone.
     */
    public static SpikeData parseTimeSerial(String line) {
        return parse(line, 1, 1);
    }

    /**
     * The line in the format it was read from, fields joined by tabs; a whole time drops its ".0".
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        if (time == Math.rint(time) && Math.abs(time) < 1e15) {
            sb.append((long) time);
        } else {
            sb.append(time);
        }
        switch (fields) {
            case 5:
            case 4:
                sb.append('\t').append(user).append('\t').append(worm).append('\t').append(neuron);
                if (fields == 5) {
                    sb.append('\t').append(type);
                }
                break;
            case 3:
            case 2:
                sb.append('\t').append(neuron);
                if (fields == 3) {
                    sb.append('\t').append(type);
                }
                break;
        }
        return sb.toString();
    }
}
