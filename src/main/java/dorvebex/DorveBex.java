/*
 * Runs as a service that takes cloud jobs to add, set or delete charging profiles and to set clima
 * timers, hands each job to ChargingProfiles or ClimaTimers, and answers with a job report or an
 * error report. A job is answered either at once, when nothing is left for the vehicle to apply,
 * or later, when a debounced change callback finds the wanted state applied. If neither happens, a
 * timeout answers with an error. The job listener, debounce runnables and timeout runnable share
 * the transaction id, last job type, waiting flags and received flag, all on the Handler created
 * in onCreate. Vehicle Clamp15 and customer time messages trigger spontaneous reports and keep the
 * components' time offset current. onCreate must set up preferences, the handler, broker and
 * features before the components are activated, because their callbacks use all of these.
 */
package dorvebex;

import domain.backend.proto.ErrorReportV2;
import domain.backend.proto.TTRPTCOChargingProfileTimerStateReportV4;
import domain.backend.proto.TTRPTCOClimaTimerStateReportV4;
import domain.backend.proto.TTRPTCTAddChargingProfileV2;
import domain.backend.proto.TTRPTCTDeleteChargingProfileV3;
import domain.backend.proto.TTRPTCTEditClimaTimerV3;
import domain.backend.proto.TTRPTCTSetChargingProfileTimerV3;
import domain.vehicle.v1.models.CustomerTime;
import domain.vehicle.v1.models.StatefulBool;

import java.time.DateTimeException;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import mindroid.app.Service;
import mindroid.content.Intent;
import mindroid.content.SharedPreferences;
import mindroid.os.Bundle;
import mindroid.os.Handler;
import mindroid.os.IBinder;
import mindroid.util.Log;

import pubsub.MessageListener;
import pubsub.PubSubTopic;
import pubsub.broker.MessageBroker;

public class DorveBex extends Service {

    public static final String LOG_TAG = "RPT";

    /**
     * Preference file opened in onCreate; debug and acknowledgementTimeout are reread by the
     * change listener below, while debounceDelay is read afresh on every debounced change.
     */
    private static final String PREFS_NAME = "DorveBex";
    private static final String PREFS_DEBUG = "debug";
    private static final String PREFS_ACKNOWLEDGMENT_TIMEOUT = "acknowledgementTimeout";

    /**
     * Default wait for the vehicle to apply a job, 60 s. The acknowledgementTimeout preference
     * overrides it and is tracked at runtime.
     */
    private static final long DEFAULT_ACKNOWLEDGMENT_TIMEOUT = 60 * 1000;

    /**
     * Because this key is read on each change, a new value takes effect with the next change and
     * needs no restart.
     */
    private static final String PREF_DEBOUNCE_DELAY = "debounceDelay";

    /**
     * Each new change restarts the wait, so changes arriving 1 s apart run once, 5 s after the
     * last of them.
     */
    private static final long DEFAULT_DEBOUNCE_DELAY = 5 * 1000;

    // Error numbers used in error reports
    private static final int UNKNOWN_ERROR = 1;
    /**
     * TIMEOUT is sent when the wait ends with no callback at all, and SYNC when at least one
     * change or failure came back but the wanted state was never reached. REJECTED covers
     * conversion failures, unknown profiles and missing timers, and UNKNOWN covers invalid current
     * vehicle data.
     */
    private static final int TIMEOUT_ERROR = 2;
    private static final int REJECTED_ERROR = 3;
    private static final int SYNC_ERROR = 4;

    /**
     * Names registered in initializeFeatures. Job features gate incoming jobs, while report
     * features gate only spontaneous reports, never job answers.
     */
    private static final String FEATURE_ADD_PROFILE_JOB = "AddProfileJob";
    private static final String FEATURE_SET_PROFILE_JOB = "SetProfileJob";
    private static final String FEATURE_DELETE_PROFILE_JOB = "DeleteProfileJob";
    private static final String FEATURE_PROFILE_REPORT = "ProfileReport";

    private static final String FEATURE_SET_CLIMA_TIMER_JOB = "SetClimaTimerJob";
    private static final String FEATURE_CLIMA_TIMER_REPORT = "ClimaTimerReport";

    /**
     * Selects both the answer topic and the error topic. sendProfileReport, sendErrorReport and
     * checkAndSendJobResponse each switch on it and throw on an unhandled value, so a new constant
     * needs all three extended.
     */
    private enum JobType {
        ADD_CHARGING_PROFILE,
        UPDATE_CHARGING_PROFILE,
        DELETE_CHARGING_PROFILE,
        CLIMA_TIMERS,
    }

    /**
     * Parses the time part of a customer time, with optional milliseconds and an offset;
     * "08:15:30.250-05:00" yields the offset -05:00, and "Z" yields UTC.
     */
    private static final DateTimeFormatter CUSTOMER_TIME_FORMAT = DateTimeFormatter.ofPattern("HH:mm:ss[.SSS]XXX");

    private boolean mDebug = false;

    /**
     * Read each time a processed job posts its timeout, so a changed preference affects the next
     * job, not one already waiting.
     */
    private long mAcknowledgmentTimeout = DEFAULT_ACKNOWLEDGMENT_TIMEOUT;
    private Handler mHandler;
    private MessageBroker mMessageBroker;
    private SharedPreferences mPreferences;

    private FeatureManager mFeatureManager;

