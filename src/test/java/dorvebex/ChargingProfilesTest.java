/*
 * Tests how ChargingProfiles turns cloud profile jobs into vehicle update requests, reports the
 * vehicle's profiles back and decides when a wanted state is applied. Before each test the vehicle
 * has one home profile, P1, with a recurring timer T1 at 07:30:00Z on Mondays and Fridays and a
 * single timer T2. The class is then activated on the bus. Jobs go through applyWanted or
 * addProfile, and what reaches the vehicle is read back from the last update or create message.
 * deliver feeds a new vehicle profile list so the test can see whether isWantedApplied follows.
 */
package dorvebex;

import com.google.protobuf.BoolValue;
import com.google.protobuf.Int32Value;
import com.google.protobuf.StringValue;
import com.google.protobuf.Timestamp;

import domain.backend.proto.TTRPTCOChargingProfileTimerStateReportV4.ProfileStateReport;
import domain.backend.proto.TTRPTCTAddChargingProfileV2;
import domain.backend.proto.TTRPTCTSetChargingProfileTimerV3.Profile;
import domain.vehicle.v2.models.remoteprofileandtimer.HvChargingProfile;
import domain.vehicle.v2.models.remoteprofileandtimer.HvChargingTimer;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.List;
import java.util.Set;
import java.util.function.UnaryOperator;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static pubsub.PubSubTopic.DorveBex.Vehicle;

class ChargingProfilesTest extends Harness {
    private ChargingProfiles mProfiles;

    /** The home profile with the given first timer and a single timer on 2026-12-24 at 08:15 vehicle time. */
    private static HvChargingProfile home(HvChargingTimer first) {
        final HvChargingProfile home = homeProfile();
        final HvChargingTimer single = recurringTimer("T2", "08:15:00Z");
        single.setIsCycle(false);
        single.setDepartureDate("2026-12-24");
        home.setChargingTimers(List.of(first, single));
        return home;
    }

    @BeforeEach
    void activate() {
        publish(Vehicle.HV_CHARGING_PROFILES, profiles(home(recurringTimer("T1", "07:30:00Z", DayOfWeek.MONDAY, DayOfWeek.FRIDAY))));
        // Both callbacks are stubs: changes are ignored and every error code answers false.
        mProfiles = new ChargingProfiles(change -> { }, errorCode -> false);
        mProfiles.activate(mBus, mPrefs);
    }

    private static Profile.Timer.Builder timer(int id) {
        return Profile.Timer.newBuilder().setTimerId(Int32Value.of(id));
    }

    /**
     * Reads exactly three flags for Monday to Wednesday, so fewer throws
     * ArrayIndexOutOfBoundsException; Friday is always set and the other days stay false.
     */
    private static Profile.Timer.Recurring.Builder recurring(String time, boolean... mondayToWednesday) {
        return Profile.Timer.Recurring.newBuilder().setDepartureTime(StringValue.of(time)).setRecurringOn(
                Profile.Timer.RecurringOn.newBuilder().setMondays(mondayToWednesday[0]).setTuesdays(mondayToWednesday[1])
                        .setWednesdays(mondayToWednesday[2]).setFridays(true));
    }

    /**
     * Every range made here has cloud id 1 and a start time only, so the vehicle's end time is
     * kept.
     */
    private static Profile.ChargingTimePreference.Builder range(String start) {
        return Profile.ChargingTimePreference.newBuilder().setId(Int32Value.of(1)).setStartTime(StringValue.of(start));
    }

    private HvChargingProfile requested() {
        // The last update request on the bus, or null when no request was sent in this test.
        return mBus.get(Vehicle.UPDATE_HV_CHARGING_PROFILE);
    }

