/*
 * Holds one departure timer as boxed fields with plain getters and setters and no checks, and
 * unset fields stay null. The tests compare timers by value, so the order of the weekdays and the
 * way a zero offset is written do not matter to the service.
 */
package domain.vehicle.v2.models.remoteprofileandtimer;

import java.time.DayOfWeek;
import java.util.List;

/**
 * A departure timer of a charging profile. Times are "HH:mm:ss" with an offset, dates "yyyy-MM-dd".
 */
public class HvChargingTimer {
    private String profileChargeTimerId;
    /**
     * True for a repeating timer, which uses cyclicWeekdays; a single timer sets false and a
     * departureDate.
     */
    private Boolean isCycle;
    /**
     * Single timers carry the weekday of their date too: one shifted to 01:30+02:00 on a Friday
     * holds [FRIDAY] in the tests.
     */
    private List<DayOfWeek> cyclicWeekdays;
    private String departureDate;
    /**
     * Written with its offset, as "07:30:00Z" or "07:00:00+02:00", and seconds are kept in the
     * string even when the cloud sends only hours and minutes.
     */
    private String departureTime;
    private Boolean isTimerActivated;
    private Boolean isChargingOptionActivated;
    private Boolean isClimatingOptionActivated;

    public String getProfileChargeTimerId() {
        return profileChargeTimerId;
    }

    public void setProfileChargeTimerId(String profileChargeTimerId) {
        this.profileChargeTimerId = profileChargeTimerId;
    }

    public Boolean getIsCycle() {
        return isCycle;
    }

    public void setIsCycle(Boolean isCycle) {
        this.isCycle = isCycle;
    }

    public List<DayOfWeek> getCyclicWeekdays() {
        return cyclicWeekdays;
    }

    public void setCyclicWeekdays(List<DayOfWeek> cyclicWeekdays) {
        this.cyclicWeekdays = cyclicWeekdays;
    }

    public String getDepartureDate() {
        return departureDate;
    }

    public void setDepartureDate(String departureDate) {
        this.departureDate = departureDate;
    }

    public String getDepartureTime() {
        return departureTime;
    }

    public void setDepartureTime(String departureTime) {
        this.departureTime = departureTime;
    }

    public Boolean getIsTimerActivated() {
        return isTimerActivated;
    }

    public void setIsTimerActivated(Boolean isTimerActivated) {
        this.isTimerActivated = isTimerActivated;
    }

    public Boolean getIsChargingOptionActivated() {
        return isChargingOptionActivated;
    }

    public void setIsChargingOptionActivated(Boolean isChargingOptionActivated) {
        this.isChargingOptionActivated = isChargingOptionActivated;
    }

    public Boolean getIsClimatingOptionActivated() {
        return isClimatingOptionActivated;
    }

    public void setIsClimatingOptionActivated(Boolean isClimatingOptionActivated) {
        this.isClimatingOptionActivated = isClimatingOptionActivated;
    }
}
