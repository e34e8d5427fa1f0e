/*
 * Keeps a local copy of up to two vehicle clima timers and of the vehicle's active-timer selector,
 * fed by message-broker status topics, and turns it into cloud report timers or turns cloud edit
 * requests back into vehicle timer requests. activate must run before anything publishes: it
 * subscribes, seeds state from the broker's cached values and, when the feature is installed,
 * requests whatever is still missing. Each listener updates mCurrent or mCurrentActiveTimer and
 * passes to mOnUpdate whether anything changed. applyWanted stores the differing edits in mWanted
 * and publishes them, and isWantedApplied later checks them against what the vehicle has reported
 * back. mCustomerTimeOffset links the vehicle's local hour and minute fields to the UTC values
 * used on the cloud side.
 */
package dorvebex;

import com.google.protobuf.Timestamp;

import domain.backend.proto.TTRPTCOClimaTimerStateReportV4;
import domain.backend.proto.TTRPTCTEditClimaTimerV3;
import domain.vehicle.v1.models.ClimaSetupStatusInd;
import domain.vehicle.v1.models.Null;
import domain.vehicle.v1.models.ParkHeaterTimer;
import domain.vehicle.v1.models.StatefulUInt8;

import java.time.DateTimeException;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.OffsetTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import mindroid.os.Bundle;
import mindroid.util.Log;
import mindroid.util.Pair;

import pubsub.MessageListener;
import pubsub.PubSubTopic;
import pubsub.broker.MessageBroker;

public class ClimaTimers {
    /**
     * Receives true when stored state or the offset changed and false when a status message
     * brought nothing new, so it is called for every accepted or ignored listener message.
     */
    private final Consumer<Boolean> mOnUpdate;
    /**
     * Called only when the installation listener sees the status flip; the value read during
     * activate sets mIsInstalled without calling it.
     */
    private final Consumer<Boolean> mOnInstallation;
    private MessageBroker mMessageBroker;
    /**
     * Timer id paired with the last vehicle timer whose state was 0. onCurrentChange keeps at most
     * one entry per id and keeps the list sorted by id.
     */
    private final List<Pair<Integer, ParkHeaterTimer>> mCurrent = new ArrayList<>(3);
    /**
     * Edits from the last applyWanted that differed from mCurrent at that moment; empty until
     * applyWanted succeeds once.
     */
    private List<Pair<Integer, ParkHeaterTimer>> mWanted = Collections.emptyList();
    /**
     * -1 means no valid selector value has arrived yet. The code reads 0 as none, 1 to 3 as that
     * single timer and 4 as timers 1 and 2 together.
     */
    private int mCurrentActiveTimer = -1;
    /**
     * -1 means the last applyWanted asked for no change of the active timer.
     */
    private int mWantedActiveTimer = -1;
    private boolean mIsInstalled = false;
    /**
     * Offset in which the vehicle's hour and minute fields are expressed; UTC until
     * setCustomerTimeOffset changes it.
     */
    private ZoneOffset mCustomerTimeOffset = ZoneOffset.UTC;

    private final MessageListener<ParkHeaterTimer> mVehicleTimerListener = new MessageListener<ParkHeaterTimer>() {
        @Override
        public void onMessage(PubSubTopic topic, ParkHeaterTimer message, Bundle extras) {
            // The topic decides the timer id, so one listener instance serves both timer status
            // topics.
            int timerId = topicToTimerId(topic);
            boolean change = onCurrentChange(message, timerId);
            if (change) {
                Log.d("RPT", "Clima timer " + timerId + " changed: " + message);
            }
            mOnUpdate.accept(change);
        }
    };

    private final MessageListener<StatefulUInt8> mActiveTimerListener = new MessageListener<StatefulUInt8>() {
        @Override
        public void onMessage(PubSubTopic topic, StatefulUInt8 message, Bundle extras) {
            boolean change = onCurrentActiveTimerChange(message);
            if (change) {
                Log.d("RPT", "Active clima timer changed to: " + message);
            }
            mOnUpdate.accept(change);
        }
    };

