package domain.vehicle.v1.models;

/**
 * The clima setup status of the vehicle, a bit field.
 */
public class ClimaSetupStatusInd {
    private short value;

    public short getValue() {
        return value;
    }

    public void setValue(short value) {
        this.value = value;
    }
}