    private AcknowledgmentHandler mAcknowledgmentHandler;
    /**
     * Set by each accepted job message and cleared by the first report or error report that
     * attaches it, so a transaction id goes out at most once.
     */
    private String mCurrentTransactionId = null;
    private ChargingProfiles mChargingProfiles;
    /**
     * True while a profile job waits for the vehicle. It is cleared by a debounce run that finds
     * the wanted state applied, or by the timeout.
     */
    private boolean mWaitingForProfileAcknowledgment = false;
    /**
     * Pending debounce run, or null when none is posted; kept so that a later change or a new job
     * can remove it from the Handler.
     */
    private Runnable mProfileDebounceRunnable = null;
    private ClimaTimers mClimaTimers;
    private boolean mWaitingForClimaTimersAcknowledgment = false;
    private Runnable mClimaTimersDebounceRunnable = null;
    /**
     * Last Clamp15 value seen in a valid state; only a change to false triggers reports.
     */
    private boolean mLastClamp15 = false;
    /**
     * Null until the first customer time arrives; reports leave out the instrument cluster time
     * while it is null.
     */
    private CustomerTime mLastCustomerTime = null;
    /**
     * Set by each job before validation, so that the timeout and checkAndSendJobResponse pick the
     * right topics. It is read only after a job has set it.
     */
    private JobType mLastJobType;
    /**
     * Reset when a job starts and set by any change or failure callback while waiting. The timeout
     * uses it to choose SYNC_ERROR over TIMEOUT_ERROR.
     */
    private boolean mWasSomethingReceived;

    /**
     * Example: a set job leaves profiles unapplied, one change arrives but isWantedApplied stays
     * false, and 60 s later this sends SYNC_ERROR. Clearing both waiting flags lets later debounce
     * runs publish ordinary reports again.
     */
    private Runnable mAcknowledgementTimeoutHandler = () -> {
        Log.e(LOG_TAG, "Timeout waiting for vehicle");

        mWaitingForProfileAcknowledgment = false;
        mWaitingForClimaTimersAcknowledgment = false;

        if (mWasSomethingReceived) {
            // sendErrorReport also publishes the matching state report on the job's report topic.
            sendErrorReport(SYNC_ERROR, "Data was not applied completely", mLastJobType);
        } else {
            sendErrorReport(TIMEOUT_ERROR, "Received no response", mLastJobType);
        }
    };