    private final MessageListener<ClimaSetupStatusInd> mInstallationListener = new MessageListener<ClimaSetupStatusInd>() {
        @Override
        public void onMessage(PubSubTopic pubSubTopic, ClimaSetupStatusInd message, Bundle bundle) {
            // Only a transition acts; a repeated identical status is ignored and fires no
            // callback.
            boolean newStatus = isInstalled(message.getValue());
            if (newStatus != mIsInstalled) {
                mIsInstalled = newStatus;
                if (mIsInstalled) {
                    Log.d("RPT", "Clima timers are installed");
                    // Becoming installed triggers the requests that activate skipped while the
                    // feature was not installed.
                    requestInitialData();
                } else {
                    Log.d("RPT", "Clima timers are not installed");
                }
                mOnInstallation.accept(mIsInstalled);
            }
        }
    };

    public ClimaTimers(Consumer<Boolean> onUpdate, Consumer<Boolean> onInstallation) {
        mOnUpdate = onUpdate;
        mOnInstallation = onInstallation;
    }

    public void activate(MessageBroker messageBroker) {
        mMessageBroker = messageBroker;
        // Subscribes first and then reads the broker's cached value; when none is cached, the
        // request below is answered through mInstallationListener.
        mMessageBroker.subscribe(PubSubTopic.RemotePreTripClimatisation.Vehicle.CLIMA_SETUP_STATUS, mInstallationListener);
        final ClimaSetupStatusInd installationStatus = mMessageBroker.get(PubSubTopic.RemotePreTripClimatisation.Vehicle.CLIMA_SETUP_STATUS);
        if (installationStatus != null) {
            mIsInstalled = isInstalled(installationStatus.getValue());
        } else {
            mMessageBroker.publish(PubSubTopic.RemotePreTripClimatisation.Vehicle.CLIMA_SETUP_STATUS_REQ, new Null());
        }
        subscribeClimaTopic(PubSubTopic.DorveBex.Vehicle.CLIMA_TIMER_1_STATUS);
        subscribeClimaTopic(PubSubTopic.DorveBex.Vehicle.CLIMA_TIMER_2_STATUS);
        mMessageBroker.subscribe(PubSubTopic.DorveBex.Vehicle.PARKHEATER_ACTIVE_TIMER_STATUS, mActiveTimerListener);
        // Seeds the selector from the cache; a null or non-zero-state value leaves it at -1.
        onCurrentActiveTimerChange(mMessageBroker.get(PubSubTopic.DorveBex.Vehicle.PARKHEATER_ACTIVE_TIMER_STATUS));
        // Runs after seeding so it only requests what the cached values did not supply; if not yet
        // installed it returns and the installation listener calls it later.
        requestInitialData();
    }

    private void subscribeClimaTopic(PubSubTopic topic) {
        mMessageBroker.subscribe(topic, mVehicleTimerListener);
        final int id = topicToTimerId(topic);
        // Seeds mCurrent from the cache; null or non-zero-state values are ignored and the timer
        // stays missing.
        onCurrentChange(mMessageBroker.get(topic), id);
    }

    /** If we don't have initial data published by the vehicle, request it */
    private void requestInitialData() {
        if (!mIsInstalled) {
            return;
        }
        // mCurrent only holds timers reported with state 0, so a timer seen only with another
        // state is requested again.
        if (mCurrent.stream().noneMatch(pair -> pair.first == 1)) {
            mMessageBroker.publish(PubSubTopic.DorveBex.Vehicle.CLIMA_TIMER_1_STATUS_REQ, new Null());
        }
        if (mCurrent.stream().noneMatch(pair -> pair.first == 2)) {
            mMessageBroker.publish(PubSubTopic.DorveBex.Vehicle.CLIMA_TIMER_2_STATUS_REQ, new Null());
        }
        // A negative value means no valid selector has been stored yet.
        if (mCurrentActiveTimer < 0) {
            mMessageBroker.publish(PubSubTopic.DorveBex.Vehicle.PARKHEATER_ACTIVE_TIMER_STATUS_REQ, new Null());
        }
    }

    public void deactivate() {
        // Unsubscribes every listener that activate registered. Stored timers and offset are kept,
        // and publishing methods need a following activate because the broker reference is
        // cleared.
        mMessageBroker.unsubscribe(PubSubTopic.DorveBex.Vehicle.PARKHEATER_ACTIVE_TIMER_STATUS, mActiveTimerListener);
        mMessageBroker.unsubscribe(PubSubTopic.DorveBex.Vehicle.CLIMA_TIMER_2_STATUS, mVehicleTimerListener);
        mMessageBroker.unsubscribe(PubSubTopic.DorveBex.Vehicle.CLIMA_TIMER_1_STATUS, mVehicleTimerListener);
        mMessageBroker.unsubscribe(PubSubTopic.RemotePreTripClimatisation.Vehicle.CLIMA_SETUP_STATUS, mInstallationListener);
        mMessageBroker = null;
    }

