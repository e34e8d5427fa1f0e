/*
 * Stand-in for the broker's topic names: a topic is equal to another of the same name. The
 * constants are those this project publishes or subscribes to.
 */
package pubsub;

public class PubSubTopic {
    private final String mName;

    public PubSubTopic(String name) {
        mName = name;
    }

    @Override
    public boolean equals(Object other) {
        return (other instanceof PubSubTopic) && mName.equals(((PubSubTopic) other).mName);
    }

    @Override
    public int hashCode() {
        return mName.hashCode();
    }

    @Override
    public String toString() {
        return mName;
    }

    public static final class Vehicle {
        public static final PubSubTopic CLAMP_15 = new PubSubTopic("Vehicle/Clamp15");
        public static final PubSubTopic CUSTOMER_TIME = new PubSubTopic("Vehicle/CustomerTime");
    }

    public static final class RemotePreTripClimatisation {
        public static final class Vehicle {
            public static final PubSubTopic CLIMA_SETUP_STATUS = new PubSubTopic("RemotePreTripClimatisation/Vehicle/ClimaSetupStatus");
            public static final PubSubTopic CLIMA_SETUP_STATUS_REQ = new PubSubTopic("RemotePreTripClimatisation/Vehicle/ClimaSetupStatusReq");
        }
    }

    public static final class DorveBex {
        public static final class Vehicle {
            public static final PubSubTopic HV_CHARGING_PROFILES = new PubSubTopic("DorveBex/Vehicle/HvChargingProfiles");
            public static final PubSubTopic SETTINGS = new PubSubTopic("DorveBex/Vehicle/Settings");
            public static final PubSubTopic HV_NEXT_CHARGING_TIMER = new PubSubTopic("DorveBex/Vehicle/HvNextChargingTimer");
            public static final PubSubTopic CREATE_HV_CHARGING_PROFILE = new PubSubTopic("DorveBex/Vehicle/CreateHvChargingProfile");
            public static final PubSubTopic UPDATE_HV_CHARGING_PROFILE = new PubSubTopic("DorveBex/Vehicle/UpdateHvChargingProfile");
            public static final PubSubTopic DELETE_HV_CHARGING_PROFILE = new PubSubTopic("DorveBex/Vehicle/DeleteHvChargingProfile");
            public static final PubSubTopic CLIMA_TIMER_1_STATUS = new PubSubTopic("DorveBex/Vehicle/ClimaTimer1Status");
            public static final PubSubTopic CLIMA_TIMER_1_REQ = new PubSubTopic("DorveBex/Vehicle/ClimaTimer1Req");
            public static final PubSubTopic CLIMA_TIMER_1_STATUS_REQ = new PubSubTopic("DorveBex/Vehicle/ClimaTimer1StatusReq");
            public static final PubSubTopic CLIMA_TIMER_2_STATUS = new PubSubTopic("DorveBex/Vehicle/ClimaTimer2Status");
            public static final PubSubTopic CLIMA_TIMER_2_REQ = new PubSubTopic("DorveBex/Vehicle/ClimaTimer2Req");
            public static final PubSubTopic CLIMA_TIMER_2_STATUS_REQ = new PubSubTopic("DorveBex/Vehicle/ClimaTimer2StatusReq");
            public static final PubSubTopic PARKHEATER_ACTIVE_TIMER_STATUS = new PubSubTopic("DorveBex/Vehicle/ParkheaterActiveTimerStatus");
            public static final PubSubTopic PARKHEATER_ACTIVE_TIMER_REQ = new PubSubTopic("DorveBex/Vehicle/ParkheaterActiveTimerReq");
            public static final PubSubTopic PARKHEATER_ACTIVE_TIMER_STATUS_REQ = new PubSubTopic("DorveBex/Vehicle/ParkheaterActiveTimerStatusReq");
        }

