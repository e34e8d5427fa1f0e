package domain.vehicle.v2.models.remoteprofileandtimer;

/**
 * The charging profile settings of the vehicle: which profile is active.
 */
public class Settings {
    private String profileSettingId;

    public String getProfileSettingId() {
        return profileSettingId;
    }

    public void setProfileSettingId(String profileSettingId) {
        this.profileSettingId = profileSettingId;
    }
}
