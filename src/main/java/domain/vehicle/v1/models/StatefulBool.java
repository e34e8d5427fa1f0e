package domain.vehicle.v1.models;

/**
 * A boolean signal of the vehicle. State 0 means the value is valid.
 */
public class StatefulBool {
    private boolean value;
    private short state;

    public boolean getValue() {
        return value;
    }

    public void setValue(boolean value) {
        this.value = value;
    }

    public short getState() {
        return state;
    }

    public void setState(short state) {
        this.state = state;
    }
}
