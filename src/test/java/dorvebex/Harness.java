/*
 * This is the base class for the DorveBex tests. Each test gets a new Looper on the test thread, a
 * new broker, and preferences with a short debounce, long acknowledgement timeouts and empty ID
 * mappings. A recorder subscribed to every listed topic logs each publication in order. await and
 * runFor drive the looper, which stops at a time bound or as soon as the awaited message is
 * logged. Tests publish vehicle state and cloud jobs directly, start and stop the service between
 * them, and read back what it published.
 */
package dorvebex;

import domain.vehicle.v1.models.ClimaSetupStatusInd;
import domain.vehicle.v1.models.ParkHeaterTimer;
import domain.vehicle.v1.models.StatefulBool;
import domain.vehicle.v1.models.StatefulUInt8;
import domain.vehicle.v2.models.remoteprofileandtimer.HvChargingProfile;
import domain.vehicle.v2.models.remoteprofileandtimer.HvChargingProfiles;
import domain.vehicle.v2.models.remoteprofileandtimer.HvChargingTimer;
import domain.vehicle.v2.models.remoteprofileandtimer.HvMaxChargeCurrent;
import domain.vehicle.v2.models.remoteprofileandtimer.HvPreferredChargingTimeRange;
import domain.vehicle.v2.models.remoteprofileandtimer.Settings;

import java.time.DayOfWeek;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

import coreservices.configuration.ConfigurationManager;

import mindroid.content.Context;
import mindroid.content.SharedPreferences;
import mindroid.os.Handler;
import mindroid.os.Looper;

import pubsub.MessageListener;
import pubsub.PubSubTopic;
import pubsub.broker.MessageBroker;

import static pubsub.PubSubTopic.DorveBex.Cloud;
import static pubsub.PubSubTopic.DorveBex.Vehicle;

/**
 * Plays the host, the vehicle and the cloud on a fresh looper for each test, and records what is
 * published on the bus.
 */
abstract class Harness {
    /**
     * This is the longest time await runs the looper before failing with an AssertionError.
     */
    private static final long BOUND_MS = 5000;
    /**
     * Together with the two lists below, each topic here is reset to null in setup and then
     * recorded.
     */
    static final List<PubSubTopic> STATE_TOPICS = List.of(Vehicle.HV_CHARGING_PROFILES, Vehicle.SETTINGS,
            Vehicle.HV_NEXT_CHARGING_TIMER, Vehicle.CLIMA_TIMER_1_STATUS, Vehicle.CLIMA_TIMER_2_STATUS,
            Vehicle.PARKHEATER_ACTIVE_TIMER_STATUS, PubSubTopic.RemotePreTripClimatisation.Vehicle.CLIMA_SETUP_STATUS,
            PubSubTopic.Vehicle.CLAMP_15);
    static final List<PubSubTopic> REQUEST_TOPICS = List.of(Vehicle.CREATE_HV_CHARGING_PROFILE,
            Vehicle.UPDATE_HV_CHARGING_PROFILE, Vehicle.DELETE_HV_CHARGING_PROFILE, Vehicle.CLIMA_TIMER_1_REQ,
            Vehicle.CLIMA_TIMER_2_REQ, Vehicle.CLIMA_TIMER_1_STATUS_REQ, Vehicle.CLIMA_TIMER_2_STATUS_REQ,
            Vehicle.PARKHEATER_ACTIVE_TIMER_REQ, Vehicle.PARKHEATER_ACTIVE_TIMER_STATUS_REQ,
            PubSubTopic.RemotePreTripClimatisation.Vehicle.CLIMA_SETUP_STATUS_REQ);
    static final List<PubSubTopic> CLOUD_TOPICS = List.of(Cloud.HV_CHARGING_PROFILES_REPORT,
            Cloud.HV_CHARGING_PROFILES_REPORT_FOR_SET_HV_CHARGING_PROFILES_JOB,
            Cloud.HV_CHARGING_PROFILES_REPORT_FOR_ADD_HV_CHARGING_PROFILE_JOB,
            Cloud.HV_CHARGING_PROFILES_REPORT_FOR_DELETE_HV_CHARGING_PROFILE_JOB, Cloud.CLIMA_TIMERS_REPORT,
            Cloud.CLIMA_TIMERS_REPORT_FOR_SET_CLIMA_TIMERS_JOB, Cloud.ERROR_REPORT_FOR_SET_HV_CHARGING_PROFILES_JOB,
            Cloud.ERROR_REPORT_FOR_ADD_HV_CHARGING_PROFILE_JOB, Cloud.ERROR_REPORT_FOR_DELETE_HV_CHARGING_PROFILE_JOB,
            Cloud.ERROR_REPORT_FOR_SET_CLIMA_TIMERS_JOB);

