/*
 * Carries one charging profile between the service and the vehicle as a set of fields with plain
 * getters and setters and no checks of its own. Numbers and flags are boxed types that start as
 * null, so an unset field can be told apart from zero or false. The tests expect a gps radius of 0
 * to come through as 0L, and an update for a profile without time ranges to keep its ranges null.
 * Limits on names, positions and state of charge are enforced where cloud jobs are converted, not
 * in this class.
 */
package domain.vehicle.v2.models.remoteprofileandtimer;

import java.util.List;

/**
 * A charging profile of the vehicle. A new profile has no vehicle profile id until the vehicle
 * numbers it.
 */
public class HvChargingProfile {
    /**
     * Vehicle ids are strings such as "P1"; in the tests, cloud profile id 1 reaches P1 and id 2
     * is rejected while P1 is the only profile.
     */
    private String vehicleProfileId;
    /**
     * The tests accept names of 1 to 62 characters and reject empty names and names of 63
     * characters.
     */
    private String customName;
    /**
     * A text such as "52.5,13.4"; the tests reject a position that is sent without a radius.
     */
    private String gpsPosition;
    /**
     * The tests accept radii from 0 to 1000 and reject 1001 and -1.
     */
    private Long gpsRadius;
    /**
     * The tests reject an empty address and, for a new profile, an address of 63 characters.
     */
    private String postalAddress;
    /**
     * Both state of charge fields accept 0 to 100 in the tests; -1 and 101 are rejected.
     */
    private Long minSoc;
    private Long targetSoc;
    private HvMaxChargeCurrent maxChargeCurrent;
    private AutoUnlockSetting autoUnlockAc;
    private Boolean isChargingTimersTemporarilyDisabled;
    private Boolean isExternalServiceUsed;
    private Boolean isOwnCurrentUsed;
    private Boolean isPreferredChargingUsed;
    private Boolean isProfileToBeActivated;
    private Boolean isSmartChargingUsed;
    /**
     * The setters keep the list passed in rather than a copy, so changes the caller makes to that
     * list show through this profile.
     */
    private List<HvChargingTimer> chargingTimers;
    /**
     * Stays null for a profile without ranges; the tests then refuse a job that adds a range to
     * such a profile.
     */
    private List<HvPreferredChargingTimeRange> chargingTimeRanges;
    private String electricityTariffId;
    private String profileType;
    private Long targetRange;

    public String getVehicleProfileId() {
        return vehicleProfileId;
    }

    public void setVehicleProfileId(String vehicleProfileId) {
        this.vehicleProfileId = vehicleProfileId;
    }

    public String getCustomName() {
        return customName;
    }

    public void setCustomName(String customName) {
        this.customName = customName;
    }

    public String getGpsPosition() {
        return gpsPosition;
    }

    public void setGpsPosition(String gpsPosition) {
        this.gpsPosition = gpsPosition;
    }

    public Long getGpsRadius() {
        return gpsRadius;
    }

    public void setGpsRadius(Long gpsRadius) {
        this.gpsRadius = gpsRadius;
    }

    public String getPostalAddress() {
        return postalAddress;
    }

    public void setPostalAddress(String postalAddress) {
        this.postalAddress = postalAddress;
    }

    public Long getMinSoc() {
        return minSoc;
    }

    public void setMinSoc(Long minSoc) {
        this.minSoc = minSoc;
    }

    public Long getTargetSoc() {
        return targetSoc;
    }

    public void setTargetSoc(Long targetSoc) {
        this.targetSoc = targetSoc;
    }

    public HvMaxChargeCurrent getMaxChargeCurrent() {
        return maxChargeCurrent;
    }

    public void setMaxChargeCurrent(HvMaxChargeCurrent maxChargeCurrent) {
        this.maxChargeCurrent = maxChargeCurrent;
    }

    public AutoUnlockSetting getAutoUnlockAc() {
        return autoUnlockAc;
    }

    public void setAutoUnlockAc(AutoUnlockSetting autoUnlockAc) {
        this.autoUnlockAc = autoUnlockAc;
    }

    public Boolean getIsChargingTimersTemporarilyDisabled() {
        return isChargingTimersTemporarilyDisabled;
    }

    public void setIsChargingTimersTemporarilyDisabled(Boolean isChargingTimersTemporarilyDisabled) {
        this.isChargingTimersTemporarilyDisabled = isChargingTimersTemporarilyDisabled;
    }

    public Boolean getIsExternalServiceUsed() {
        return isExternalServiceUsed;
    }

    public void setIsExternalServiceUsed(Boolean isExternalServiceUsed) {
        this.isExternalServiceUsed = isExternalServiceUsed;
    }

    public Boolean getIsOwnCurrentUsed() {
        return isOwnCurrentUsed;
    }

    public void setIsOwnCurrentUsed(Boolean isOwnCurrentUsed) {
        this.isOwnCurrentUsed = isOwnCurrentUsed;
    }

    public Boolean getIsPreferredChargingUsed() {
        return isPreferredChargingUsed;
    }

    public void setIsPreferredChargingUsed(Boolean isPreferredChargingUsed) {
        this.isPreferredChargingUsed = isPreferredChargingUsed;
    }

    public Boolean getIsProfileToBeActivated() {
        return isProfileToBeActivated;
    }

    public void setIsProfileToBeActivated(Boolean isProfileToBeActivated) {
        this.isProfileToBeActivated = isProfileToBeActivated;
    }

    public Boolean getIsSmartChargingUsed() {
        return isSmartChargingUsed;
    }

    public void setIsSmartChargingUsed(Boolean isSmartChargingUsed) {
        this.isSmartChargingUsed = isSmartChargingUsed;
    }

    public List<HvChargingTimer> getChargingTimers() {
        return chargingTimers;
    }

    public void setChargingTimers(List<HvChargingTimer> chargingTimers) {
        this.chargingTimers = chargingTimers;
    }

    public List<HvPreferredChargingTimeRange> getChargingTimeRanges() {
        return chargingTimeRanges;
    }

    public void setChargingTimeRanges(List<HvPreferredChargingTimeRange> chargingTimeRanges) {
        this.chargingTimeRanges = chargingTimeRanges;
    }

    public String getElectricityTariffId() {
        return electricityTariffId;
    }

    public void setElectricityTariffId(String electricityTariffId) {
        this.electricityTariffId = electricityTariffId;
    }

    public String getProfileType() {
        return profileType;
    }

    public void setProfileType(String profileType) {
        this.profileType = profileType;
    }

    public Long getTargetRange() {
        return targetRange;
    }

    public void setTargetRange(Long targetRange) {
        this.targetRange = targetRange;
    }
}
