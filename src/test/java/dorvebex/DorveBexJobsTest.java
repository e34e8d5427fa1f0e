/*
 * These are end-to-end tests of the DorveBex service. The harness starts it, acts as the cloud by
 * publishing jobs and acknowledgements, and acts as the vehicle by answering its requests with new
 * status messages. A handled job ends in a report carrying its transaction ID or in an error
 * report. The error numbers checked are: 1 when no profile list is on the bus, 2 when the vehicle
 * does not answer within the acknowledgement timeout, 3 when the job is rejected, and 4 when the
 * vehicle's answer differs from the request.
 */
package dorvebex;

import com.google.protobuf.BoolValue;
import com.google.protobuf.Int32Value;
import com.google.protobuf.Timestamp;

import domain.backend.proto.AcknowledgeV1;
import domain.backend.proto.ErrorReportV2;
import domain.backend.proto.TTRPTCOChargingProfileTimerStateReportV4;
import domain.backend.proto.TTRPTCOClimaTimerStateReportV4;
import domain.backend.proto.TTRPTCTAddChargingProfileV2;
import domain.backend.proto.TTRPTCTDeleteChargingProfileV3;
import domain.backend.proto.TTRPTCTEditClimaTimerV3;
import domain.backend.proto.TTRPTCTSetChargingProfileTimerV3;
import domain.vehicle.v1.models.CustomerTime;
import domain.vehicle.v1.models.ParkHeaterTimer;
import domain.vehicle.v1.models.StatefulBool;
import domain.vehicle.v1.models.StatefulUInt8;
import domain.vehicle.v2.models.remoteprofileandtimer.HvChargingProfile;
import domain.vehicle.v2.models.remoteprofileandtimer.HvNextChargingTimer;

import java.time.Instant;

import org.junit.jupiter.api.Test;

import pubsub.PubSubTopic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static pubsub.PubSubTopic.DorveBex.Cloud;
import static pubsub.PubSubTopic.DorveBex.Vehicle;

class DorveBexJobsTest extends Harness {

    /**
     * Changes only the target state of charge of cloud profile 1, the ID the harness profile P1
     * receives.
     */
    private static TTRPTCTSetChargingProfileTimerV3 setTargetSoc(String transactionId, int targetSoc) {
        return TTRPTCTSetChargingProfileTimerV3.newBuilder().setTransactionId(transactionId)
                .setProfile(TTRPTCTSetChargingProfileTimerV3.Profile.newBuilder().setProfileId(1)
                        .setTargetSoc(Int32Value.of(targetSoc))).build();
    }

    /**
     * Matches on transaction ID, so error reports of other jobs on the same topic are skipped.
     */
    private ErrorReportV2 awaitError(PubSubTopic topic, String transactionId) {
        return await(topic, (ErrorReportV2 e) -> e.getTransactionId().getValue().equals(transactionId));
    }

    /**
     * Takes Object because received returns untyped messages.
     */
    private static TTRPTCOChargingProfileTimerStateReportV4.ProfileStateReport.Profile firstProfile(Object report) {
        return ((TTRPTCOChargingProfileTimerStateReportV4) report).getProfileStateReport().getProfiles(0);
    }

    @Test
    void startSeedsFromTheBusRequestsMissingClimaDataAndStopEndsJobs() {
        putVehicleState();
        // Clearing timer 2's status makes the service request it on start. Timer 1 already has a
        // status, so it is not requested, and the first clima report holds one timer.
        publish(Vehicle.CLIMA_TIMER_2_STATUS, null);
        start();

        TTRPTCOChargingProfileTimerStateReportV4 report = await(Cloud.HV_CHARGING_PROFILES_REPORT);
        assertEquals("Home", report.getProfileStateReport().getProfiles(0).getProfileName().getValue());
        assertEquals(1, report.getProfileStateReport().getActiveProfile().getValue());
        TTRPTCOClimaTimerStateReportV4 climaReport = await(Cloud.CLIMA_TIMERS_REPORT);
        assertEquals(1, climaReport.getTimersCount());
        assertEquals(1, received(Vehicle.CLIMA_TIMER_2_STATUS_REQ).size());
        assertTrue(received(Vehicle.CLIMA_TIMER_1_STATUS_REQ).isEmpty());

        // After stop, a job gets neither a vehicle request nor an error report.
        stop();
        publish(Cloud.SET_HV_CHARGING_PROFILES_JOB, setTargetSoc("t1", 90));
        runFor(100);
        assertTrue(received(Vehicle.UPDATE_HV_CHARGING_PROFILE).isEmpty());
        assertTrue(received(Cloud.ERROR_REPORT_FOR_SET_HV_CHARGING_PROFILES_JOB).isEmpty());
    }

