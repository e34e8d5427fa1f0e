/*
 * Everything runs on one looper thread: main publishes the starting vehicle signals, stores a
 * debounce delay, subscribes a single anonymous listener, starts the service, publishes a customer
 * time and then blocks in Looper.loop. From then on the listener drives the flow. It takes the
 * cloud's side on the report topics and the vehicle's side on the update topic. Its one field is
 * the only mutable state and lets the job out once, and the job report ends the loop from inside
 * the callback. putVehicleState and climaTimer only build and publish the starting signals.
 */
package dorvebex.example;

import com.google.protobuf.Int32Value;
import com.google.protobuf.Message;
import com.google.protobuf.TextFormat;

import domain.backend.proto.TTRPTCOChargingProfileTimerStateReportV4;
import domain.backend.proto.TTRPTCTSetChargingProfileTimerV3;
import domain.vehicle.v1.models.ClimaSetupStatusInd;
import domain.vehicle.v1.models.CustomerTime;
import domain.vehicle.v1.models.ParkHeaterTimer;
import domain.vehicle.v1.models.StatefulBool;
import domain.vehicle.v1.models.StatefulUInt8;
import domain.vehicle.v2.models.remoteprofileandtimer.AutoUnlockSetting;
import domain.vehicle.v2.models.remoteprofileandtimer.HvChargingProfile;
import domain.vehicle.v2.models.remoteprofileandtimer.HvChargingProfiles;
import domain.vehicle.v2.models.remoteprofileandtimer.HvChargingTimer;
import domain.vehicle.v2.models.remoteprofileandtimer.HvMaxChargeCurrent;
import domain.vehicle.v2.models.remoteprofileandtimer.HvPreferredChargingTimeRange;
import domain.vehicle.v2.models.remoteprofileandtimer.Settings;

import dorvebex.DorveBex;

import java.time.DayOfWeek;
import java.util.List;

import mindroid.content.Context;
import mindroid.os.Bundle;
import mindroid.os.Looper;

import pubsub.MessageListener;
import pubsub.PubSubTopic;
import pubsub.broker.MessageBroker;

/**
 * Does the host's part: puts a vehicle state on the bus, starts DorveBex, prints what it publishes
 * to the cloud, sends one set-charging-profile job, answers the vehicle request and stops once the
 * job report is out.
 */
public class Example {
    private static final PubSubTopic[] CLOUD_TOPICS = {
            PubSubTopic.DorveBex.Cloud.HV_CHARGING_PROFILES_REPORT,
            PubSubTopic.DorveBex.Cloud.HV_CHARGING_PROFILES_REPORT_FOR_SET_HV_CHARGING_PROFILES_JOB,
            PubSubTopic.DorveBex.Cloud.ERROR_REPORT_FOR_SET_HV_CHARGING_PROFILES_JOB,
            PubSubTopic.DorveBex.Cloud.CLIMA_TIMERS_REPORT,
    };

    public static void main(String[] args) {
        // Prepares this thread's looper; Looper.loop at the end of main runs it and the listener's
        // quit ends it, so both calls must stay on this thread.
        Looper.prepare();
        final MessageBroker bus = new MessageBroker(new Context());
        putVehicleState(bus);

        final DorveBex service = new DorveBex();
        // Committed before onCreate, so a debounce delay of 500 is already stored when the service
        // starts.
        service.getSharedPreferences("DorveBex", 0).edit().putLong("debounceDelay", 500).commit();

        final MessageListener<Object> host = new MessageListener<>() {
            // Keeps the job from being sent again when later profile reports also carry an
            // instrument cluster time; it is read and written only inside onMessage.
            private boolean mJobSent = false;

            @Override
            public void onMessage(PubSubTopic topic, Object message, Bundle extras) {
                // Only protobuf messages are printed as cloud traffic; the vehicle's
                // HvChargingProfile is a plain class and is printed by the branch below instead.
                if (message instanceof Message) {
                    System.out.println(">> cloud gets on " + topic + ": " + TextFormat.printer().shortDebugString((Message) message));
                }
                if (PubSubTopic.DorveBex.Vehicle.UPDATE_HV_CHARGING_PROFILE.equals(topic)) {
                    // The cast assumes this topic carries an HvChargingProfile; any other type
                    // would throw ClassCastException inside the listener.
                    final HvChargingProfile profile = (HvChargingProfile) message;
                    System.out.println(">> vehicle gets on " + topic + ": profile " + profile.getVehicleProfileId()
                            + " \"" + profile.getCustomName() + "\" targetSoc=" + profile.getTargetSoc());
                    // The vehicle applies the update and publishes its new profile list.
                    final HvChargingProfiles profiles = new HvChargingProfiles();
                    // The answer lists only the received profile, which matches the vehicle here
                    // because it has just the one profile P1.
                    profiles.setProfiles(List.of(profile));
                    bus.publish(PubSubTopic.DorveBex.Vehicle.HV_CHARGING_PROFILES, profiles);
                } else if (PubSubTopic.DorveBex.Cloud.HV_CHARGING_PROFILES_REPORT.equals(topic) && !mJobSent
                        && ((TTRPTCOChargingProfileTimerStateReportV4) message).getProfileStateReport().hasInstrumentClusterTime()) {
                    // The report after the customer time: the cloud now sends its job.
                    mJobSent = true;
                    // Asks for cloud profile 1 with a target state of charge of 90, where the
                    // vehicle's profile P1 holds 80, so the service has a real change to pass on.
                    final TTRPTCTSetChargingProfileTimerV3 job = TTRPTCTSetChargingProfileTimerV3.newBuilder()
                            .setTransactionId("job-1")
                            .setProfile(TTRPTCTSetChargingProfileTimerV3.Profile.newBuilder()
                                    .setProfileId(1)
                                    .setTargetSoc(Int32Value.of(90)))
                            .build();
                    System.out.println(">> cloud sends on " + PubSubTopic.DorveBex.Cloud.SET_HV_CHARGING_PROFILES_JOB + ": "
                            + TextFormat.printer().shortDebugString(job));
                    bus.publish(PubSubTopic.DorveBex.Cloud.SET_HV_CHARGING_PROFILES_JOB, job);
                } else if (PubSubTopic.DorveBex.Cloud.HV_CHARGING_PROFILES_REPORT_FOR_SET_HV_CHARGING_PROFILES_JOB.equals(topic)) {
                    // Stops the service first and then quits the looper, which makes Looper.loop
                    // return so main prints its last line and ends.
                    service.onDestroy();
                    Looper.myLooper().quit();
                }
            }
        };
        // Subscriptions are made before onCreate so reports the service publishes from its start
        // on reach the host.
        for (final PubSubTopic topic : CLOUD_TOPICS) {
            bus.subscribe(topic, host);
        }
        bus.subscribe(PubSubTopic.DorveBex.Vehicle.UPDATE_HV_CHARGING_PROFILE, host);

        service.onCreate();

        // The customer time goes out only after the service has started; reports that carry an
        // instrument cluster time are what the listener waits for before it sends the job.
        final CustomerTime customerTime = new CustomerTime();
        customerTime.setDate("2026-12-18");
        customerTime.setTime("09:15:00+01:00");
        bus.publish(PubSubTopic.Vehicle.CUSTOMER_TIME, customerTime);

        // Blocks this thread dispatching messages until the listener quits the looper on the job
        // report; if that report never arrives, main never returns.
        Looper.loop();
        System.out.println(">> done");
    }

