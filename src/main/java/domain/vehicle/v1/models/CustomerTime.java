package domain.vehicle.v1.models;

/**
 * The time shown to the customer in the instrument cluster: date "yyyy-MM-dd", time
 * "HH:mm:ss[.SSS]" with its offset.
 */
public class CustomerTime {
    private String date;
    private String time;

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }
}