    @Test
    void setChargingProfileJob() {
        putVehicleState();
        // With no profile list on the bus, the first job fails with error 1.
        publish(Vehicle.HV_CHARGING_PROFILES, null);
        start();
        publish(Cloud.SET_HV_CHARGING_PROFILES_JOB, setTargetSoc("t1", 90));
        assertEquals(1, awaitError(Cloud.ERROR_REPORT_FOR_SET_HV_CHARGING_PROFILES_JOB, "t1").getErrorNumber());

        publish(Vehicle.HV_CHARGING_PROFILES, profiles(homeProfile()));
        publish(Cloud.SET_HV_CHARGING_PROFILES_JOB, setTargetSoc("t2", 90));
        HvChargingProfile request = await(Vehicle.UPDATE_HV_CHARGING_PROFILE);
        assertEquals(90L, request.getTargetSoc());
        // Echoing the update request back as the vehicle's profile list completes the job and
        // releases the report for t2.
        publish(Vehicle.HV_CHARGING_PROFILES, profiles(request));
        TTRPTCOChargingProfileTimerStateReportV4 report = await(Cloud.HV_CHARGING_PROFILES_REPORT_FOR_SET_HV_CHARGING_PROFILES_JOB,
                (TTRPTCOChargingProfileTimerStateReportV4 r) -> r.getTransactionId().getValue().equals("t2"));
        assertEquals(90, firstProfile(report).getTargetSoc().getValue());

        // A target of 101 is out of range and rejected with error 3.
        publish(Cloud.SET_HV_CHARGING_PROFILES_JOB, setTargetSoc("t3", 101));
        assertEquals(3, awaitError(Cloud.ERROR_REPORT_FOR_SET_HV_CHARGING_PROFILES_JOB, "t3").getErrorNumber());
        runFor(50);
        // One state report follows each error report, and no job report follows a rejection.
        assertEquals(3, received(Cloud.HV_CHARGING_PROFILES_REPORT_FOR_SET_HV_CHARGING_PROFILES_JOB).size());
    }

    @Test
    void addChargingProfileJob() {
        putVehicleState();
        start();
        publish(Cloud.ADD_HV_CHARGING_PROFILE_JOB, TTRPTCTAddChargingProfileV2.newBuilder().setTransactionId("t1").setProfileName("Work").build());
        HvChargingProfile request = await(Vehicle.CREATE_HV_CHARGING_PROFILE);
        assertEquals("Work", request.getCustomName());
        // The vehicle answers the create request with the new profile as P2. It gets cloud ID 2
        // because Home holds 1.
        publish(Vehicle.HV_CHARGING_PROFILES, profiles(homeProfile(), profile("P2", "Work")));
        TTRPTCOChargingProfileTimerStateReportV4 report = await(Cloud.HV_CHARGING_PROFILES_REPORT_FOR_ADD_HV_CHARGING_PROFILE_JOB);
        assertEquals("t1", report.getTransactionId().getValue());
        assertEquals(2, report.getProfileStateReport().getProfiles(1).getProfileId().getValue());

        // A job without a profile name is rejected. The two job reports are the success for t1 and
        // the state report that follows the error for t2.
        publish(Cloud.ADD_HV_CHARGING_PROFILE_JOB, TTRPTCTAddChargingProfileV2.newBuilder().setTransactionId("t2").build());
        assertEquals(3, awaitError(Cloud.ERROR_REPORT_FOR_ADD_HV_CHARGING_PROFILE_JOB, "t2").getErrorNumber());
        runFor(50);
        assertEquals(2, received(Cloud.HV_CHARGING_PROFILES_REPORT_FOR_ADD_HV_CHARGING_PROFILE_JOB).size());
    }

    @Test
    void deleteChargingProfileJob() {
        putVehicleState();
        start();
        publish(Cloud.DELETE_HV_CHARGING_PROFILE_JOB, TTRPTCTDeleteChargingProfileV3.newBuilder().setTransactionId("t1").setProfileId(1).build());
        HvChargingProfile request = await(Vehicle.DELETE_HV_CHARGING_PROFILE);
        // Cloud ID 1 maps back to vehicle ID P1. Once the vehicle reports an empty list, deleting
        // ID 1 again fails with error 3.
        assertEquals("P1", request.getVehicleProfileId());
        publish(Vehicle.HV_CHARGING_PROFILES, profiles());
        TTRPTCOChargingProfileTimerStateReportV4 report = await(Cloud.HV_CHARGING_PROFILES_REPORT_FOR_DELETE_HV_CHARGING_PROFILE_JOB);
        assertEquals("t1", report.getTransactionId().getValue());
        assertEquals(0, report.getProfileStateReport().getProfilesCount());

        publish(Cloud.DELETE_HV_CHARGING_PROFILE_JOB, TTRPTCTDeleteChargingProfileV3.newBuilder().setTransactionId("t2").setProfileId(1).build());
        assertEquals(3, awaitError(Cloud.ERROR_REPORT_FOR_DELETE_HV_CHARGING_PROFILE_JOB, "t2").getErrorNumber());
    }