    /**
     * Dispatches by topic, checks the payload type and the job feature, records the transaction
     * and job type, then hands the job to its component. jobProcessed becomes true only when the
     * component accepted the job.
     */
    private MessageListener<?> mJobListener = new MessageListener<Object>() {
        @Override
        public void onMessage(PubSubTopic topic, Object message, Bundle extras) {
            boolean jobProcessed = false;
            if (PubSubTopic.DorveBex.Cloud.SET_HV_CHARGING_PROFILES_JOB.equals(topic)) {
                if (message instanceof TTRPTCTSetChargingProfileTimerV3) {
                    // Returning before the transaction id is stored means a disabled job gets no
                    // answer at all.
                    if (mFeatureManager.isDisabled(FEATURE_SET_PROFILE_JOB)) {
                        Log.e(LOG_TAG, "Received set profile job despite the feature being disabled -> ignoring job");
                        return;
                    }
                    var job = (TTRPTCTSetChargingProfileTimerV3) message;
                    mCurrentTransactionId = job.getTransactionId();
                    mLastJobType = JobType.UPDATE_CHARGING_PROFILE;
                    // The error report consumes the transaction id stored just above, so the
                    // answer still carries it.
                    if (!mChargingProfiles.isCurrentValid()) {
                        Log.e(LOG_TAG, "Cannot process profile job because VAL data is invalid");
                        sendErrorReport(UNKNOWN_ERROR, "No vehicle data available", JobType.UPDATE_CHARGING_PROFILE);
                    } else {
                        // Reset before applying, so that only callbacks after this job count as a
                        // vehicle response.
                        mWasSomethingReceived = false;
                        jobProcessed = updateProfiles(job.getProfile());
                    }
                } else {
                    Log.e(LOG_TAG, "Received object of unknown type \"" + message.getClass().getCanonicalName() + "\" on " + topic);
                }
            } else if (PubSubTopic.DorveBex.Cloud.ADD_HV_CHARGING_PROFILE_JOB.equals(topic)) {
                if (message instanceof TTRPTCTAddChargingProfileV2) {
                    if (mFeatureManager.isDisabled(FEATURE_ADD_PROFILE_JOB)) {
                        Log.e(LOG_TAG, "Received add profile job despite the feature being disabled -> ignoring job");
                        return;
                    }
                    var job = (TTRPTCTAddChargingProfileV2) message;
                    mCurrentTransactionId = job.getTransactionId();
                    mLastJobType = JobType.ADD_CHARGING_PROFILE;
                    mWasSomethingReceived = false;
                    try {
                        // A successful add always waits, so its answer comes from a later
                        // debounced change or from the timeout, never from the immediate check
                        // below.
                        mChargingProfiles.addProfile(job);
                        mWaitingForProfileAcknowledgment = true;
                        jobProcessed = true;
                    } catch (ConversionException e) {
                        sendErrorReport(REJECTED_ERROR, e.getMessage(), JobType.ADD_CHARGING_PROFILE);
                    }
                } else {
                    Log.e(LOG_TAG, "Received object of unknown type \"" + message.getClass().getCanonicalName() + "\" on " + topic);
                }
            } else if (PubSubTopic.DorveBex.Cloud.DELETE_HV_CHARGING_PROFILE_JOB.equals(topic)) {
                if (message instanceof TTRPTCTDeleteChargingProfileV3) {
                    if (mFeatureManager.isDisabled(FEATURE_DELETE_PROFILE_JOB)) {
                        Log.e(LOG_TAG, "Received delete profile job despite the feature being disabled -> ignoring job");
                        return;
                    }
                    var job = (TTRPTCTDeleteChargingProfileV3) message;
                    mCurrentTransactionId = job.getTransactionId();
                    mLastJobType = JobType.DELETE_CHARGING_PROFILE;
                    // Validity is checked before deleteProfile, so invalid data yields
                    // UNKNOWN_ERROR even for an unknown profile id.
                    if (!mChargingProfiles.isCurrentValid()) {
                        Log.e(LOG_TAG, "Cannot process profile job because VAL data is invalid");
                        sendErrorReport(UNKNOWN_ERROR, "No vehicle data available", JobType.DELETE_CHARGING_PROFILE);
                        return;
                    }
                    // A false result means the id matched no current profile, and the job is
                    // rejected.
                    if (!mChargingProfiles.deleteProfile(job.getProfileId())) {
                        sendErrorReport(REJECTED_ERROR, "Cannot delete unknown profile", JobType.DELETE_CHARGING_PROFILE);
                        return;
                    }
                    jobProcessed = true;
                    mWasSomethingReceived = false;
                    mWaitingForProfileAcknowledgment = true;
                } else {
                    Log.e(LOG_TAG, "Received object of unknown type \"" + message.getClass().getCanonicalName() + "\" on " + topic);
                }
            } else if (PubSubTopic.DorveBex.Cloud.SET_CLIMA_TIMERS_JOB.equals(topic)) {
                if (message instanceof TTRPTCTEditClimaTimerV3) {
                    if (mFeatureManager.isDisabled(FEATURE_SET_CLIMA_TIMER_JOB)) {
                        Log.e(LOG_TAG, "Received set clima timer job despite the feature being disabled -> ignoring job");
                        return;
                    }
                    var job = (TTRPTCTEditClimaTimerV3) message;
                    mCurrentTransactionId = job.getTransactionId();
                    mLastJobType = JobType.CLIMA_TIMERS;
                    // When timers are not installed, the job is rejected instead of passed on.
                    if (mClimaTimers.isInstalled()) {
                        mWasSomethingReceived = false;
                        jobProcessed = updateClimaTimers(job.getTimersList());
                    } else {
                        sendErrorReport(REJECTED_ERROR, "Clima timers are not installed", JobType.CLIMA_TIMERS);
                    }
                } else {
                    Log.e(LOG_TAG, "Received object of unknown type \"" + message.getClass().getCanonicalName() + "\" on " + topic);
                }
            } else {
                Log.e(LOG_TAG, "Received message on unknown topic: " + topic);
            }

            // Dropping a pending debounce run keeps a change from before this job from being taken
            // as its acknowledgement or sent as a spontaneous report. If the immediate check
            // cannot answer, the timeout starts with the current acknowledgement timeout.
            if (jobProcessed) {
                cancelDebouncing();
                // After the job was processed, directly check it for completion
                if (!checkAndSendJobResponse()) {
                    // And if that does not complete, initiate appropriate countdown
                    mHandler.postDelayed(mAcknowledgementTimeoutHandler, mAcknowledgmentTimeout);
                }
            }
        }
    };

    private MessageListener<?> mVehicleListener = new MessageListener<Object>() {
        @Override
        public void onMessage(PubSubTopic topic, Object message, Bundle extras) {
            if (PubSubTopic.Vehicle.CLAMP_15.equals(topic)) {
                // Per the check below, state 0 marks a valid value; other states are ignored
                // entirely.
                var clamp15 = (StatefulBool) message;
                // Ignore values that are not in a valid state
                if ((clamp15.getState() == 0) && (clamp15.getValue() != mLastClamp15)) {
                    mLastClamp15 = clamp15.getValue();
                    // If Clamp15 is now off, send a report for good measure
                    if (!mLastClamp15) {
                        // Both sends pass null, so each still applies its feature check, and the
                        // clima send also checks installation.
                        sendProfileReport(null);
                        sendClimaTimersReport(null);
                    }
                }
            } else if (PubSubTopic.Vehicle.CUSTOMER_TIME.equals(topic)) {
                mLastCustomerTime = (CustomerTime) message;
                try {
                    // Only the offset of the time string is used. The stored message keeps its
                    // full date and time for reports even if parsing fails below.
                    var zoneOffset = ZoneOffset.from(CUSTOMER_TIME_FORMAT.parse(mLastCustomerTime.getTime()));
                    var change = mClimaTimers.setCustomerTimeOffset(zoneOffset);
                    // The non-short-circuit |= makes sure both components get the offset even when
                    // the first already reports a change.
                    change |= mChargingProfiles.setCustomerTimeOffset(zoneOffset);
                    if (change) {
                        Log.d(LOG_TAG, "Changed customer time offset to: " + zoneOffset);
                    }
                } catch (DateTimeException e) {
                    // On a parse or offset failure, both components keep their previous offset.
                    Log.e(LOG_TAG, "Customer time has invalid zone offset", e);
                }
            } else {
                Log.e(LOG_TAG, "Received message on unknown topic: " + topic);
            }
        }
    };

    /**
     * Accumulates whether any callback in a burst reported a change; it is reset at the end of
     * each debounce run.
     */
    private boolean mChargingProfilesChange = false;