    public boolean setCustomerTimeOffset(ZoneOffset newOffset) {
        // Report conversion reads the offset, so a new offset changes the report even without new
        // vehicle data; hence mOnUpdate(true) fires here.
        if (!newOffset.equals(mCustomerTimeOffset)) {
            mCustomerTimeOffset = newOffset;
            mOnUpdate.accept(true);
            return true;
        }
        return false;
    }

    public boolean isInstalled() {
        return mIsInstalled;
    }

    /**
     * Publishes only the timers that differ from mCurrent, after any active-timer request. Returns
     * true if anything was sent. A ConversionException leaves mWanted unchanged and sends nothing.
     */
    public boolean applyWanted(List<TTRPTCTEditClimaTimerV3.Timer> timers) throws ConversionException {
        // Every timer is converted before any field is assigned, so a ConversionException from
        // convert or calculateWantedActiveTimer leaves mWanted and mWantedActiveTimer as they
        // were. A timer equal to its mCurrent entry is dropped; an edit carrying only an
        // activation state copies the current fields and so is dropped too.
        final List<Pair<Integer, ParkHeaterTimer>> list = new ArrayList<>();
        for (final TTRPTCTEditClimaTimerV3.Timer timer : timers) {
            final Pair<Integer, ParkHeaterTimer> converted = convert(timer);
            if (!isTimerInList(mCurrent, converted)) {
                list.add(converted);
            }
        }
        mWantedActiveTimer = calculateWantedActiveTimer(timers);
        mWanted = list;
        if (mWantedActiveTimer >= 0) {
            Log.d("RPT", "Sending active parkheater timer to vehicle: " + mWantedActiveTimer);
            // Sent with state 0, the same state value that onCurrentActiveTimerChange accepts as
            // valid.
            mMessageBroker.publish(PubSubTopic.DorveBex.Vehicle.PARKHEATER_ACTIVE_TIMER_REQ, new StatefulUInt8((short) mWantedActiveTimer, (short) 0));
        }
        if (mWanted.isEmpty()) {
            // With no timer to send, the result depends only on whether a selector request went
            // out.
            return mWantedActiveTimer >= 0;
        }
        for (final Pair<Integer, ParkHeaterTimer> timer : mWanted) {
            Log.d("RPT", "Sending updated clima timer " + timer.first + " to vehicle");
            // The vehicle's later status messages update mCurrent through the timer listener,
            // which is what isWantedApplied compares against.
            mMessageBroker.publish(timerIdToRequestTopic(timer.first), timer.second);
        }
        return true;
    }

    public boolean isWantedApplied() {
        // An empty mWanted counts as applied; a selector request counts once the reported selector
        // equals it exactly.
        return mWanted.stream().allMatch(wanted -> isTimerInList(mCurrent, wanted))
                && (mWantedActiveTimer < 0 || mWantedActiveTimer == mCurrentActiveTimer);
    }

    public List<TTRPTCOClimaTimerStateReportV4.Timer> getCurrentForReport() {
        // Report order follows mCurrent's ascending ids; timers whose date mode cannot be
        // converted come back null and are left out.
        return mCurrent.stream().map(this::convert).filter(Objects::nonNull).collect(Collectors.toList());
    }

    /**
     * Updates or inserts a ClimaTimer according to if it is already in mCurrent or not
     * @return true if 'a': the timer is new (i.e. not yet in mCurrent) or 'b': the new timer is
     * different from the old timer
     */
    private boolean onCurrentChange(ParkHeaterTimer timer, int timerId) {
        // A non-zero state is treated as not valid, so the last valid entry stays in mCurrent and
        // no change is reported.
        if ((timer == null) || (timer.getState() != 0)) {
            return false;
        }
        int index = -1;
        for (int i = 0; i < mCurrent.size(); i++) {
            if (mCurrent.get(i).first.equals(timerId)) {
                index = i;
                break;
            }
        }
        if (index >= 0) {
            // Equality covers the seven fields compared by areTimersEqual.
            final boolean change = !areTimersEqual(mCurrent.get(index).second, timer);
            if (change) {
                mCurrent.set(index, new Pair<>(timerId, timer));
            }
            return change;
        } else {
            mCurrent.add(new Pair<>(timerId, timer));
            // Keeps ids ascending, e.g. timer 2 arriving before timer 1 still gives [1, 2].
            mCurrent.sort(Comparator.comparing(pair -> pair.first));
        }
        // A first value for an id always counts as a change.
        return true;
    }

