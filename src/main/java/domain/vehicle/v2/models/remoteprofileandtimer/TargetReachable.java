package domain.vehicle.v2.models.remoteprofileandtimer;

/**
 * Whether the next charging timer reaches its target.
 */
public enum TargetReachable {
    CALCULATING, REACHABLE, NOT_REACHABLE
}