    /**
     * Example: callbacks with false, true and false within the delay give one run with the flag
     * true, and so one report.
     */
    private final Consumer<Boolean> mOnChargingProfilesUpdate = (change) -> {
        // When there is an rapid sequence of changes:
        // - no longer send them right away, but queue them up using a debounce delay
        // - send a single report when appropriate
        if (mProfileDebounceRunnable != null) {
            mHandler.removeCallbacks(mProfileDebounceRunnable);
        }
        mChargingProfilesChange |= change;
        long delay = mPreferences.getLong(PREF_DEBOUNCE_DELAY, DEFAULT_DEBOUNCE_DELAY);
        Log.d(LOG_TAG, "Debouncing charging profile change for " + delay + "ms");
        mProfileDebounceRunnable = () -> {
            mProfileDebounceRunnable = null;
            // While a job waits, any debounced callback counts as a vehicle response even if its
            // flag was false. The answer is sent only once isWantedApplied holds; otherwise the
            // waiting state stays and the timeout decides.
            if (mWaitingForProfileAcknowledgment) {
                mWasSomethingReceived = true;
                // One profile change received, see if this is enough to send ACK
                if (mChargingProfiles.isWantedApplied()) {
                    mWaitingForProfileAcknowledgment = false;
                    checkAndSendJobResponse();
                }
            } else {
                // When no job is around, continue with normal determination if a report needs to be
                // sent
                if (!mChargingProfilesChange) {
                } else if (mFeatureManager.isDisabled(FEATURE_PROFILE_REPORT)) {
                    // Reached only after a real change; a burst in which every callback passed
                    // false ends without a report.
                    Log.d(LOG_TAG, "Not sending charging profile report because feature is disabled");
                } else {
                    sendProfileReport(null);
                }
            }
            // Reset on both paths, so a change seen while a job waited is not reported again
            // afterwards.
            mChargingProfilesChange = false;
        };
        mHandler.postDelayed(mProfileDebounceRunnable, delay);
    };

    private boolean mClimaTimersChange = false;

    /**
     * Same debounce scheme as for charging profiles, with its own runnable and change flag, plus
     * an installation check before a spontaneous report.
     */
    private final Consumer<Boolean> mOnClimaTimersUpdate = (change) -> {
        if (mClimaTimersDebounceRunnable != null) {
            mHandler.removeCallbacks(mClimaTimersDebounceRunnable);
        }
        mClimaTimersChange |= change;
        long delay = mPreferences.getLong(PREF_DEBOUNCE_DELAY, DEFAULT_DEBOUNCE_DELAY);
        Log.d(LOG_TAG, "Debouncing clima timer change for " + delay + "ms");
        mClimaTimersDebounceRunnable = () -> {
            mClimaTimersDebounceRunnable = null;
            if (mWaitingForClimaTimersAcknowledgment) {
                mWasSomethingReceived = true;
                // The answer is sent only when the wanted timers are applied; a partial result
                // leaves the job waiting for the next change or the timeout.
                if (mClimaTimers.isWantedApplied()) {
                    mWaitingForClimaTimersAcknowledgment = false;
                    checkAndSendJobResponse();
                }
            } else {
                if (!mClimaTimersChange) {
                } else if (mFeatureManager.isDisabled(FEATURE_CLIMA_TIMER_REPORT)) {
                    Log.d(LOG_TAG, "Not sending clima timer report because feature is disabled");
                } else if (!mClimaTimers.isInstalled()) {
                    Log.d(LOG_TAG, "Not sending clima timer report because clima timers are not installed");
                } else {
                    sendClimaTimersReport(null);
                }
            }
            mClimaTimersChange = false;
        };
        mHandler.postDelayed(mClimaTimersDebounceRunnable, delay);
    };

    /**
     * Called by ChargingProfiles on failure. It marks a response as received, so the timeout
     * reports SYNC_ERROR, and returns whether a profile job is waiting.
     */
    private Function<Integer, Boolean> mOnChargingProfilesFailure = (errorCode) -> {
        mWasSomethingReceived = true;
        return mWaitingForProfileAcknowledgment;
    };

    /**
     * Keeps the acknowledgement timeout and debug flag in step with preference edits made while
     * the service runs.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener mSharedPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if (PREFS_ACKNOWLEDGMENT_TIMEOUT.equals(key)) {
                mAcknowledgmentTimeout = sharedPreferences.getLong(key, DEFAULT_ACKNOWLEDGMENT_TIMEOUT);
                Log.d(LOG_TAG, "Updated " + key + " to " + mAcknowledgmentTimeout);
            } else if (PREFS_DEBUG.equals(key)) {
                mDebug = sharedPreferences.getBoolean(key, false);
                Log.d(LOG_TAG, "Updated " + key + " to " + mDebug);
            }
        }
    };

    /**
     * Registered in onCreate to be told when the profile report feature changes, so the cloud gets
     * the current state when the feature is enabled.
     */
    private Consumer<Boolean> mProfileReportFeatureListener = (isEnabled) -> {
        // Only send a report if the feature is enabled
        if (isEnabled) {
            sendProfileReport(null);
        }
    };

    private Consumer<Boolean> mClimaTimerReportFeatureListener = (isEnabled) -> {
        if (isEnabled) {
            sendClimaTimersReport(null);
        }
    };

