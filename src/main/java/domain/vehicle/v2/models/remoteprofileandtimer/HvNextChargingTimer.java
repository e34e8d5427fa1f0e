/*
 * Holds the vehicle's next charging timer as four plain fields with getters and setters and no
 * checks; unset fields stay null.
 */
package domain.vehicle.v2.models.remoteprofileandtimer;

/**
 * The next charging timer of the vehicle, with its estimates as "yyyy-MM-dd'T'HH:mm:ss" date times.
 */
public class HvNextChargingTimer {
    private String profileNextChargeTimerId;
    /**
     * Unlike the timer strings, these date times are written without an offset, and the class
     * neither parses nor checks them.
     */
    private String estimatedStartTimeDate;
    private String estimatedFinishTimeDate;
    /**
     * One of CALCULATING, REACHABLE or NOT_REACHABLE, or null when unset.
     */
    private TargetReachable targetReachable;

    public String getProfileNextChargeTimerId() {
        return profileNextChargeTimerId;
    }

    public void setProfileNextChargeTimerId(String profileNextChargeTimerId) {
        this.profileNextChargeTimerId = profileNextChargeTimerId;
    }

    public String getEstimatedStartTimeDate() {
        return estimatedStartTimeDate;
    }

    public void setEstimatedStartTimeDate(String estimatedStartTimeDate) {
        this.estimatedStartTimeDate = estimatedStartTimeDate;
    }

    public String getEstimatedFinishTimeDate() {
        return estimatedFinishTimeDate;
    }

    public void setEstimatedFinishTimeDate(String estimatedFinishTimeDate) {
        this.estimatedFinishTimeDate = estimatedFinishTimeDate;
    }

    public TargetReachable getTargetReachable() {
        return targetReachable;
    }

    public void setTargetReachable(TargetReachable targetReachable) {
        this.targetReachable = targetReachable;
    }
}
