package cclo.hanitu.circuit;

/**
 * Kind of molecule a sensor reacts to. The ordinal is the "Type" value of an input entry in the
 * circuit file, so the order is part of the format.
 */
public enum SensorType {
    FOOD,
    TOXICANT
}