    /**
     * Passed to ClimaTimers. The report is sent with no job type, so the clima report feature must
     * still be enabled for it to go out.
     */
    private Consumer<Boolean> mClimaTimerInstallationListener = (isInstalled) -> {
        // Send a report unconditionally when clima timers become installed
        if (isInstalled) {
            sendClimaTimersReport(null);
        }
    };

    /**
     * Only the components are built here. Their callbacks use the Handler, preferences and feature
     * manager created in onCreate, which is why they are activated at its end.
     */
    public DorveBex() {
        mChargingProfiles = new ChargingProfiles(mOnChargingProfilesUpdate, mOnChargingProfilesFailure);

        mClimaTimers = new ClimaTimers(mOnClimaTimersUpdate, mClimaTimerInstallationListener);
    }

    /**
     * Each job feature lists its job topic with its report, acknowledgement and error topics, and
     * ERROR_REPORT_ACK is shared by all four job features. Report features list only their report
     * and acknowledgement topics.
     */
    private void initializeFeatures() {
        mFeatureManager = new FeatureManager();

        // Register all relevant topics to allow FeatureManager to easily handle them
        mFeatureManager.addFeature(
                FEATURE_ADD_PROFILE_JOB,
                PubSubTopic.DorveBex.Cloud.ADD_HV_CHARGING_PROFILE_JOB,
                PubSubTopic.DorveBex.Cloud.HV_CHARGING_PROFILES_REPORT_FOR_ADD_HV_CHARGING_PROFILE_JOB,
                PubSubTopic.DorveBex.Cloud.HV_CHARGING_PROFILES_REPORT_FOR_ADD_HV_CHARGING_PROFILE_JOB_ACK,
                PubSubTopic.DorveBex.Cloud.ERROR_REPORT_FOR_ADD_HV_CHARGING_PROFILE_JOB,
                PubSubTopic.DorveBex.Cloud.ERROR_REPORT_ACK);

        mFeatureManager.addFeature(
                FEATURE_SET_PROFILE_JOB,
                PubSubTopic.DorveBex.Cloud.SET_HV_CHARGING_PROFILES_JOB,
                PubSubTopic.DorveBex.Cloud.HV_CHARGING_PROFILES_REPORT_FOR_SET_HV_CHARGING_PROFILES_JOB,
                PubSubTopic.DorveBex.Cloud.HV_CHARGING_PROFILES_REPORT_FOR_SET_HV_CHARGING_PROFILES_JOB_ACK,
                PubSubTopic.DorveBex.Cloud.ERROR_REPORT_FOR_SET_HV_CHARGING_PROFILES_JOB,
                PubSubTopic.DorveBex.Cloud.ERROR_REPORT_ACK);

        mFeatureManager.addFeature(
                FEATURE_DELETE_PROFILE_JOB,
                PubSubTopic.DorveBex.Cloud.DELETE_HV_CHARGING_PROFILE_JOB,
                PubSubTopic.DorveBex.Cloud.HV_CHARGING_PROFILES_REPORT_FOR_DELETE_HV_CHARGING_PROFILE_JOB,
                PubSubTopic.DorveBex.Cloud.HV_CHARGING_PROFILES_REPORT_FOR_DELETE_HV_CHARGING_PROFILE_JOB_ACK,
                PubSubTopic.DorveBex.Cloud.ERROR_REPORT_FOR_DELETE_HV_CHARGING_PROFILE_JOB,
                PubSubTopic.DorveBex.Cloud.ERROR_REPORT_ACK);

        mFeatureManager.addFeature(
                FEATURE_PROFILE_REPORT,
                PubSubTopic.DorveBex.Cloud.HV_CHARGING_PROFILES_REPORT,
                PubSubTopic.DorveBex.Cloud.HV_CHARGING_PROFILES_REPORT_ACK);

        mFeatureManager.addFeature(
                FEATURE_SET_CLIMA_TIMER_JOB,
                PubSubTopic.DorveBex.Cloud.SET_CLIMA_TIMERS_JOB,
                PubSubTopic.DorveBex.Cloud.CLIMA_TIMERS_REPORT_FOR_SET_CLIMA_TIMERS_JOB,
                PubSubTopic.DorveBex.Cloud.CLIMA_TIMERS_REPORT_FOR_SET_CLIMA_TIMERS_JOB_ACK,
                PubSubTopic.DorveBex.Cloud.ERROR_REPORT_FOR_SET_CLIMA_TIMERS_JOB,
                PubSubTopic.DorveBex.Cloud.ERROR_REPORT_ACK);

        mFeatureManager.addFeature(
                FEATURE_CLIMA_TIMER_REPORT,
                PubSubTopic.DorveBex.Cloud.CLIMA_TIMERS_REPORT,
                PubSubTopic.DorveBex.Cloud.CLIMA_TIMERS_REPORT_ACK);
    }