    private boolean onCurrentActiveTimerChange(StatefulUInt8 activeTimer) {
        if ((activeTimer == null) || (activeTimer.getState() != 0)) {
            return false;
        }
        // Going from the initial -1 to any valid value, 0 included, counts as a change.
        final boolean change = mCurrentActiveTimer != activeTimer.getValue();
        mCurrentActiveTimer = activeTimer.getValue();
        return change;
    }

    private static boolean isTimerInList(final List<Pair<Integer, ParkHeaterTimer>> list,
                                         final Pair<Integer, ParkHeaterTimer> timer) {
        if ((timer == null) || (list == null)) {
            return false;
        }
        // An id missing from the list yields null from getTimer, which never equals a non-null
        // timer, so the result is false.
        return areTimersEqual(getTimer(list, timer.first), timer.second);
    }

    private static boolean areTimersEqual(final ParkHeaterTimer first, final ParkHeaterTimer second) {
        if (first == second) {
            return true;
        }
        if ((first == null) || (second == null)) {
            return false;
        }
        // Two timers compare equal when these seven fields match; the objects themselves are not
        // compared.
        return (first.getState() == second.getState())
                && (first.getDateMode() == second.getDateMode())
                && (first.getYear() == second.getYear())
                && (first.getMonth() == second.getMonth())
                && (first.getDay() == second.getDay())
                && (first.getHour() == second.getHour())
                && (first.getMinute() == second.getMinute());
    }

    /**
     * Retrieve the wanted timer from a timer list
     * @param list the timer list
     * @param id the wanted timer ID
     * @return the wanted timer, or null if the timer could not be found
     */
    private static ParkHeaterTimer getTimer(List<Pair<Integer, ParkHeaterTimer>> list, int id) {
        // findAny is enough because onCurrentChange stores at most one entry per id.
        return list.stream().filter(timer -> id == timer.first).map(pair -> pair.second).findAny().orElse(null);
    }

    /**
     * Whether the given timer is the active timer. Exception if it is unknown which timer is active
     * (mCurrentActiveTimer < 0)
     */
    private boolean isTimerActive(int id) {
        if (mCurrentActiveTimer < 0) {
            throw new IllegalStateException("No idea which clima timer is active");
        }
        // Value 4 covers both timers, e.g. selector 4 and id 2 gives true, while selector 3 and id
        // 1 gives false.
        if (mCurrentActiveTimer == 4) {
            return (id == 1) || (id == 2);
        } else {
            return (id == mCurrentActiveTimer);
        }
    }

    /**
     * @throws ConversionException if it is unknown which timers are active (active timer value < 0)
     * @return ArrayList of all currently active clima timers.
     */
    private List<Integer> activeTimers() throws ConversionException {
        if (mCurrentActiveTimer < 0) {
            throw new ConversionException("No idea which clima timer is active");
        }
        // Each case returns a new mutable list because calculateWantedActiveTimer adds to and
        // removes from it. Values above 4 throw an unchecked exception, unlike the unknown case.
        switch (mCurrentActiveTimer) {
            case 0:
                return new ArrayList<>();
            case 1:
            case 2:
            case 3:
                return new ArrayList<>(Collections.singletonList(mCurrentActiveTimer));
            case 4:
                return new ArrayList<>(Arrays.asList(1, 2));
            default:
                throw new IllegalStateException("Unknown value for active timer");
        }
    }

