/*
 * Tests ClimaTimers on the harness bus without starting the service. Vehicle park heater timers
 * become cloud reports in UTC, and cloud timers become vehicle-local requests. mBus.get reads back
 * the last value published on a topic.
 */
package dorvebex;

import com.google.protobuf.BoolValue;
import com.google.protobuf.StringValue;
import com.google.protobuf.Timestamp;

import domain.backend.proto.TTRPTCOClimaTimerStateReportV4;
import domain.backend.proto.TTRPTCTEditClimaTimerV3.Timer;
import domain.vehicle.v1.models.ParkHeaterTimer;
import domain.vehicle.v1.models.StatefulUInt8;

import java.time.Instant;
import java.time.ZoneOffset;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static pubsub.PubSubTopic.DorveBex.Vehicle;

class ClimaTimersTest extends Harness {
    private ClimaTimers mTimers;

    /** Timer 1 departs at 08:30 vehicle time on Mondays and Sundays and is active; timer 2 once on 2026-12-24 at 08:00. */
    @BeforeEach
    void activate() {
        // The harness state comes first, so the next publication replaces its timer 1. Timer 2 and
        // the active-timer status of 1 stay as the harness set them.
        putVehicleState();
        publish(Vehicle.CLIMA_TIMER_1_STATUS, climaTimer(6, 0xFF, 0xFF, 0x41, 8, 30));
        // Both callbacks do nothing, because these tests read results from the bus and from return
        // values.
        mTimers = new ClimaTimers(change -> { }, installed -> { });
        mTimers.activate(mBus);
        // With an offset of +02:00, each vehicle time here is two hours ahead of the UTC time the
        // cloud sees.
        mTimers.setCustomerTimeOffset(ZoneOffset.ofHours(2));
    }

    private static List<Integer> fields(ParkHeaterTimer timer) {
        return List.of((int) timer.getDateMode(), (int) timer.getYear(), (int) timer.getMonth(), (int) timer.getDay(),
                (int) timer.getHour(), (int) timer.getMinute());
    }

    private static Timer active(int id, boolean active) {
        return Timer.newBuilder().setTimerId(id).setActivationState(BoolValue.of(active)).build();
    }

    private static Timer.Recurring.Builder tuesdaysAndSundays(String time) {
        return Timer.Recurring.newBuilder().setDepartureTime(StringValue.of(time))
                .setRecurringOn(Timer.RecurringOn.newBuilder().setTuesdays(true).setSundays(true));
    }

    @Test
    void vehicleTimersAreReportedInUtcWithWeekdayBits() {
        // Timer 1 at 08:30 local is reported as 06:30. Timer 2 (year 26, December 24, 08:00 local)
        // becomes 2026-12-24T06:00Z. Only timer 1 is active, matching the status of 1.
        final List<TTRPTCOClimaTimerStateReportV4.Timer> report = mTimers.getCurrentForReport();
        final TTRPTCOClimaTimerStateReportV4.Timer.Recurring recurring = report.get(0).getRecurring();
        assertEquals("06:30", recurring.getDepartureTime().getValue());
        final TTRPTCOClimaTimerStateReportV4.Timer.RecurringOn on = recurring.getRecurringOn();
        assertTrue(on.getMondays() && on.getSundays());
        assertFalse(on.getTuesdays() || on.getWednesdays() || on.getThursdays() || on.getFridays() || on.getSaturdays());
        assertTrue(report.get(0).getActivationState().getValue());
        assertEquals(Instant.parse("2026-12-24T06:00:00Z").getEpochSecond(), report.get(1).getSingle().getDepartureDateTime().getSeconds());
        assertFalse(report.get(1).getActivationState().getValue());
    }

    @Test
    void cloudTimersAreConvertedToVehicleLocalTime() throws ConversionException {
        // A recurring 06:15 UTC on Tuesdays and Sundays becomes 08:15 local with mask 0x42. The
        // single departure at 2026-12-31T23:30Z plus two hours is 2027-01-01 01:30, sent as date
        // mode 0, year 27.
        final Timestamp newYearsEve = Timestamp.newBuilder().setSeconds(Instant.parse("2026-12-31T23:30:00Z").getEpochSecond()).build();
        assertTrue(mTimers.applyWanted(List.of(
                Timer.newBuilder().setTimerId(1).setRecurring(tuesdaysAndSundays("06:15")).build(),
                Timer.newBuilder().setTimerId(2).setSingle(Timer.Single.newBuilder().setDepartureDateTime(newYearsEve)).build())));
        assertEquals(List.of(6, 0xFF, 0xFF, 0x42, 8, 15), fields(mBus.get(Vehicle.CLIMA_TIMER_1_REQ)));
        assertEquals(List.of(0, 27, 1, 1, 1, 30), fields(mBus.get(Vehicle.CLIMA_TIMER_2_REQ)));
        // No activation state was given, so no active-timer request goes out. The wanted state
        // does not yet count as applied.
        assertNull(mBus.get(Vehicle.PARKHEATER_ACTIVE_TIMER_REQ));
        assertFalse(mTimers.isWantedApplied());
        // Hours must have two digits, so "6:15" fails conversion.
        assertThrows(ConversionException.class, () -> mTimers.applyWanted(List.of(
                Timer.newBuilder().setTimerId(1).setRecurring(tuesdaysAndSundays("6:15")).build())));
    }

    /**
     * Publishing null first keeps a request from an earlier call from being read. A result of -1
     * means nothing was requested.
     */
    private int wantedActiveTimer(Timer... timers) throws ConversionException {
        publish(Vehicle.PARKHEATER_ACTIVE_TIMER_REQ, null);
        mTimers.applyWanted(List.of(timers));
        final StatefulUInt8 request = mBus.get(Vehicle.PARKHEATER_ACTIVE_TIMER_REQ);
        return (request == null) ? -1 : request.getValue();
    }

    @Test
    void activeTimersAreEncodedAndOnlyTimersOneAndTwoRunTogether() throws ConversionException {
        // Timer 1 is already active, so activating it sends nothing. Adding timer 2 requests 4,
        // timer 2 alone requests 2, and no active timer requests 0.
        assertEquals(-1, wantedActiveTimer(active(1, true)));
        assertEquals(4, wantedActiveTimer(active(2, true)));
        assertEquals(2, wantedActiveTimer(active(1, false), active(2, true)));
        assertEquals(0, wantedActiveTimer(active(1, false)));
        // Only the activation changed, so the timers themselves are not sent again.
        assertNull(mBus.get(Vehicle.CLIMA_TIMER_1_REQ));
        assertNull(mBus.get(Vehicle.CLIMA_TIMER_2_REQ));

        // Timer ID 3 fails conversion.
        assertThrows(ConversionException.class, () -> mTimers.applyWanted(List.of(
                Timer.newBuilder().setTimerId(3).setActivationState(BoolValue.of(true)).setRecurring(tuesdaysAndSundays("06:15")).build())));
    }
}
