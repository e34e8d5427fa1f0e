package dorvebex;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Maps per-profile component IDs, where each profile owns a fixed block of cloud IDs.
 */
public class DependentIdMapping extends IdMapping {
    private final int mComponentsPerProfile;

    public DependentIdMapping(int componentsPerProfile) {
        super();
        mComponentsPerProfile = componentsPerProfile;
    }

    /**
     * Verifies that mVehicleToCloudMapping has entries for all IDs in `presentVehicleIds`
     * @param presentVehicleIds all component IDs for each profile that are available
     * @return true if mapping was changed
     */
    public boolean ensureCompleteMapping(final Map<Integer, List<String>> presentVehicleIds) {
        final Set<String> dependentIds = presentVehicleIds.values().stream().flatMap(Collection::stream).collect(Collectors.toSet());
        // IDs no longer present are dropped before missing ones are added.
        boolean change = removeOldIds(dependentIds);
        for (final Map.Entry<Integer, List<String>> entry : presentVehicleIds.entrySet()) {
            final int profileId = entry.getKey();
            for (final String vehicleId : entry.getValue()) {
                if (!mVehicleToCloudMapping.containsKey(vehicleId)) {
                    // New vehicle IDs start at their profile's first cloud ID.
                    add(vehicleId, firstIdForProfile(profileId));
                    change = true;
                }
            }
        }
        return change;
    }

    private int firstIdForProfile(int profileId) {
        // Profiles are 1-based. For example, with 3 components per profile, profile 1 starts at 1
        // and profile 2 starts at 4.
        return (profileId - 1) * mComponentsPerProfile + 1;
    }
}