    /**
     * Record equality compares topic and message by value, so two publications of equal messages
     * are equal. That is why mAwaited tracks them by identity.
     */
    record Sent(PubSubTopic topic, Object message) {
    }

    /**
     * Holds every recorded publication in order, including ones already awaited. Tests may clear
     * it to ignore older ones.
     */
    final List<Sent> mSent = new ArrayList<>();
    MessageBroker mBus;
    SharedPreferences mPrefs;
    DorveBex mService;
    private Handler mHandler;
    private final Set<Sent> mAwaited = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * This is set only while await runs the looper. The recorder ends the loop when a publication
     * matches it.
     */
    private Predicate<Sent> mUntil;
    /**
     * These topics had their enabled state or publication error changed through static calls. They
     * are restored in tearDown so later tests are unaffected.
     */
    private final List<PubSubTopic> mChangedTopics = new ArrayList<>();
    private final MessageListener<Object> mRecorder = (topic, message, extras) -> {
        final Sent sent = new Sent(topic, message);
        mSent.add(sent);
        if (mUntil != null && mUntil.test(sent)) {
            // Quitting here ends the Looper.loop call in runFor early.
            Looper.myLooper().quit();
        }
    };

    private static Stream<PubSubTopic> recordedTopics() {
        return Stream.of(STATE_TOPICS, REQUEST_TOPICS, CLOUD_TOPICS).flatMap(List::stream);
    }

    @BeforeEach
    void setUpHost() {
        Looper.prepare();
        mHandler = new Handler();
        final Context host = new Context();
        mBus = new MessageBroker(host);
        // Nulls are published before the recorder subscribes, so these resets are not logged.
        recordedTopics().forEach(topic -> mBus.publish(topic, null));
        recordedTopics().forEach(topic -> mBus.subscribe(topic, mRecorder));
        mPrefs = host.getSharedPreferences("DorveBex", 0);
        // A 20 ms debounce keeps reports quick. The acknowledgement timeouts stay long unless a
        // test lowers them. Empty ID mappings make each test assign cloud IDs afresh.
        mPrefs.edit().putLong("debounceDelay", 20).putLong("acknowledgementTimeout", 60_000)
                .putLong("backendAcknowledgementTimeout", 40_000).putStringSet("profileIdMapping", Set.of())
                .putStringSet("timerIdMapping", Set.of()).putStringSet("timeRangeIdMapping", Set.of()).commit();
    }

    @AfterEach
    void tearDownHost() {
        // A test that already called stop leaves mService null and is not stopped twice.
        if (mService != null) {
            stop();
        }
        recordedTopics().forEach(topic -> mBus.unsubscribe(topic, mRecorder));
        mChangedTopics.forEach(topic -> {
            ConfigurationManager.setTopicState(topic, true);
            MessageBroker.setPublicationError(topic, 0);
        });
    }

    void start() {
        // Each start creates a new instance, so anything that must survive stop and start has to
        // live outside it.
        mService = new DorveBex();
        mService.onCreate();
    }

    void stop() {
        mService.onDestroy();
        mService = null;
    }

    void setTopicEnabled(PubSubTopic topic, boolean enabled) {
        mChangedTopics.add(topic);
        ConfigurationManager.setTopicState(topic, enabled);
    }

    void failPublications(PubSubTopic topic, int errorCode) {
        mChangedTopics.add(topic);
        MessageBroker.setPublicationError(topic, errorCode);
    }

    void publish(PubSubTopic topic, Object message) {
        mBus.publish(topic, message);
    }

    /** Publishes the message and runs the looper until it is delivered. */
    void deliver(PubSubTopic topic, Object message) {
        publish(topic, message);
        await(topic, delivered -> delivered == message);
    }

    /**
     * Returns the first matching message on the topic that no earlier await returned, running the
     * looper until one is published.
     */
    @SuppressWarnings("unchecked")
    <T> T await(PubSubTopic topic, Predicate<T> test) {
        // A publication matches only if no earlier await returned it, so repeated awaits on one
        // topic step through its messages in order.
        final Predicate<Sent> match = sent -> !mAwaited.contains(sent) && sent.topic().equals(topic) && test.test((T) sent.message());
        // If a match is already logged, the looper is not run at all.
        if (mSent.stream().noneMatch(match)) {
            mUntil = match;
            runFor(BOUND_MS);
            mUntil = null;
        }
        // The search runs again because the loop may have ended by the time bound instead of a
        // match.
        final Sent sent = mSent.stream().filter(match).findFirst()
                .orElseThrow(() -> new AssertionError("Nothing published on " + topic));
        mAwaited.add(sent);
        return (T) sent.message();
    }

