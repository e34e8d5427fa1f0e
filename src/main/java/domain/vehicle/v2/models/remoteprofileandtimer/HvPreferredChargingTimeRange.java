/*
 * Holds one preferred charging time range as four plain fields with getters and setters and no
 * checks.
 */
package domain.vehicle.v2.models.remoteprofileandtimer;

/**
 * A preferred charging time range of a charging profile. Times are "HH:mm:ss" with an offset.
 */
public class HvPreferredChargingTimeRange {
    private String profilePreferredChargingTimeId;
    private Boolean isActivated;
    /**
     * Start and end are independent strings, so a range may run over midnight, as 22:00 to 06:00
     * does; a job that sends only a start leaves the end as the vehicle had it.
     */
    private String startTime;
    private String endTime;

    public String getProfilePreferredChargingTimeId() {
        return profilePreferredChargingTimeId;
    }

    public void setProfilePreferredChargingTimeId(String profilePreferredChargingTimeId) {
        this.profilePreferredChargingTimeId = profilePreferredChargingTimeId;
    }

    public Boolean getIsActivated() {
        return isActivated;
    }

    public void setIsActivated(Boolean isActivated) {
        this.isActivated = isActivated;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }
}