    @Override
    public void onCreate() {
        // Preferences come first, because the acknowledgement handler and the debounce delay read
        // from them.
        mPreferences = getSharedPreferences(PREFS_NAME, 0);
        mDebug = mPreferences.getBoolean(PREFS_DEBUG, false);
        mAcknowledgmentTimeout = mPreferences.getLong(PREFS_ACKNOWLEDGMENT_TIMEOUT, DEFAULT_ACKNOWLEDGMENT_TIMEOUT);

        mHandler = new Handler();
        mMessageBroker = new MessageBroker(this);
        mAcknowledgmentHandler = new AcknowledgmentHandler(mMessageBroker, mPreferences);
        mAcknowledgmentHandler.subscribeToAcknowledgments(
                PubSubTopic.DorveBex.Cloud.HV_CHARGING_PROFILES_REPORT_ACK,
                PubSubTopic.DorveBex.Cloud.HV_CHARGING_PROFILES_REPORT_FOR_ADD_HV_CHARGING_PROFILE_JOB_ACK,
                PubSubTopic.DorveBex.Cloud.HV_CHARGING_PROFILES_REPORT_FOR_SET_HV_CHARGING_PROFILES_JOB_ACK,
                PubSubTopic.DorveBex.Cloud.HV_CHARGING_PROFILES_REPORT_FOR_DELETE_HV_CHARGING_PROFILE_JOB_ACK,
                PubSubTopic.DorveBex.Cloud.CLIMA_TIMERS_REPORT_ACK,
                PubSubTopic.DorveBex.Cloud.CLIMA_TIMERS_REPORT_FOR_SET_CLIMA_TIMERS_JOB_ACK,
                PubSubTopic.DorveBex.Cloud.ERROR_REPORT_ACK);

        // Features exist before any job subscription, since the job listener checks them on each
        // message.
        initializeFeatures();
        mFeatureManager.addFeatureListener(FEATURE_PROFILE_REPORT, mProfileReportFeatureListener);
        mFeatureManager.addFeatureListener(FEATURE_CLIMA_TIMER_REPORT, mClimaTimerReportFeatureListener);

        // When a feature turns a topic off, pending acknowledgement messages for that topic are
        // removed.
        mFeatureManager.addTopicDisabledListener(mAcknowledgmentHandler::removeMessagesForTopic);

        mFeatureManager.start(this);

        mPreferences.registerOnSharedPreferenceChangeListener(mSharedPreferenceChangeListener);

        // Seeding from a valid current value keeps a first message with the same value from
        // counting as a transition.
        var clamp15 = (StatefulBool) mMessageBroker.get(PubSubTopic.Vehicle.CLAMP_15);
        if ((clamp15 != null) && (clamp15.getState() == 0)) {
            mLastClamp15 = clamp15.getValue();
        }
        mMessageBroker.subscribe(PubSubTopic.Vehicle.CLAMP_15, mVehicleListener);
        mMessageBroker.subscribe(PubSubTopic.Vehicle.CUSTOMER_TIME, mVehicleListener);

        mMessageBroker.subscribe(PubSubTopic.DorveBex.Cloud.SET_HV_CHARGING_PROFILES_JOB, mJobListener);
        mMessageBroker.subscribe(PubSubTopic.DorveBex.Cloud.ADD_HV_CHARGING_PROFILE_JOB, mJobListener);
        mMessageBroker.subscribe(PubSubTopic.DorveBex.Cloud.DELETE_HV_CHARGING_PROFILE_JOB, mJobListener);
        mMessageBroker.subscribe(PubSubTopic.DorveBex.Cloud.SET_CLIMA_TIMERS_JOB, mJobListener);

        // Activated last, once everything their callbacks reach has been created.
        mChargingProfiles.activate(mMessageBroker, mPreferences);
        mClimaTimers.activate(mMessageBroker);
    }

    @Override
    public void onDestroy() {
        // Teardown runs in reverse of onCreate: components first, then subscriptions, preference
        // listener, features and acknowledgments, and last the pending debounce and timeout runs.
        mClimaTimers.deactivate();
        mChargingProfiles.deactivate();

        mMessageBroker.unsubscribe(PubSubTopic.DorveBex.Cloud.SET_CLIMA_TIMERS_JOB, mJobListener);
        mMessageBroker.unsubscribe(PubSubTopic.DorveBex.Cloud.DELETE_HV_CHARGING_PROFILE_JOB, mJobListener);
        mMessageBroker.unsubscribe(PubSubTopic.DorveBex.Cloud.ADD_HV_CHARGING_PROFILE_JOB, mJobListener);
        mMessageBroker.unsubscribe(PubSubTopic.DorveBex.Cloud.SET_HV_CHARGING_PROFILES_JOB, mJobListener);

        mMessageBroker.unsubscribe(PubSubTopic.Vehicle.CUSTOMER_TIME, mVehicleListener);
        mMessageBroker.unsubscribe(PubSubTopic.Vehicle.CLAMP_15, mVehicleListener);

        mPreferences.unregisterOnSharedPreferenceChangeListener(mSharedPreferenceChangeListener);

        mFeatureManager.stop();
        mAcknowledgmentHandler.unsubscribe();
        cancelDebouncing();
        // Removing the timeout means a job still waiting at this point gets no answer.
        mHandler.removeCallbacks(mAcknowledgementTimeoutHandler);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service offers no binding.
        return null;
    }

    /**
     * Returns false when the job was rejected with an error report.
     */
    private boolean updateProfiles(TTRPTCTSetChargingProfileTimerV3.Profile profile) {
        try {
            // applyWanted returns whether the vehicle still has something to apply. False means
            // the wanted profiles are already present, so checkAndSendJobResponse answers at once.
            // A ConversionException answers the job with REJECTED_ERROR, and false is returned.
            mWaitingForProfileAcknowledgment = mChargingProfiles.applyWanted(profile);
        } catch (ConversionException e) {
            sendErrorReport(REJECTED_ERROR, e.getMessage(), JobType.UPDATE_CHARGING_PROFILE);
            return false;
        }

        if (mWaitingForProfileAcknowledgment) {
            Log.d(LOG_TAG, "Waiting for acknowledgement of profiles and/or timers");
        }
        return true;
    }

