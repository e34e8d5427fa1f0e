package domain.vehicle.v1.models;

/**
 * An unsigned byte signal of the vehicle. State 0 means the value is valid.
 */
public class StatefulUInt8 {
    private short value;
    private short state;

    public StatefulUInt8() {
    }

    public StatefulUInt8(short value, short state) {
        this.value = value;
        this.state = state;
    }

    public short getValue() {
        return value;
    }

    public short getState() {
        return state;
    }
}
