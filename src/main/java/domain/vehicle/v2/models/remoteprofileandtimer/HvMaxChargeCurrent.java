package domain.vehicle.v2.models.remoteprofileandtimer;

/**
 * How much current a profile charges with.
 */
public enum HvMaxChargeCurrent {
    MAX, REDUCED
}