    private boolean updateClimaTimers(List<TTRPTCTEditClimaTimerV3.Timer> timers) {
        try {
            // Same contract as updateProfiles, but for clima timers and their own waiting flag.
            mWaitingForClimaTimersAcknowledgment = mClimaTimers.applyWanted(timers);
        } catch (ConversionException e) {
            Log.e(LOG_TAG, "Cannot convert timer to VAL format", e);
            sendErrorReport(REJECTED_ERROR, e.getMessage(), JobType.CLIMA_TIMERS);
            return false;
        }

        if (mWaitingForClimaTimersAcknowledgment) {
            Log.d(LOG_TAG, "Waiting for acknowledgment of clima timers");
        }
        return true;
    }

    /**
     * Nulling the field keeps the rule that a null field means nothing is posted.
     * mChargingProfilesChange is left as it is, so a change from a canceled run carries into the
     * next debounced run.
     */
    private boolean cancelChargingProfileDebouncing() {
        boolean canceled = false;
        if (mProfileDebounceRunnable != null) {
            mHandler.removeCallbacks(mProfileDebounceRunnable);
            mProfileDebounceRunnable = null;
            Log.d(LOG_TAG, "Canceled charging profile debouncing");
            canceled = true;
        }
        return canceled;
    }

    /**
     * Like the charging profile variant; the accumulated clima change flag also survives
     * cancellation.
     */
    private boolean cancelClimaTimerDebouncing() {
        if (mClimaTimersDebounceRunnable != null) {
            mHandler.removeCallbacks(mClimaTimersDebounceRunnable);
            mClimaTimersDebounceRunnable = null;
            Log.d(LOG_TAG, "Canceled clima timers debouncing");
            return true;
        }
        return false;
    }

    private boolean cancelDebouncing() {
        var canceled = cancelChargingProfileDebouncing();
        // The non-short-circuit |= makes sure both runs are canceled even when the first one was
        // pending.
        canceled |= cancelClimaTimerDebouncing();
        return canceled;
    }

    /**
     * A null jobType sends a spontaneous report on the general topic; a job type sends the job
     * answer on that job's topic with the transaction id. The profiles, active profile and next
     * timer are each converted separately, so a failed part is only logged and left out, and the
     * report is still sent.
     */
    private void sendProfileReport(JobType jobType) {

        // Disabling the feature must not affect ACKs for jobs
        if ((jobType == null) && mFeatureManager.isDisabled(FEATURE_PROFILE_REPORT)) {
            Log.d(LOG_TAG, "Suppressing profile report due to disabled feature");
            return;
        }

        var message = TTRPTCOChargingProfileTimerStateReportV4.newBuilder();
        var report = TTRPTCOChargingProfileTimerStateReportV4.ProfileStateReport.newBuilder();

        report.setCarCapturedTime(Utils.toTimestamp(Instant.now()));
        if (mLastCustomerTime != null) {
            report.setInstrumentClusterTime(Utils.wrap(getCustomerTime()));
        }

        try {
            // Invalid current data gives a report without profiles instead of no report.
            if (mChargingProfiles.isCurrentValid()) {
                report.addAllProfiles(mChargingProfiles.getCurrentForReport());
            }
        } catch (ConversionException e) {
            Log.e(LOG_TAG, "Cannot convert profiles: " + e.getMessage());
        }

        try {
            var activeProfile = mChargingProfiles.getActiveProfile();
            if (activeProfile != null) {
                report.setActiveProfile(activeProfile);
            }
        } catch (ConversionException e) {
            Log.e(LOG_TAG, "Cannot convert active profile: " + e.getMessage());
        }

        try {
            report.setNextChargingTimerInformation(mChargingProfiles.getNextChargingTimerForReport());
        } catch (ConversionException e) {
            Log.e(LOG_TAG, "Cannot convert next charging timer: " + e.getMessage());

        }

        message.setProfileStateReport(report);

        var topic = PubSubTopic.DorveBex.Cloud.HV_CHARGING_PROFILES_REPORT;
        // The transaction id is consumed here, so a second answer for the same job would carry
        // none.
        if (jobType != null) {
            if (mCurrentTransactionId != null) {
                message.setTransactionId(Utils.wrap(mCurrentTransactionId));
                mCurrentTransactionId = null;
            }
            switch (jobType) {
                case ADD_CHARGING_PROFILE:
                    topic = PubSubTopic.DorveBex.Cloud.HV_CHARGING_PROFILES_REPORT_FOR_ADD_HV_CHARGING_PROFILE_JOB;
                    break;
                case UPDATE_CHARGING_PROFILE:
                    topic = PubSubTopic.DorveBex.Cloud.HV_CHARGING_PROFILES_REPORT_FOR_SET_HV_CHARGING_PROFILES_JOB;
                    break;
                case DELETE_CHARGING_PROFILE:
                    topic = PubSubTopic.DorveBex.Cloud.HV_CHARGING_PROFILES_REPORT_FOR_DELETE_HV_CHARGING_PROFILE_JOB;
                    break;
                case CLIMA_TIMERS:
                    // Clima timer jobs are reported by sendClimaTimersReport and should never be processed here
                default:
                    throw new RuntimeException("This switch needs to be extended for new job types");
            }
        }

        Log.d(LOG_TAG, "Sending profile report: " + topic);
        // publish receives a factory that stamps the id it picks onto the builder and builds the
        // message.
        mAcknowledgmentHandler.publish(topic, "Profile report", (id) -> message.setMessageId(Utils.wrap(id)).build());
    }

