/*
 * Brings the mapping in line with the given vehicle ids: drops ids no longer present, gives each
 * new id the lowest free cloud id from 1 upward, and reports whether anything changed.
 */
package dorvebex;

import java.util.List;

public class ProfileIdMapping extends IdMapping {

    public boolean ensureCompleteMapping(final List<String> presentVehicleIds) {
        boolean change = super.removeOldIds(presentVehicleIds);
        for (final String vehicleId : presentVehicleIds) {
            if (!mVehicleToCloudMapping.containsKey(vehicleId)) {
                add(vehicleId, 1);
                change = true;
            }
        }
        return change;
    }
}