    @Test
    void timesAreShiftedByTheCustomerOffsetBothWays() throws ConversionException {
        // With a customer offset of +02:00, cloud times gain two hours on the way to the vehicle.
        // 05:30:45 becomes 07:30:00+02:00 with its seconds dropped, 05:00 becomes 07:00:00+02:00,
        // and 23:30 UTC on the last day of a year becomes 01:30+02:00 on the next day, a Friday.
        mProfiles.setCustomerTimeOffset(ZoneOffset.ofHours(2));
        final long newYearsEve = Instant.parse("2026-12-31T23:30:00Z").getEpochSecond();
        assertTrue(mProfiles.applyWanted(Profile.newBuilder().setProfileId(1).addPreferredChargingTimes(range("05:30:45"))
                .addTimers(timer(1).setRecurring(recurring("05:00", false, true, false)))
                .addTimers(timer(2).setSingle(Profile.Timer.Single.newBuilder().setDepartureDateTime(Timestamp.newBuilder().setSeconds(newYearsEve))))
                .build()));
        final HvChargingProfile request = requested();
        assertEquals("07:30:00+02:00", request.getChargingTimeRanges().get(0).getStartTime());
        assertEquals("06:00:00Z", request.getChargingTimeRanges().get(0).getEndTime());
        final HvChargingTimer recurringTimer = request.getChargingTimers().get(0);
        assertEquals("07:00:00+02:00", recurringTimer.getDepartureTime());
        // Compared as a set, so only which days are requested counts, not their order.
        assertEquals(Set.of(DayOfWeek.TUESDAY, DayOfWeek.FRIDAY), Set.copyOf(recurringTimer.getCyclicWeekdays()));
        final HvChargingTimer singleTimer = request.getChargingTimers().get(1);
        assertEquals("2027-01-01", singleTimer.getDepartureDate());
        assertEquals("01:30:00+02:00", singleTimer.getDepartureTime());
        assertEquals(List.of(DayOfWeek.FRIDAY), singleTimer.getCyclicWeekdays());

        // The report goes the other way and vehicle times lose two hours: the range start reads
        // 20:00, T1 at 07:30:00Z reads 05:30 and T2 at 08:15 reads 06:15 UTC, in hours and
        // minutes.
        final ProfileStateReport.Profile report = mProfiles.getCurrentForReport().get(0);
        assertEquals("20:00", report.getPreferredChargingTimes(0).getStartTime().getValue());
        final ProfileStateReport.Profile.Timer.Recurring reported = report.getTimers(0).getRecurring();
        assertEquals("05:30", reported.getDepartureTime().getValue());
        assertTrue(reported.getRecurringOn().getMondays() && reported.getRecurringOn().getFridays());
        assertFalse(reported.getRecurringOn().getTuesdays() || reported.getRecurringOn().getSundays());
        assertEquals(Instant.parse("2026-12-24T06:15:00Z").getEpochSecond(),
                report.getTimers(1).getSingle().getDepartureDateTime().getSeconds());
    }

    @Test
    void requestIsAppliedWhenTheVehicleReportsItWhateverTheZeroOffsetAndWeekdayOrder() throws ConversionException {
        // "07:30" UTC on Mondays and Fridays is what the vehicle has as "07:30:00Z" on [MONDAY, FRIDAY].
        assertFalse(mProfiles.applyWanted(Profile.newBuilder().setProfileId(1).addPreferredChargingTimes(range("22:00"))
                .addTimers(timer(1).setRecurring(recurring("07:30", true, false, false))).build()));
        // A job equal to the vehicle's state returns false, sends nothing and counts as applied at
        // once.
        assertNull(requested());
        assertTrue(mProfiles.isWantedApplied());

        // Adding Tuesday is a change: a request goes out, and the wanted state stays unapplied
        // until the vehicle reports it.
        assertTrue(mProfiles.applyWanted(Profile.newBuilder().setProfileId(1).addTimers(timer(1).setRecurring(recurring("07:30", true, true, false))).build()));
        assertFalse(mProfiles.isWantedApplied());
        final HvChargingProfile reported = home(recurringTimer("T1", "07:30:00Z", DayOfWeek.FRIDAY, DayOfWeek.TUESDAY, DayOfWeek.MONDAY));
        deliver(Vehicle.HV_CHARGING_PROFILES, profiles(reported));
        assertTrue(mProfiles.isWantedApplied());

        // A timer sent with only its activation keeps its departure time and weekdays.
        assertTrue(mProfiles.applyWanted(Profile.newBuilder().setProfileId(1).addTimers(timer(1).setActivationState(BoolValue.of(false))).build()));
        // The vehicle's answer to the activation-only change: same time and days, with the timer
        // off.
        final HvChargingTimer off = recurringTimer("T1", "07:30:00Z", DayOfWeek.MONDAY, DayOfWeek.TUESDAY, DayOfWeek.FRIDAY);
        off.setIsTimerActivated(false);
        deliver(Vehicle.HV_CHARGING_PROFILES, profiles(home(off)));
        assertTrue(mProfiles.isWantedApplied());

        mProfiles.addProfile(TTRPTCTAddChargingProfileV2.newBuilder().setProfileName("Work").setPostalAddress(StringValue.of("Main St 1")).build());
        // A profile named Work without the requested postal address does not yet satisfy the add;
        // one that also carries the address does.
        deliver(Vehicle.HV_CHARGING_PROFILES, profiles(reported, profile("P2", "Work")));
        assertFalse(mProfiles.isWantedApplied());
        final HvChargingProfile work = profile("P2", "Work");
        work.setPostalAddress("Main St 1");
        deliver(Vehicle.HV_CHARGING_PROFILES, profiles(reported, work));
        assertTrue(mProfiles.isWantedApplied());
    }