    private static TTRPTCTEditClimaTimerV3.Timer.Builder climaJobTimer(int id, boolean active) {
        return TTRPTCTEditClimaTimerV3.Timer.newBuilder().setTimerId(id).setActivationState(BoolValue.of(active));
    }

    @Test
    void setClimaTimersJob() {
        putVehicleState();
        start();
        final Timestamp departure = Timestamp.newBuilder().setSeconds(Instant.parse("2026-12-31T08:00:00Z").getEpochSecond()).build();
        // Timer 1 off and timer 2 on gives an active-timer request of 2. Timer 2 is sent with day
        // 31. Timer 1 is not requested because only its activation changes.
        publish(Cloud.SET_CLIMA_TIMERS_JOB, TTRPTCTEditClimaTimerV3.newBuilder().setTransactionId("t1")
                .addTimers(climaJobTimer(1, false))
                .addTimers(climaJobTimer(2, true).setSingle(TTRPTCTEditClimaTimerV3.Timer.Single.newBuilder().setDepartureDateTime(departure)))
                .build());
        StatefulUInt8 active = await(Vehicle.PARKHEATER_ACTIVE_TIMER_REQ);
        assertEquals(2, active.getValue());
        ParkHeaterTimer timer = await(Vehicle.CLIMA_TIMER_2_REQ);
        assertEquals(31, timer.getDay());
        // The job report for t1 comes only after the vehicle echoes both requests.
        publish(Vehicle.CLIMA_TIMER_2_STATUS, timer);
        publish(Vehicle.PARKHEATER_ACTIVE_TIMER_STATUS, active);
        TTRPTCOClimaTimerStateReportV4 report = await(Cloud.CLIMA_TIMERS_REPORT_FOR_SET_CLIMA_TIMERS_JOB);
        assertEquals("t1", report.getTransactionId().getValue());
        assertTrue(report.getTimers(1).getActivationState().getValue());
        assertTrue(received(Vehicle.CLIMA_TIMER_1_REQ).isEmpty());
    }

    @Test
    void setClimaTimersJobIsRejectedWhenNotInstalledOrTimersCannotBeActiveTogether() {
        putVehicleState();
        // With active-timer status 3, activating timer 1 is rejected and no active-timer request
        // goes out. The single job report is the state report after the error.
        publish(Vehicle.PARKHEATER_ACTIVE_TIMER_STATUS, new StatefulUInt8((short) 3, (short) 0));
        start();
        publish(Cloud.SET_CLIMA_TIMERS_JOB, TTRPTCTEditClimaTimerV3.newBuilder().setTransactionId("t1").addTimers(climaJobTimer(1, true)).build());
        assertEquals(3, awaitError(Cloud.ERROR_REPORT_FOR_SET_CLIMA_TIMERS_JOB, "t1").getErrorNumber());
        assertTrue(received(Vehicle.PARKHEATER_ACTIVE_TIMER_REQ).isEmpty());
        runFor(50);
        assertEquals(1, received(Cloud.CLIMA_TIMERS_REPORT_FOR_SET_CLIMA_TIMERS_JOB).size());
        stop();

        // After a restart with setup value 0x08, a job for timer 2 also fails with error 3.
        publish(PubSubTopic.RemotePreTripClimatisation.Vehicle.CLIMA_SETUP_STATUS, climaSetup(0x08));
        start();
        publish(Cloud.SET_CLIMA_TIMERS_JOB, TTRPTCTEditClimaTimerV3.newBuilder().setTransactionId("t2").addTimers(climaJobTimer(2, true)).build());
        assertEquals(3, awaitError(Cloud.ERROR_REPORT_FOR_SET_CLIMA_TIMERS_JOB, "t2").getErrorNumber());
    }

