/*
 * Holds one park heater timer as seven short fields with plain getters and setters; nothing is
 * checked or converted, so any short is stored as given and read back unchanged.
 */
package domain.vehicle.v1.models;

/**
 * A park heater timer of the vehicle. State 0 means the timer is valid. The year counts from 2000.
 */
public class ParkHeaterTimer {
    /**
     * Defaults to 0, the valid state, so a timer built without setState is treated as valid.
     */
    private short state;
    private short dateMode;
    private short year;
    private short month;
    private short day;
    private short hour;
    private short minute;

    public short getState() {
        return state;
    }

    public void setState(short state) {
        this.state = state;
    }

    public short getDateMode() {
        return dateMode;
    }

    public void setDateMode(short dateMode) {
        this.dateMode = dateMode;
    }

    public short getYear() {
        return year;
    }

    public void setYear(short year) {
        this.year = year;
    }

    public short getMonth() {
        return month;
    }

    public void setMonth(short month) {
        this.month = month;
    }

    public short getDay() {
        return day;
    }

    public void setDay(short day) {
        this.day = day;
    }

    public short getHour() {
        return hour;
    }

    public void setHour(short hour) {
        this.hour = hour;
    }

    public short getMinute() {
        return minute;
    }

    public void setMinute(short minute) {
        this.minute = minute;
    }
}