    /**
     * @return the ID of the timer that will be active when all wanted timers are applied, or -1 if
     *   nothing has to be changed.
     * @throws ConversionException if active timers could not be active together or if active timer
     *   status is unclear
     */
    private int calculateWantedActiveTimer(List<TTRPTCTEditClimaTimerV3.Timer> timers) throws ConversionException {
        boolean changeNeeded = false;
        // Starts from the currently active set and applies only the requested differences.
        List<Integer> wantedActive = activeTimers();
        for (TTRPTCTEditClimaTimerV3.Timer timer : timers) {
            // Only timers carrying an activation state that disagrees with current membership
            // count. Example: selector 1, edit sets timer 2 active and timer 1 inactive; [1]
            // becomes [1, 2], then [2], giving 2.
            if (timer.hasActivationState() && (timer.getActivationState().getValue() != wantedActive.contains(timer.getTimerId()))) {
                changeNeeded = true;
                if (timer.getActivationState().getValue()) {
                    wantedActive.add(timer.getTimerId());
                } else {
                    // The cast selects remove(Object) instead of remove(int index).
                    wantedActive.remove((Integer) timer.getTimerId());
                }
            }
        }
        if (!changeNeeded) {
            return -1;
        }
        // Only the pair {1, 2} can be active together and is encoded as 4.
        if ((wantedActive.size() == 2) && wantedActive.containsAll(Arrays.asList(1, 2))) {
            return 4;
        } else if (wantedActive.size() > 1) {
            // Any other multi-timer set, e.g. [1, 3], is rejected.
            throw new ConversionException("Cannot activate more than one timer at a time (wanted: " + wantedActive + ")");
        } else if (wantedActive.size() == 1) {
            return wantedActive.iterator().next();
        } else {
            // An empty set is encoded as 0, meaning no timer active.
            return 0;
        }
    }

    private TTRPTCOClimaTimerStateReportV4.Timer convert(Pair<Integer, ParkHeaterTimer> timerPair) {
        // Only date mode 0 (single) and 6 (recurring) are turned into report timers; anything else
        // is logged and skipped by the caller.
        if ((timerPair.second.getDateMode() != 0) && (timerPair.second.getDateMode() != 6)) {
            Log.e("RPT", "Cannot convert clima timer with date mode: " + timerPair.second.getDateMode());
            return null;
        }
        final TTRPTCOClimaTimerStateReportV4.Timer.Builder builder = TTRPTCOClimaTimerStateReportV4.Timer.newBuilder();
        builder.setTimerId(Utils.wrap(timerPair.first));
        if (timerPair.second.getDateMode() == 6) {
            final TTRPTCOClimaTimerStateReportV4.Timer.Recurring.Builder recurring = TTRPTCOClimaTimerStateReportV4.Timer.Recurring.newBuilder();
            // Stored hour and minute are shifted from the offset to a UTC "HH:mm" string by
            // dateTimeToString.
            recurring.setDepartureTime(Utils.wrap(dateTimeToString(timerPair.second.getHour(), timerPair.second.getMinute())));
            recurring.setRecurringOn(convertToRecurringOn(timerPair.second.getDay()));
            builder.setRecurring(recurring);
        } else {
            final TTRPTCOClimaTimerStateReportV4.Timer.Single.Builder single = TTRPTCOClimaTimerStateReportV4.Timer.Single.newBuilder();
            // Year is stored relative to 2000, e.g. 25 becomes 2025, and the fields are read at
            // mCustomerTimeOffset.
            single.setDepartureDateTime(dateTimeToTimeStamp(timerPair.second.getYear() + 2000, timerPair.second.getMonth(), timerPair.second.getDay(), timerPair.second.getHour(), timerPair.second.getMinute()));
            builder.setSingle(single);
        }
        // The activation state is left out while the selector is unknown, since isTimerActive
        // would throw then.
        if (mCurrentActiveTimer >= 0) {
            builder.setActivationState(Utils.wrap(isTimerActive(timerPair.first)));
        }
        return builder.build();
    }

    private static TTRPTCOClimaTimerStateReportV4.Timer.RecurringOn.Builder convertToRecurringOn(short day) {
        final TTRPTCOClimaTimerStateReportV4.Timer.RecurringOn.Builder builder = TTRPTCOClimaTimerStateReportV4.Timer.RecurringOn.newBuilder();
        // Weekday bits run from bit 0 for Monday to bit 6 for Sunday, e.g. 0x1F means Monday to
        // Friday; this is the reverse of convert(RecurringOn).
        builder.setMondays((day & 1) != 0);
        builder.setTuesdays((day & 2) != 0);
        builder.setWednesdays((day & 4) != 0);
        builder.setThursdays((day & 8) != 0);
        builder.setFridays((day & 0x10) != 0);
        builder.setSaturdays((day & 0x20) != 0);
        builder.setSundays((day & 0x40) != 0);
        return builder;
    }