    /**
     * Publishes the starting vehicle signals: clamp 15 on, profile P1 with one weekday timer and
     * one preferred range, settings naming P1, the clima setup value and the clima and park heater
     * timer statuses.
     */
    private static void putVehicleState(MessageBroker bus) {
        final StatefulBool clamp15 = new StatefulBool();
        clamp15.setValue(true);
        bus.publish(PubSubTopic.Vehicle.CLAMP_15, clamp15);

        final HvChargingTimer timer = new HvChargingTimer();
        timer.setProfileChargeTimerId("T1");
        timer.setIsCycle(true);
        timer.setCyclicWeekdays(List.of(DayOfWeek.MONDAY, DayOfWeek.TUESDAY, DayOfWeek.WEDNESDAY, DayOfWeek.THURSDAY, DayOfWeek.FRIDAY));
        timer.setDepartureTime("07:30:00+01:00");
        timer.setIsTimerActivated(true);
        timer.setIsChargingOptionActivated(true);
        timer.setIsClimatingOptionActivated(false);

        final HvPreferredChargingTimeRange range = new HvPreferredChargingTimeRange();
        range.setProfilePreferredChargingTimeId("R1");
        range.setIsActivated(true);
        range.setStartTime("22:00:00+01:00");
        range.setEndTime("06:00:00+01:00");

        final HvChargingProfile profile = new HvChargingProfile();
        profile.setVehicleProfileId("P1");
        profile.setCustomName("Home");
        profile.setMinSoc(20L);
        profile.setTargetSoc(80L);
        profile.setMaxChargeCurrent(HvMaxChargeCurrent.MAX);
        profile.setAutoUnlockAc(AutoUnlockSetting.OFF);
        profile.setIsPreferredChargingUsed(true);
        profile.setChargingTimers(List.of(timer));
        profile.setChargingTimeRanges(List.of(range));
        final HvChargingProfiles profiles = new HvChargingProfiles();
        profiles.setProfiles(List.of(profile));
        bus.publish(PubSubTopic.DorveBex.Vehicle.HV_CHARGING_PROFILES, profiles);

        final Settings settings = new Settings();
        settings.setProfileSettingId("P1");
        bus.publish(PubSubTopic.DorveBex.Vehicle.SETTINGS, settings);

        final ClimaSetupStatusInd climaSetup = new ClimaSetupStatusInd();
        climaSetup.setValue((short) 0x18);
        bus.publish(PubSubTopic.RemotePreTripClimatisation.Vehicle.CLIMA_SETUP_STATUS, climaSetup);
        // Timer 1 departs at 06:45 on weekdays, timer 2 once on 2026-12-24 at 08:00; timer 1 is active.
        bus.publish(PubSubTopic.DorveBex.Vehicle.CLIMA_TIMER_1_STATUS, climaTimer(6, 0xFF, 0xFF, 0x1F, 6, 45));
        bus.publish(PubSubTopic.DorveBex.Vehicle.CLIMA_TIMER_2_STATUS, climaTimer(0, 26, 12, 24, 8, 0));
        bus.publish(PubSubTopic.DorveBex.Vehicle.PARKHEATER_ACTIVE_TIMER_STATUS, new StatefulUInt8((short) 1, (short) 0));
    }

    /**
     * Builds a park heater timer by narrowing each int to short; state stays at its default 0,
     * which ParkHeaterTimer treats as valid, so every timer built here counts as valid.
     */
    private static ParkHeaterTimer climaTimer(int dateMode, int year, int month, int day, int hour, int minute) {
        final ParkHeaterTimer timer = new ParkHeaterTimer();
        timer.setDateMode((short) dateMode);
        timer.setYear((short) year);
        timer.setMonth((short) month);
        timer.setDay((short) day);
        timer.setHour((short) hour);
        timer.setMinute((short) minute);
        return timer;
    }
}
