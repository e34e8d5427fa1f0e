package domain.vehicle.v2.models.remoteprofileandtimer;

/**
 * When the charging cable is unlocked at an AC station.
 */
public enum AutoUnlockSetting {
    OFF, PERMANENT, ONCE
}