    private Pair<Integer, ParkHeaterTimer> convert(TTRPTCTEditClimaTimerV3.Timer timer) throws ConversionException {
        // The current vehicle timer supplies any field the edit leaves out; it is null for a timer
        // not yet reported.
        final ParkHeaterTimer current = getTimer(mCurrent, timer.getTimerId());
        final ParkHeaterTimer converted = new ParkHeaterTimer();
        // State 0 lets the result compare equal to a valid mCurrent entry in isTimerInList.
        converted.setState((short) 0);
        switch (timer.getTypeCase()) {
            case SINGLE:
                converted.setDateMode((short) 0);
                // A single timer is rejected when the edit carries no departure date-time, even if
                // the current timer has one.
                if (!timer.getSingle().hasDepartureDateTime()) {
                    throw new ConversionException("Cannot change timer to single timer without departure date time");
                }
                setDateTime(converted, timer.getSingle().getDepartureDateTime());
                break;
            case RECURRING:
                converted.setDateMode((short) 6);
                // The recurring branch may take hour, minute and weekdays from the current timer
                // and throws if one of them is missing and no current timer exists.
                setDateTime(converted, current, timer.getRecurring());
                break;
            case TYPE_NOT_SET:
            default:
                // Without a type the whole time configuration is copied from the current timer, so
                // a brand-new timer must state its type.
                if (current == null) {
                    throw new ConversionException("Cannot create new timer without time: " + timer);
                }
                converted.setDateMode(current.getDateMode());
                converted.setYear(current.getYear());
                converted.setMonth(current.getMonth());
                converted.setDay(current.getDay());
                converted.setHour(current.getHour());
                converted.setMinute(current.getMinute());
                Log.w("RPT", "Received clima timer without timer configuration");
                break;
        }
        return new Pair<>(timer.getTimerId(), converted);
    }

    @SuppressWarnings("checkstyle:MagicNumber")
    private static short convert(TTRPTCTEditClimaTimerV3.Timer.RecurringOn recurringOn) {
        // A null value gives no weekdays set.
        if (recurringOn == null) {
            Log.e("RPT", "No weekdays present for cyclic clima timer");
            return 0;
        }
        // Bits are ORed per weekday, e.g. Monday, Wednesday and Sunday give 1 | 4 | 0x40 = 0x45.
        int result = 0;
        if (recurringOn.getMondays()) {
            result |= 1;
        }
        if (recurringOn.getTuesdays()) {
            result |= 2;
        }
        if (recurringOn.getWednesdays()) {
            result |= 4;
        }
        if (recurringOn.getThursdays()) {
            result |= 8;
        }
        if (recurringOn.getFridays()) {
            result |= 0x10;
        }
        if (recurringOn.getSaturdays()) {
            result |= 0x20;
        }
        if (recurringOn.getSundays()) {
            result |= 0x40;
        }
        return (short) result;
    }

    /**
     * One formatter serves both parsing and printing; DateTimeFormatter is immutable, so sharing
     * it is fine.
     */
    private static final DateTimeFormatter sTimeFormat = DateTimeFormatter.ofPattern("HH:mm");

    private void setDateTime(final ParkHeaterTimer timer, final ParkHeaterTimer current, final TTRPTCTEditClimaTimerV3.Timer.Recurring recurring) throws ConversionException {
        if (recurring.hasDepartureTime()) {
            final LocalTime localTime;
            try {
                // HH and mm each take exactly two digits, so "07:30" parses while "7:30" throws
                // and is rethrown as ConversionException.
                localTime = LocalTime.from(sTimeFormat.parse(recurring.getDepartureTime().getValue()));
            } catch (DateTimeException e) {
                Log.e("RPT", "Cannot parse date: " + recurring.getDepartureTime().getValue());
                throw new ConversionException(e);
            }
            OffsetTime time = OffsetTime.of(localTime, ZoneOffset.UTC);
            // The cloud time is UTC and is shifted to the offset, e.g. "06:30" at +02:00 stores
            // 08:30; with "23:30" it stores 01:30.
            time = time.withOffsetSameInstant(mCustomerTimeOffset);
            timer.setHour((short) time.getHour());
            timer.setMinute((short) time.getMinute());
        } else {
            if (current == null) {
                throw new ConversionException("Cannot create new recurring clima timer without a date");
            }
            timer.setHour(current.getHour());
            timer.setMinute(current.getMinute());
        }
        if (recurring.hasRecurringOn()) {
            timer.setDay(convert(recurring.getRecurringOn()));
        } else {
            if (current == null) {
                throw new ConversionException("Cannot create new recurring clima timer without information on when the timer recurs");
            }
            timer.setDay(current.getDay());
        }
        // Recurring timers store 0xFF in both month and year.
        timer.setMonth((short) 0xFF);
        timer.setYear((short) 0xFF);
    }