    @Test
    void profileWithoutTimersOrTimeRangesCanBeUpdated() throws ConversionException {
        deliver(Vehicle.HV_CHARGING_PROFILES, profiles(profile("P1", "Home")));
        assertTrue(mProfiles.applyWanted(Profile.newBuilder().setProfileId(1).setTargetSoc(Int32Value.of(90)).build()));
        // Ranges the profile lacks stay null in the request instead of becoming an empty list.
        assertNull(requested().getChargingTimeRanges());
        deliver(Vehicle.HV_CHARGING_PROFILES, profiles(requested()));
        assertTrue(mProfiles.isWantedApplied());
        // With no range on the vehicle, a job that sends a range is refused.
        assertRejected(p -> p.addPreferredChargingTimes(range("22:00")));
    }

    /**
     * Starts each job at profile id 1, the only profile the vehicle has, so a rejection comes from
     * the change alone.
     */
    private void assertRejected(UnaryOperator<Profile.Builder> change) {
        assertThrows(ConversionException.class, () -> mProfiles.applyWanted(change.apply(Profile.newBuilder().setProfileId(1)).build()));
    }

    private void assertRejected(TTRPTCTAddChargingProfileV2.Builder job) {
        assertThrows(ConversionException.class, () -> mProfiles.addProfile(job.build()));
    }

    @Test
    void jobsOutsideTheVehicleLimitsAreRejected() throws ConversionException {
        // Each job here breaks one limit: an unknown profile, timer id 4, range id 5, hour 25, a
        // state of charge outside 0 to 100, an empty or 63-character name, a radius above 1000, a
        // position without a radius, or an empty address.
        assertRejected(p -> p.setProfileId(2));
        assertRejected(p -> p.addTimers(timer(4)));
        assertRejected(p -> p.addPreferredChargingTimes(range("22:00").setId(Int32Value.of(5))));
        assertRejected(p -> p.addPreferredChargingTimes(range("25:00")));
        assertRejected(p -> p.setTargetSoc(Int32Value.of(101)));
        assertRejected(p -> p.setMinimumSoc(Int32Value.of(-1)));
        assertRejected(p -> p.setProfileName(StringValue.of("")));
        assertRejected(p -> p.setProfileName(StringValue.of("n".repeat(63))));
        assertRejected(p -> p.setProfilePosition(Profile.ProfilePosition.newBuilder().setGpsPosition("52.5,13.4").setGpsRadius(Int32Value.of(1001))));
        assertRejected(p -> p.setProfilePosition(Profile.ProfilePosition.newBuilder().setGpsPosition("52.5,13.4")));
        assertRejected(p -> p.setPostalAddress(StringValue.of("")));
        assertNull(requested());

        // The boundary values themselves are accepted: target 100, minimum 0, a 62-character name
        // and radius 1000.
        assertTrue(mProfiles.applyWanted(Profile.newBuilder().setProfileId(1).setTargetSoc(Int32Value.of(100)).setMinimumSoc(Int32Value.of(0))
                .setProfileName(StringValue.of("n".repeat(62))).setProfilePosition(Profile.ProfilePosition.newBuilder()
                        .setGpsPosition("52.5,13.4").setGpsRadius(Int32Value.of(1000))).build()));

        // One builder is shared by later jobs, and each setGpsRadius overwrites the radius, so it
        // holds -1 and then 0.
        final TTRPTCTAddChargingProfileV2.ProfilePosition.Builder position = TTRPTCTAddChargingProfileV2.ProfilePosition.newBuilder().setGpsPosition("52.5,13.4");
        assertRejected(TTRPTCTAddChargingProfileV2.newBuilder());
        assertRejected(TTRPTCTAddChargingProfileV2.newBuilder().setProfileName("n".repeat(63)));
        assertRejected(TTRPTCTAddChargingProfileV2.newBuilder().setProfileName("Work").setProfilePosition(position.setGpsRadius(Int32Value.of(-1))));
        assertRejected(TTRPTCTAddChargingProfileV2.newBuilder().setProfileName("Work").setPostalAddress(StringValue.of("a".repeat(63))));
        assertNull(mBus.get(Vehicle.CREATE_HV_CHARGING_PROFILE));
        mProfiles.addProfile(TTRPTCTAddChargingProfileV2.newBuilder().setProfileName("n".repeat(62))
                .setProfilePosition(position.setGpsRadius(Int32Value.of(0))).build());
        // A radius of 0 reaches the vehicle as 0L, not as null.
        assertEquals(0L, mBus.<HvChargingProfile>get(Vehicle.CREATE_HV_CHARGING_PROFILE).getGpsRadius());
    }
}