    @Test
    void jobTheVehicleDoesNotCompleteGetsTimeoutOrSyncError() {
        // The 100 ms timeout is set before start. t1 gets no answer and ends with error 2. For t2
        // the vehicle answers 85 instead of 95, giving error 4.
        mPrefs.edit().putLong("acknowledgementTimeout", 100).commit();
        putVehicleState();
        start();
        publish(Cloud.SET_HV_CHARGING_PROFILES_JOB, setTargetSoc("t1", 90));
        assertEquals(2, awaitError(Cloud.ERROR_REPORT_FOR_SET_HV_CHARGING_PROFILES_JOB, "t1").getErrorNumber());

        publish(Cloud.SET_HV_CHARGING_PROFILES_JOB, setTargetSoc("t2", 95));
        await(Vehicle.UPDATE_HV_CHARGING_PROFILE);
        final HvChargingProfile partly = homeProfile();
        partly.setTargetSoc(85L);
        publish(Vehicle.HV_CHARGING_PROFILES, profiles(partly));
        assertEquals(4, awaitError(Cloud.ERROR_REPORT_FOR_SET_HV_CHARGING_PROFILES_JOB, "t2").getErrorNumber());
    }

    @Test
    void profileReportIsDebouncedAndCloudIdsSurviveARestart() {
        putVehicleState();
        start();
        await(Cloud.HV_CHARGING_PROFILES_REPORT);
        // Changes arrive at 0 ms and at 100 ms, and no report has been sent by 250 ms. A delay
        // counted from the first change would have fired at 200 ms, so the delay runs from the
        // latest change.
        mPrefs.edit().putLong("debounceDelay", 200).commit();
        publish(Vehicle.HV_CHARGING_PROFILES, profiles(profile("P0", "Away"), homeProfile()));
        runFor(100);
        publish(Vehicle.SETTINGS, settings("P0"));
        final HvNextChargingTimer next = new HvNextChargingTimer();
        next.setProfileNextChargeTimerId("T1");
        publish(Vehicle.HV_NEXT_CHARGING_TIMER, next);
        runFor(150);
        assertEquals(1, received(Cloud.HV_CHARGING_PROFILES_REPORT).size());
        TTRPTCOChargingProfileTimerStateReportV4 report = await(Cloud.HV_CHARGING_PROFILES_REPORT);
        // P0 is new and gets cloud ID 2 because P1 keeps 1. P0 is active, and next timer T1 maps
        // to ID 1.
        assertEquals(2, firstProfile(report).getProfileId().getValue());
        assertEquals(2, report.getProfileStateReport().getActiveProfile().getValue());
        assertEquals(1, report.getProfileStateReport().getNextChargingTimerInformation().getNextChargingTimer().getValue());

        stop();
        // A new service instance reports the same IDs, so the mapping outlives the instance.
        start();
        report = await(Cloud.HV_CHARGING_PROFILES_REPORT);
        assertEquals(2, firstProfile(report).getProfileId().getValue());
        assertEquals(2, report.getProfileStateReport().getActiveProfile().getValue());
    }

    @Test
    void clamp15OffAndCustomerTimeOffsetSendReports() {
        putVehicleState();
        start();
        await(Cloud.HV_CHARGING_PROFILES_REPORT);
        await(Cloud.CLIMA_TIMERS_REPORT);
        final StatefulBool off = new StatefulBool();
        // Published without setValue(true), this turns ignition off, and both reports follow.
        publish(PubSubTopic.Vehicle.CLAMP_15, off);
        await(Cloud.HV_CHARGING_PROFILES_REPORT);
        await(Cloud.CLIMA_TIMERS_REPORT);

        final CustomerTime time = new CustomerTime();
        time.setDate("2026-12-18");
        time.setTime("09:15:00+02:00");
        // With offset +02:00, the cluster time is reported as given and the home timer's 07:30
        // departure is reported as 05:30.
        publish(PubSubTopic.Vehicle.CUSTOMER_TIME, time);
        TTRPTCOChargingProfileTimerStateReportV4 report = await(Cloud.HV_CHARGING_PROFILES_REPORT);
        assertEquals("2026-12-18T09:15:00+02:00", report.getProfileStateReport().getInstrumentClusterTime().getValue());
        assertEquals("05:30", firstProfile(report).getTimers(0).getRecurring().getDepartureTime().getValue());
    }