        public static final class Cloud {
            public static final PubSubTopic SET_HV_CHARGING_PROFILES_JOB = new PubSubTopic("DorveBex/Cloud/SetHvChargingProfilesJob");
            public static final PubSubTopic ADD_HV_CHARGING_PROFILE_JOB = new PubSubTopic("DorveBex/Cloud/AddHvChargingProfileJob");
            public static final PubSubTopic DELETE_HV_CHARGING_PROFILE_JOB = new PubSubTopic("DorveBex/Cloud/DeleteHvChargingProfileJob");
            public static final PubSubTopic SET_CLIMA_TIMERS_JOB = new PubSubTopic("DorveBex/Cloud/SetClimaTimersJob");
            public static final PubSubTopic HV_CHARGING_PROFILES_REPORT = new PubSubTopic("DorveBex/Cloud/HvChargingProfilesReport");
            public static final PubSubTopic HV_CHARGING_PROFILES_REPORT_ACK = new PubSubTopic("DorveBex/Cloud/HvChargingProfilesReportAck");
            public static final PubSubTopic HV_CHARGING_PROFILES_REPORT_FOR_SET_HV_CHARGING_PROFILES_JOB = new PubSubTopic("DorveBex/Cloud/HvChargingProfilesReportForSetHvChargingProfilesJob");
            public static final PubSubTopic HV_CHARGING_PROFILES_REPORT_FOR_SET_HV_CHARGING_PROFILES_JOB_ACK = new PubSubTopic("DorveBex/Cloud/HvChargingProfilesReportForSetHvChargingProfilesJobAck");
            public static final PubSubTopic HV_CHARGING_PROFILES_REPORT_FOR_ADD_HV_CHARGING_PROFILE_JOB = new PubSubTopic("DorveBex/Cloud/HvChargingProfilesReportForAddHvChargingProfileJob");
            public static final PubSubTopic HV_CHARGING_PROFILES_REPORT_FOR_ADD_HV_CHARGING_PROFILE_JOB_ACK = new PubSubTopic("DorveBex/Cloud/HvChargingProfilesReportForAddHvChargingProfileJobAck");
            public static final PubSubTopic HV_CHARGING_PROFILES_REPORT_FOR_DELETE_HV_CHARGING_PROFILE_JOB = new PubSubTopic("DorveBex/Cloud/HvChargingProfilesReportForDeleteHvChargingProfileJob");
            public static final PubSubTopic HV_CHARGING_PROFILES_REPORT_FOR_DELETE_HV_CHARGING_PROFILE_JOB_ACK = new PubSubTopic("DorveBex/Cloud/HvChargingProfilesReportForDeleteHvChargingProfileJobAck");
            public static final PubSubTopic CLIMA_TIMERS_REPORT = new PubSubTopic("DorveBex/Cloud/ClimaTimersReport");
            public static final PubSubTopic CLIMA_TIMERS_REPORT_ACK = new PubSubTopic("DorveBex/Cloud/ClimaTimersReportAck");
            public static final PubSubTopic CLIMA_TIMERS_REPORT_FOR_SET_CLIMA_TIMERS_JOB = new PubSubTopic("DorveBex/Cloud/ClimaTimersReportForSetClimaTimersJob");
            public static final PubSubTopic CLIMA_TIMERS_REPORT_FOR_SET_CLIMA_TIMERS_JOB_ACK = new PubSubTopic("DorveBex/Cloud/ClimaTimersReportForSetClimaTimersJobAck");
            public static final PubSubTopic ERROR_REPORT_FOR_SET_HV_CHARGING_PROFILES_JOB = new PubSubTopic("DorveBex/Cloud/ErrorReportForSetHvChargingProfilesJob");
            public static final PubSubTopic ERROR_REPORT_FOR_ADD_HV_CHARGING_PROFILE_JOB = new PubSubTopic("DorveBex/Cloud/ErrorReportForAddHvChargingProfileJob");
            public static final PubSubTopic ERROR_REPORT_FOR_DELETE_HV_CHARGING_PROFILE_JOB = new PubSubTopic("DorveBex/Cloud/ErrorReportForDeleteHvChargingProfileJob");
            public static final PubSubTopic ERROR_REPORT_FOR_SET_CLIMA_TIMERS_JOB = new PubSubTopic("DorveBex/Cloud/ErrorReportForSetClimaTimersJob");
            public static final PubSubTopic ERROR_REPORT_ACK = new PubSubTopic("DorveBex/Cloud/ErrorReportAck");
        }
    }
}
