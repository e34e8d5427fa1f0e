/*
 * Carries the vehicle's whole profile list as one message; the setter keeps the list passed in,
 * not a copy.
 */
package domain.vehicle.v2.models.remoteprofileandtimer;

import java.util.List;

/**
 * All charging profiles of the vehicle.
 */
public class HvChargingProfiles {
    private List<HvChargingProfile> profiles;

    public List<HvChargingProfile> getProfiles() {
        return profiles;
    }

    public void setProfiles(List<HvChargingProfile> profiles) {
        this.profiles = profiles;
    }
}