    @Test
    void climaTimerReportOnVehicleChangeAndWhenInstalled() {
        putVehicleState();
        publish(PubSubTopic.RemotePreTripClimatisation.Vehicle.CLIMA_SETUP_STATUS, climaSetup(0));
        start();
        await(Cloud.HV_CHARGING_PROFILES_REPORT);
        runFor(50);
        assertTrue(received(Cloud.CLIMA_TIMERS_REPORT).isEmpty());

        // Setup 0x18 sends a report with both timers, and a later change to timer 1 sends another.
        // No customer time was published here, so 07:00 stays unshifted.
        publish(PubSubTopic.RemotePreTripClimatisation.Vehicle.CLIMA_SETUP_STATUS, climaSetup(0x18));
        TTRPTCOClimaTimerStateReportV4 report = await(Cloud.CLIMA_TIMERS_REPORT);
        assertEquals(2, report.getTimersCount());

        publish(Vehicle.CLIMA_TIMER_1_STATUS, climaTimer(6, 0xFF, 0xFF, 0x1F, 7, 0));
        report = await(Cloud.CLIMA_TIMERS_REPORT);
        assertEquals("07:00", report.getTimers(0).getRecurring().getDepartureTime().getValue());
    }

    @Test
    void reportIsResentUntilTheCloudAcknowledgesIt() {
        // Unacknowledged reports are resent every 50 ms with the same message ID. The 20 ms run
        // lets anything in flight arrive before the log is cleared. After that, only the clima
        // report, which is never acknowledged, keeps coming.
        mPrefs.edit().putLong("backendAcknowledgementTimeout", 50).commit();
        putVehicleState();
        start();
        TTRPTCOChargingProfileTimerStateReportV4 first = await(Cloud.HV_CHARGING_PROFILES_REPORT);
        TTRPTCOChargingProfileTimerStateReportV4 again = await(Cloud.HV_CHARGING_PROFILES_REPORT);
        assertEquals(first.getMessageId(), again.getMessageId());

        publish(Cloud.HV_CHARGING_PROFILES_REPORT_ACK, AcknowledgeV1.newBuilder().setMessageId(first.getMessageId().getValue()).build());
        runFor(20);
        mSent.clear();
        runFor(200);
        assertTrue(received(Cloud.HV_CHARGING_PROFILES_REPORT).isEmpty());
        assertFalse(received(Cloud.CLIMA_TIMERS_REPORT).isEmpty());
    }

    @Test
    void disabledFeaturesIgnoreJobsSuppressReportsAndDropPendingAcknowledgments() {
        mPrefs.edit().putLong("backendAcknowledgementTimeout", 50).commit();
        // The job topic and the profile acknowledgement topic are both off. The job is ignored and
        // the profile report is held back, while the clima report still goes out.
        setTopicEnabled(Cloud.SET_HV_CHARGING_PROFILES_JOB, false);
        setTopicEnabled(Cloud.HV_CHARGING_PROFILES_REPORT_ACK, false);
        putVehicleState();
        start();
        publish(Cloud.SET_HV_CHARGING_PROFILES_JOB, setTargetSoc("t1", 90));
        publish(Vehicle.SETTINGS, settings(null));
        await(Cloud.CLIMA_TIMERS_REPORT);
        runFor(100);
        assertTrue(received(Vehicle.UPDATE_HV_CHARGING_PROFILE).isEmpty());
        assertTrue(received(Cloud.ERROR_REPORT_FOR_SET_HV_CHARGING_PROFILES_JOB).isEmpty());
        assertTrue(received(Cloud.HV_CHARGING_PROFILES_REPORT).isEmpty());

        // Turning the acknowledgement topic on releases the held report. It has no active profile
        // because settings now name none.
        setTopicEnabled(Cloud.HV_CHARGING_PROFILES_REPORT_ACK, true);
        TTRPTCOChargingProfileTimerStateReportV4 report = await(Cloud.HV_CHARGING_PROFILES_REPORT);
        assertFalse(report.getProfileStateReport().hasActiveProfile());

        // Turning off the clima report topic also stops resends of its pending report.
        setTopicEnabled(Cloud.CLIMA_TIMERS_REPORT, false);
        runFor(20);
        mSent.clear();
        runFor(150);
        assertTrue(received(Cloud.CLIMA_TIMERS_REPORT).isEmpty());
    }

    @Test
    void acknowledgementTimeoutChangedWhileRunningAppliesToTheNextJob() {
        putVehicleState();
        start();
        // The timeout changed after start still applies to the next job.
        mPrefs.edit().putLong("acknowledgementTimeout", 100).commit();
        publish(Cloud.SET_HV_CHARGING_PROFILES_JOB, setTargetSoc("t1", 90));
        assertEquals(2, awaitError(Cloud.ERROR_REPORT_FOR_SET_HV_CHARGING_PROFILES_JOB, "t1").getErrorNumber());
    }
}