    <T> T await(PubSubTopic topic) {
        return await(topic, message -> true);
    }

    /** Runs the looper for the given time, or until await finds its message. */
    void runFor(long millis) {
        final Runnable bound = () -> Looper.myLooper().quit();
        mHandler.postDelayed(bound, millis);
        Looper.loop();
        // The bound is removed so one left over from an early quit cannot end a later loop.
        mHandler.removeCallbacks(bound);
    }

    List<Object> received(PubSubTopic topic) {
        // The result includes messages already awaited, in publication order.
        return mSent.stream().filter(sent -> sent.topic().equals(topic)).map(Sent::message).collect(Collectors.toList());
    }

    /** One profile with a weekday timer and a night time range, active, ignition on, clima timer 1 of 2 active. */
    void putVehicleState() {
        final StatefulBool clamp15 = new StatefulBool();
        clamp15.setValue(true);
        publish(PubSubTopic.Vehicle.CLAMP_15, clamp15);
        publish(Vehicle.HV_CHARGING_PROFILES, profiles(homeProfile()));
        publish(Vehicle.SETTINGS, settings("P1"));
        publish(PubSubTopic.RemotePreTripClimatisation.Vehicle.CLIMA_SETUP_STATUS, climaSetup(0x18));
        publish(Vehicle.CLIMA_TIMER_1_STATUS, climaTimer(6, 0xFF, 0xFF, 0x1F, 6, 45));
        // Timer 2 is a single departure in date mode 0 on December 24 at 08:00, with the year
        // stored as 26. It is reported in cloud time as 2026.
        publish(Vehicle.CLIMA_TIMER_2_STATUS, climaTimer(0, 26, 12, 24, 8, 0));
        publish(Vehicle.PARKHEATER_ACTIVE_TIMER_STATUS, new StatefulUInt8((short) 1, (short) 0));
    }

    static HvChargingProfile homeProfile() {
        final HvChargingProfile profile = profile("P1", "Home");
        profile.setMinSoc(20L);
        profile.setTargetSoc(80L);
        profile.setMaxChargeCurrent(HvMaxChargeCurrent.MAX);
        // The departure is 07:30 on Monday and Friday. The time range starts at 22:00 and ends at
        // 06:00, past midnight.
        profile.setChargingTimers(List.of(recurringTimer("T1", "07:30:00Z", DayOfWeek.MONDAY, DayOfWeek.FRIDAY)));
        profile.setChargingTimeRanges(List.of(range("R1", "22:00:00Z", "06:00:00Z")));
        return profile;
    }

    static HvChargingProfile profile(String id, String name) {
        final HvChargingProfile profile = new HvChargingProfile();
        profile.setVehicleProfileId(id);
        profile.setCustomName(name);
        return profile;
    }

    static HvChargingTimer recurringTimer(String id, String time, DayOfWeek... days) {
        final HvChargingTimer timer = new HvChargingTimer();
        timer.setProfileChargeTimerId(id);
        timer.setIsCycle(true);
        timer.setCyclicWeekdays(List.of(days));
        timer.setDepartureTime(time);
        timer.setIsTimerActivated(true);
        return timer;
    }

    static HvPreferredChargingTimeRange range(String id, String start, String end) {
        final HvPreferredChargingTimeRange range = new HvPreferredChargingTimeRange();
        range.setProfilePreferredChargingTimeId(id);
        range.setIsActivated(true);
        range.setStartTime(start);
        range.setEndTime(end);
        return range;
    }

    static HvChargingProfiles profiles(HvChargingProfile... profiles) {
        final HvChargingProfiles list = new HvChargingProfiles();
        list.setProfiles(List.of(profiles));
        return list;
    }

    static Settings settings(String activeProfile) {
        final Settings settings = new Settings();
        settings.setProfileSettingId(activeProfile);
        return settings;
    }

    static ClimaSetupStatusInd climaSetup(int value) {
        final ClimaSetupStatusInd status = new ClimaSetupStatusInd();
        status.setValue((short) value);
        return status;
    }

    static ParkHeaterTimer climaTimer(int dateMode, int year, int month, int day, int hour, int minute) {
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