    /**
     * Called with null or CLIMA_TIMERS. With CLIMA_TIMERS both suppressions are skipped, so a job
     * answer goes out even without installed timers, just with no timers listed.
     */
    private void sendClimaTimersReport(JobType jobType) {

        // Disabling the feature must not affect ACKs for jobs
        if ((jobType == null) && mFeatureManager.isDisabled(FEATURE_CLIMA_TIMER_REPORT)) {
            Log.d(LOG_TAG, "Suppressing clima timer report due to disabled feature");
            return;
        }

        if ((jobType == null) && !mClimaTimers.isInstalled()) {
            Log.d(LOG_TAG, "Suppressing clima timer report due to timers not being installed");
            return;
        }

        var message = TTRPTCOClimaTimerStateReportV4.newBuilder();

        message.setCarCapturedTime(Utils.toTimestamp(Instant.now()));

        if (mLastCustomerTime != null) {
            message.setInstrumentClusterTime(Utils.wrap(getCustomerTime()));
        }

        if (mClimaTimers.isInstalled()) {
            message.addAllTimers(mClimaTimers.getCurrentForReport());
        }

        var topic = PubSubTopic.DorveBex.Cloud.CLIMA_TIMERS_REPORT;
        if (jobType == JobType.CLIMA_TIMERS) {
            if (mCurrentTransactionId != null) {
                message.setTransactionId(Utils.wrap(mCurrentTransactionId));
                mCurrentTransactionId = null;
            }
            topic = PubSubTopic.DorveBex.Cloud.CLIMA_TIMERS_REPORT_FOR_SET_CLIMA_TIMERS_JOB;
        }

        Log.d(LOG_TAG, "Sending clima timer report: " + topic);
        mAcknowledgmentHandler.publish(topic, "Clima timer report", (id) -> message.setMessageId(Utils.wrap(id)).build());
    }

    /**
     * The error report consumes the transaction id, so the state report sent after it on the job
     * topic carries none. Example: deleting an unknown profile sends error 3 with the id on the
     * delete error topic, then a profile report without an id on the delete report topic.
     */
    private void sendErrorReport(int error, String description, JobType jobType) {
        var request = ErrorReportV2.newBuilder();
        request.setCarCapturedTime(Utils.toTimestamp(Instant.now()));
        request.setErrorNumber(error);
        request.setErrorDescription(description);
        if (mCurrentTransactionId != null) {
            request.setTransactionId(Utils.wrap(mCurrentTransactionId));
            mCurrentTransactionId = null;
        }

        PubSubTopic topic;
        Consumer<JobType> reportToSend;

        switch (jobType) {
            case ADD_CHARGING_PROFILE:
                topic = PubSubTopic.DorveBex.Cloud.ERROR_REPORT_FOR_ADD_HV_CHARGING_PROFILE_JOB;
                reportToSend = this::sendProfileReport;
                break;
            case UPDATE_CHARGING_PROFILE:
                topic = PubSubTopic.DorveBex.Cloud.ERROR_REPORT_FOR_SET_HV_CHARGING_PROFILES_JOB;
                reportToSend = this::sendProfileReport;
                break;
            case DELETE_CHARGING_PROFILE:
                topic = PubSubTopic.DorveBex.Cloud.ERROR_REPORT_FOR_DELETE_HV_CHARGING_PROFILE_JOB;
                reportToSend = this::sendProfileReport;
                break;
            case CLIMA_TIMERS:
                topic = PubSubTopic.DorveBex.Cloud.ERROR_REPORT_FOR_SET_CLIMA_TIMERS_JOB;
                reportToSend = this::sendClimaTimersReport;
                break;
            default:
                throw new RuntimeException("This switch needs to be extended for new job types");
        }

        Log.d(LOG_TAG, "Sending error report: " + topic + ": " + error + ", " + description);
        mAcknowledgmentHandler.publish(topic, "Error report", (id) -> request.setMessageId(Utils.wrap(id)).build());

        // Passing the job type sends the state report on the job topic and bypasses the report
        // feature check.
        reportToSend.accept(jobType);
    }

    /**
     * Called right after a job is processed, and from debounce runs once a waiting flag is
     * cleared. It returns true when the job answer was sent.
     */
    private boolean checkAndSendJobResponse() {
        boolean completed = false;
        // Check once whether the last job is complete now, and report success if it is
        switch (mLastJobType) {
            case ADD_CHARGING_PROFILE:
            case UPDATE_CHARGING_PROFILE:
            case DELETE_CHARGING_PROFILE:
                if (!mWaitingForProfileAcknowledgment) {
                    completed = true;
                    sendProfileReport(mLastJobType);
                }
                break;

            case CLIMA_TIMERS:
                if (!mWaitingForClimaTimersAcknowledgment) {
                    completed = true;
                    sendClimaTimersReport(mLastJobType);
                }
                break;

            default:
                throw new RuntimeException("This switch needs to be extended for new job types");
        }

        // Prevent the timeout error report after the job response was already sent
        if (completed) {
            // Without this removal, the timeout posted for the job would later send an error for a
            // job that was already answered.
            mHandler.removeCallbacks(mAcknowledgementTimeoutHandler);
        }

        return completed;
    }

    private String getCustomerTime() {
        // Joins date and time with "T". Both callers check that mLastCustomerTime is non-null
        // first.
        return mLastCustomerTime.getDate() + "T" + mLastCustomerTime.getTime();
    }
}