    @SuppressWarnings("checkstyle:MagicNumber")
    private void setDateTime(final ParkHeaterTimer timer, final Timestamp timestamp) {
        // A null timestamp leaves the date fields unset; the SINGLE branch in convert checks
        // hasDepartureDateTime first.
        if (timestamp == null) {
            return;
        }
        final OffsetDateTime dateTime = Utils.toOffsetDateTime(timestamp, mCustomerTimeOffset);
        // Year is stored relative to 2000, e.g. 2025 becomes 25, matching the +2000 in the report
        // conversion.
        timer.setYear((short) (dateTime.getYear() - 2000));
        timer.setMonth((short) dateTime.getMonth().getValue());
        timer.setDay((short) dateTime.getDayOfMonth());
        timer.setHour((short) dateTime.getHour());
        timer.setMinute((short) dateTime.getMinute());
    }

    private String dateTimeToString(int hour, int minute) {
        // Reverse of the recurring setDateTime, e.g. stored 08:30 at +02:00 gives "06:30".
        OffsetTime time = OffsetTime.of(hour, minute, 0, 0, mCustomerTimeOffset);
        time = time.withOffsetSameInstant(ZoneOffset.UTC);
        return sTimeFormat.format(time);
    }

    private Timestamp.Builder dateTimeToTimeStamp(int year, int month, int day, int hour, int minute) {
        final OffsetDateTime dateTime = OffsetDateTime.of(year, month, day, hour, minute, 0, 0, mCustomerTimeOffset);
        return Utils.toTimestamp(dateTime);
    }

    /** @return the clima timer ID that this topic refers to */
    private static int topicToTimerId(PubSubTopic topic) {
        // Status, request and status-request topics all map to their timer id; any other topic
        // throws.
        if (PubSubTopic.DorveBex.Vehicle.CLIMA_TIMER_1_STATUS.equals(topic)) {
            return 1;
        } else if (PubSubTopic.DorveBex.Vehicle.CLIMA_TIMER_1_REQ.equals(topic)) {
            return 1;
        } else if (PubSubTopic.DorveBex.Vehicle.CLIMA_TIMER_1_STATUS_REQ.equals(topic)) {
            return 1;
        } else if (PubSubTopic.DorveBex.Vehicle.CLIMA_TIMER_2_STATUS.equals(topic)) {
            return 2;
        } else if (PubSubTopic.DorveBex.Vehicle.CLIMA_TIMER_2_REQ.equals(topic)) {
            return 2;
        } else if (PubSubTopic.DorveBex.Vehicle.CLIMA_TIMER_2_STATUS_REQ.equals(topic)) {
            return 2;
        } else {
            throw new IllegalArgumentException("Unknown topic: " + topic);
        }
    }

    /** @return the topic used for sending the timer with `id` to the vehicle */
    private static PubSubTopic timerIdToRequestTopic(int id) {
        // Only ids 1 and 2 have request topics; any other id throws IllegalArgumentException.
        switch (id) {
            case 1:
                return PubSubTopic.DorveBex.Vehicle.CLIMA_TIMER_1_REQ;
            case 2:
                return PubSubTopic.DorveBex.Vehicle.CLIMA_TIMER_2_REQ;
            default:
                throw new IllegalArgumentException("Unknown timer: " + id);
        }
    }

    @SuppressWarnings("checkstyle:MagicNumber")
    private static boolean isInstalled(short installationValue) {
        // Reads bits 3 to 6 and counts set bits: 0x18 gives 0b0011, two bits, so installed; 0x08
        // gives one bit, so not installed.
        int value = (installationValue >>> 3) & 0x0F;
        return Integer.bitCount(value) >= 2;
    }
}
