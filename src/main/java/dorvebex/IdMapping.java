/*
 * Keeps a two-way mapping between vehicle-side string ids and cloud-side integer ids in two hash
 * maps that each mutating method updates together. load parses "vehicleId=cloudId" strings and
 * save produces the same format, while subclasses call removeOldIds and add to bring the mapping
 * in line with the current vehicle ids.
 */
package dorvebex;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public abstract class IdMapping {

    protected final Map<String, Integer> mVehicleToCloudMapping;
    protected final Map<Integer, String> mCloudToVehicleMapping;

    public IdMapping() {
        mVehicleToCloudMapping = new HashMap<>();
        mCloudToVehicleMapping = new HashMap<>();
    }

    /**
     * Unknown ids raise ConversionException here, while unsafeMapToCloud unboxes the null and
     * throws NullPointerException.
     */
    public int mapToCloud(final String id) throws ConversionException {
        Integer cloudId = mVehicleToCloudMapping.get(id);
        if (cloudId == null) throw new ConversionException("Unknown id: " + id);
        return cloudId;
    }

    public int unsafeMapToCloud(final String id) {
        return mVehicleToCloudMapping.get(id);
    }

    /**
     * Returns null for a cloud id that has no mapping.
     */
    public String mapToVehicle(final int id) {
        return mCloudToVehicleMapping.get(id);
    }

    /**
     * Replaces all contents; an entry without '=' or with a non-numeric cloud id throws after the
     * maps were cleared, leaving them partly loaded.
     */
    public void load(final Set<String> mapping) {
        mVehicleToCloudMapping.clear();
        mCloudToVehicleMapping.clear();
        for (final String value : mapping) {
            // Only the first two parts are used, so "a=1=2" maps a to 1.
            final String[] parts = value.split("=");
            final String vehicleId = parts[0];
            final int cloudId = Integer.parseInt(parts[1]);
            mVehicleToCloudMapping.put(vehicleId, cloudId);
            mCloudToVehicleMapping.put(cloudId, vehicleId);
        }
    }

    /**
     * Produces strings in the format load expects, in no particular order.
     */
    public Set<String> save() {
        return mVehicleToCloudMapping.entrySet().stream()
                .map(e -> e.getKey() + "=" + e.getValue())
                .collect(Collectors.toSet());
    }

    protected boolean removeOldIds(final Collection<String> currentIds) {
        boolean change = false;
        // Iterates over a copy because removing from the map while iterating its own key set would
        // throw ConcurrentModificationException.
        for (final String vehicleId : new HashSet<>(mVehicleToCloudMapping.keySet())) {
            if (!currentIds.contains(vehicleId)) {
                final int cloudId = mVehicleToCloudMapping.remove(vehicleId);
                mCloudToVehicleMapping.remove(cloudId);
                change = true;
            }
        }
        return change;
    }

    protected void add(final String vehicleId, int firstCloudId) {
        while (mCloudToVehicleMapping.containsKey(firstCloudId)) ++firstCloudId;
        mVehicleToCloudMapping.put(vehicleId, firstCloudId);
        mCloudToVehicleMapping.put(firstCloudId, vehicleId);
    }

    @Override
    public String toString() {
        // Sorted by cloud id so the output order is stable.
        return '{' + mVehicleToCloudMapping.entrySet().stream()
                .sorted(Map.Entry.comparingByValue())
                .map(e -> e.getKey() + "=" + e.getValue())
                .collect(Collectors.joining(", ")) + '}';
    }
}
