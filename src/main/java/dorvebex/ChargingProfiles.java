/*
 * Keeps a cached view of the vehicle's charging profiles, the active profile setting and the next
 * charging timer, fed by three broker topics, and turns backend jobs into create, update and
 * delete publications toward the vehicle. Incoming requests are validated and merged over the
 * cached profile, with backend integer ids translated to vehicle string ids through three
 * persisted mappings that ensureCompleteIdMapping completes whenever the profile list changes. The
 * last request is held as the wanted state so callers can poll isWantedApplied until the vehicle
 * reports it back. The same cache is converted back into report messages, with times moved between
 * UTC on the backend side and the customer offset on the vehicle side. activate must run before
 * any other call, since it sets the broker and preferences and loads the mappings.
 */
package dorvebex;

import com.google.protobuf.Int32Value;

import domain.backend.proto.TTRPTCOChargingProfileTimerStateReportV4.ProfileStateReport;
import domain.backend.proto.TTRPTCOChargingProfileTimerStateReportV4.ProfileStateReport.NextChargingTimerInformation;
import domain.backend.proto.TTRPTCTAddChargingProfileV2;
import domain.backend.proto.TTRPTCTSetChargingProfileTimerV3;
import domain.backend.proto.TTRPTCTSetChargingProfileTimerV3.Profile.ChargingTimePreference;
import domain.backend.proto.TTRPTCTSetChargingProfileTimerV3.Profile.MaxChargeCurrent;
import domain.backend.proto.TTRPTCTSetChargingProfileTimerV3.Profile.ProfileOptions.AutoUnlockAC;
import domain.backend.proto.TTRPTCTSetChargingProfileTimerV3.Profile.Timer;
import domain.vehicle.v2.models.remoteprofileandtimer.AutoUnlockSetting;
import domain.vehicle.v2.models.remoteprofileandtimer.HvChargingProfile;
import domain.vehicle.v2.models.remoteprofileandtimer.HvChargingProfiles;
import domain.vehicle.v2.models.remoteprofileandtimer.HvChargingTimer;
import domain.vehicle.v2.models.remoteprofileandtimer.HvMaxChargeCurrent;
import domain.vehicle.v2.models.remoteprofileandtimer.HvNextChargingTimer;
import domain.vehicle.v2.models.remoteprofileandtimer.HvPreferredChargingTimeRange;
import domain.vehicle.v2.models.remoteprofileandtimer.Settings;
import domain.vehicle.v2.models.remoteprofileandtimer.TargetReachable;

import java.time.DateTimeException;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.OffsetTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import mindroid.content.SharedPreferences;
import mindroid.os.Bundle;
import mindroid.util.Log;

import pubsub.MessageListener;
import pubsub.MessageObservable;
import pubsub.MessageObserver;
import pubsub.PubSubTopic;
import pubsub.PublicationReport;
import pubsub.broker.MessageBroker;

import static java.util.stream.Collectors.toMap;

public class ChargingProfiles {

   /**
    * Backend times arrive as hours and minutes with optional seconds, such as "07:30" or
    * "07:30:15", and parseBackendTime reads them as UTC.
    */
   private static final DateTimeFormatter BACKEND_INCOMING_TIME_FORMAT = DateTimeFormatter.ofPattern("HH:mm[:ss]");
   /**
    * Times sent to the backend drop seconds and carry no offset, so callers convert them to UTC
    * first.
    */
   private static final DateTimeFormatter BACKEND_OUTGOING_TIME_FORMAT = DateTimeFormatter.ofPattern("HH:mm");
   /**
    * Vehicle times carry an offset and optional milliseconds, such as "07:30:00+02:00" or
    * "07:30:00.000Z"; parseVehicleTime keeps the local time but replaces the offset.
    */
   private static final DateTimeFormatter VEHICLE_INCOMING_TIME_FORMAT = DateTimeFormatter.ofPattern("HH:mm:ss[.SSS]XXX");
   /**
    * Lowercase xxx writes a zero offset as "+00:00" rather than "Z", which is one reason
    * areTimesEqual treats both spellings as equal.
    */
   private static final DateTimeFormatter VEHICLE_OUTGOING_TIME_FORMAT = DateTimeFormatter.ofPattern("HH:mm:ssxxx");
   /**
    * Departure dates of single timers are read and written in this ISO form; convert(Timer) also
    * parses the date back to derive its weekday.
    */
   private static final DateTimeFormatter VEHICLE_DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd");
   /**
    * Both fraction and offset are optional here; parseVehicleDateTime(String) discards any parsed
    * offset and applies the customer offset instead.
    */
   private static final DateTimeFormatter VEHICLE_DATE_TIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss[.SSS][XXX]");
   /**
    * Keys of the three string sets in SharedPreferences; loadIdMapping and saveIdMapping must use
    * the same keys or the persisted ids are lost across restarts.
    */
   private static final String PREFS_PROFILE_ID_MAPPING = "profileIdMapping";
   private static final String PREFS_TIMER_ID_MAPPING = "timerIdMapping";
   private static final String PREFS_TIME_RANGE_ID_MAPPING = "timeRangeIdMapping";

   /**
    * Inclusive upper limit for profile names and postal addresses; requests over it are rejected,
    * while reported values over it are logged and left out of the report.
    */
   public static final int MAX_STRING_LENGTH = 62;
   /**
    * Inclusive upper limit for minimum and target state of charge, with 0 as the lower limit.
    */
   public static final int MAX_SOC = 100;
   /**
    * Inclusive upper limit for the GPS radius, checked the same way in requests and in reports.
    */
   public static final int MAX_GPS_RADIUS = 1000;

   /**
    * Receives true when a broker message or an offset change altered the cached state, and false
    * when a message changed nothing.
    */
   private final Consumer<Boolean> mOnUpdate;
   /**
    * Called with the error code of a failed publication; returning true republishes the same
    * object with the same observer, so retries go on until it returns false.
    */
   private final Function<Integer, Boolean> mOnFailure;
   /**
    * Translates between the vehicle's string profile ids and the integer ids used toward the
    * backend.
    */
   private final ProfileIdMapping mProfileIdMapping = new ProfileIdMapping();
   /**
    * Timer ids, grouped under the cloud profile id as built in ensureCompleteIdMapping; the time
    * range mapping below is grouped the same way.
    */
   private final DependentIdMapping mTimerIdMapping = new DependentIdMapping(3);
   private final DependentIdMapping mTimeRangeIdMapping = new DependentIdMapping(4);
   /**
    * Last profile sent to the vehicle, checked by isWantedApplied against mCurrent; null means no
    * pending request, which counts as applied.
    */
   private HvChargingProfile mWanted = null;
   /**
    * Marks mWanted as a deletion, so isWantedApplied checks for its absence rather than its
    * presence.
    */
   private boolean mDeleteWanted = false;
   /**
    * Replaced as a whole in onCurrentChange rather than edited, so lookups and comparisons always
    * see one snapshot.
    */
   private List<HvChargingProfile> mCurrent = new ArrayList<>();
   /**
    * Stays false until the first non-null profile list has arrived, either at activate or through
    * the listener.
    */
   private boolean mIsCurrentValid = false;
   /**
    * Only its profile setting id is compared for changes and read by getActiveProfile.
    */
   private Settings mCurrentState = null;
   private HvNextChargingTimer mNextTimer = null;
   /**
    * Set in activate and cleared in deactivate; every publish goes through it, so requests and
    * retries need an active instance.
    */
   private MessageBroker mMessageBroker;
   private SharedPreferences mPreferences;
   /**
    * Vehicle-side times are written in this offset and read as local times in it; it stays UTC
    * until setCustomerTimeOffset changes it.
    */
   private ZoneOffset mCustomerTimeOffset = ZoneOffset.UTC;

   /**
    * One listener serves all three topics and dispatches by topic; each branch updates the cache
    * and then tells mOnUpdate whether anything changed, so the callback runs on each message of
    * these topics, even unchanged ones. Messages of other topics are ignored.
    */
   private final MessageListener<?> mVehicleListener = new MessageListener<Object>() {
      @Override
      public void onMessage(PubSubTopic topic, Object message, Bundle extras) {
         if (PubSubTopic.DorveBex.Vehicle.HV_CHARGING_PROFILES.equals(topic)) {
            boolean change = onCurrentChange((HvChargingProfiles) message);
            if (change) {
               Log.d("RPT", "Charging profiles changed: " + message);
            }
            mOnUpdate.accept(change);
         } else if (PubSubTopic.DorveBex.Vehicle.SETTINGS.equals(topic)) {
            boolean change = onCurrentStateChange((Settings) message);
            if (change) {
               Log.d("RPT", "Charging profile state changed: " + message);
            }
            mOnUpdate.accept(change);
         } else if (PubSubTopic.DorveBex.Vehicle.HV_NEXT_CHARGING_TIMER.equals(topic)) {
            HvNextChargingTimer nextTimer = (HvNextChargingTimer) message;
            boolean change = onNextTimerChange(nextTimer);
            if (change) {
               Log.d("RPT", "Next charging timer changed: " + nextTimer);
            }
            mOnUpdate.accept(change);
         }
      }
   };

   /**
    * Both callbacks are required: mOnUpdate is used by the listener and setCustomerTimeOffset, and
    * mOnFailure by each retry observer.
    */
   public ChargingProfiles(Consumer<Boolean> onProfileUpdate, Function<Integer, Boolean> onFailure) {
      mOnUpdate = onProfileUpdate;
      mOnFailure = onFailure;
   }

   /**
    * Loads the persisted mappings first so that the ensureCompleteIdMapping run triggered by the
    * initial profile list builds on the stored ids rather than starting empty. The change results
    * of the three initial reads are dropped, so mOnUpdate is not called for them.
    */
   public void activate(MessageBroker messageBroker, SharedPreferences preferences) {
      mMessageBroker = messageBroker;
      mPreferences = preferences;
      loadIdMapping();
      mMessageBroker.subscribe(PubSubTopic.DorveBex.Vehicle.HV_CHARGING_PROFILES, mVehicleListener);
      // get may return null before the vehicle has reported; each handler ignores a null value.
      onCurrentChange(mMessageBroker.get(PubSubTopic.DorveBex.Vehicle.HV_CHARGING_PROFILES));
      mMessageBroker.subscribe(PubSubTopic.DorveBex.Vehicle.SETTINGS, mVehicleListener);
      onCurrentStateChange(mMessageBroker.get(PubSubTopic.DorveBex.Vehicle.SETTINGS));
      mMessageBroker.subscribe(PubSubTopic.DorveBex.Vehicle.HV_NEXT_CHARGING_TIMER, mVehicleListener);
      onNextTimerChange(mMessageBroker.get(PubSubTopic.DorveBex.Vehicle.HV_NEXT_CHARGING_TIMER));
   }

   /**
    * Unsubscribes in reverse order of activate and drops the broker; a later request or retry
    * needs activate again. Cached profiles, mappings and wanted state are kept.
    */
   public void deactivate() {
      mMessageBroker.unsubscribe(PubSubTopic.DorveBex.Vehicle.HV_NEXT_CHARGING_TIMER, mVehicleListener);
      mMessageBroker.unsubscribe(PubSubTopic.DorveBex.Vehicle.SETTINGS, mVehicleListener);
      mMessageBroker.unsubscribe(PubSubTopic.DorveBex.Vehicle.HV_CHARGING_PROFILES, mVehicleListener);
      mMessageBroker = null;
   }

   /**
    * Changing the offset changes how both vehicle and backend times are converted, so reports must
    * be rebuilt; mOnUpdate gets true and the method returns true only when the offset differs.
    * Example: after a switch from UTC to +02:00, the vehicle time "08:00:00Z" reports as "06:00"
    * instead of "08:00".
    */
   public boolean setCustomerTimeOffset(ZoneOffset newOffset) {
      if (!newOffset.equals(mCustomerTimeOffset)) {
         mCustomerTimeOffset = newOffset;
         mOnUpdate.accept(/*hasChanged=*/true);
         return true;
      } else {
         return false;
      }
   }

   /**
    * Builds a profile without vehicle id from the job's name and optional position and address,
    * validates all fields before touching any state, then stores it as the wanted creation and
    * publishes it. A ConversionException leaves mWanted and the broker untouched.
    */
   public void addProfile(TTRPTCTAddChargingProfileV2 job) throws ConversionException {
      HvChargingProfile newProfile = new HvChargingProfile();

      // Name
      if (job.getProfileName().isEmpty()) {
         throw new ConversionException("The new profile must have a name");
      }
      // length counts UTF-16 code units, so a name of 62 of them passes and one of 63 is rejected.
      if (job.getProfileName().length() > MAX_STRING_LENGTH) {
         throw new ConversionException("The new profile name must be at most " + MAX_STRING_LENGTH + " characters long, was " + job.getProfileName().length());
      }
      newProfile.setCustomName(job.getProfileName());

      // Position
      if (job.hasProfilePosition()) {
         if (job.getProfilePosition().getGpsPosition().isEmpty()) {
            throw new ConversionException("The gps position must not be empty");
         }
         if (!job.getProfilePosition().hasGpsRadius()) {
            throw new ConversionException("There must be a gps radius");
         }
         long radius = job.getProfilePosition().getGpsRadius().getValue();
         // Both ends are allowed, so radii 0 and 1000 pass while 1001 or -1 fail.
         if (radius < 0 || radius > MAX_GPS_RADIUS) {
            throw new ConversionException("The radius must be between 0 and " + MAX_GPS_RADIUS + ", was " + radius);
         }
         newProfile.setGpsPosition(job.getProfilePosition().getGpsPosition());
         newProfile.setGpsRadius(radius);
      }

      // Address
      if (job.hasPostalAddress()) {
         if (job.getPostalAddress().getValue().isEmpty()) {
            throw new ConversionException("The postal address must not be empty");
         }
         if (job.getPostalAddress().getValue().length() > MAX_STRING_LENGTH) {
            throw new ConversionException("The postal address must be at most " + MAX_STRING_LENGTH + " characters long, was " + job.getPostalAddress().getValue().length());
         }
         newProfile.setPostalAddress(job.getPostalAddress().getValue());
      }

      // No vehicle id is set here, so isWantedApplied matches this profile through
      // equalsNewProfile, comparing only name, address, radius and position.
      mWanted = newProfile;
      mDeleteWanted = false;

      Log.d("RPT", "Sending new charging profile \"" + newProfile.getCustomName() + "\" to vehicle");

      // Only errors are handled; on each error mOnFailure decides whether to publish the same
      // profile again with this same observer, so the retry chain lasts as long as it returns
      // true.
      MessageObserver observer = new MessageObserver() {
         @Override
         public void onError(int id, PublicationReport report) {
            Log.e("RPT", "Creating the new profile failed due to: " + report.getDescription());
            if (mOnFailure.apply(report.getErrorCode())) {
               mMessageBroker.publish(
                     PubSubTopic.DorveBex.Vehicle.CREATE_HV_CHARGING_PROFILE,
                     newProfile,
                     new MessageObservable(this));
            }
         }
      };
      mMessageBroker.publish(
            PubSubTopic.DorveBex.Vehicle.CREATE_HV_CHARGING_PROFILE,
            newProfile,
            new MessageObservable(observer));
   }

   /**
    * Maps the backend id to a cached profile; unknown ids, or ids whose profile is no longer in
    * mCurrent, return false and publish nothing. On success the cached profile object itself is
    * published for deletion and recorded as the wanted deletion.
    */
   public boolean deleteProfile(int id) {
      HvChargingProfile toDelete = getProfile(id);
      if (toDelete == null) {
         Log.e("RPT", "Cannot remove unknown profile: " + id);
         return false;
      }

      Log.d("RPT", "Deleting charging profile \"" + toDelete.getVehicleProfileId() + "\" from vehicle");
      // isWantedApplied reports true once no profile in mCurrent carries this vehicle id.
      mWanted = toDelete;
      mDeleteWanted = true;

      //noinspection ConstantConditions (toDelete cannot be null anymore because we did not reassign it after the check above)
      MessageObserver observer = new MessageObserver() {
         @Override
         public void onError(int id, PublicationReport report) {
            Log.e("RPT", "Deleting the profile failed due to: " + report.getDescription());
            if (mOnFailure.apply(report.getErrorCode())) {
               mMessageBroker.publish(
                     PubSubTopic.DorveBex.Vehicle.DELETE_HV_CHARGING_PROFILE,
                     toDelete,
                     new MessageObservable(this));
            }
         }
      };
      mMessageBroker.publish(
            PubSubTopic.DorveBex.Vehicle.DELETE_HV_CHARGING_PROFILE,
            toDelete,
            new MessageObservable(observer));
      return true;
   }

   /**
    * Merges the request over the cached profile with convert; if an equal profile is already in
    * mCurrent nothing is published, mWanted is cleared and false is returned, otherwise the merged
    * profile is published as an update with the same retry scheme as addProfile. Validation errors
    * throw before any state changes. Example: a request that only sets target SoC to the value
    * already reported yields a profile equal to the cached one, so the result is false.
    */
   public boolean applyWanted(TTRPTCTSetChargingProfileTimerV3.Profile wanted) throws ConversionException {
      HvChargingProfile updatedProfile = convert(wanted);
      // Equality here is areProfilesEqual, so timers and ranges must also match in the same order.
      boolean actionPerformed = !doesListContainProfile(mCurrent, updatedProfile);
      if (actionPerformed) {
         mWanted = updatedProfile;
         mDeleteWanted = false;
         // Stream.ofNullable turns a null timer or range list into an empty list of ids in the log
         // line.
         Log.d("RPT", "Sending updated charging profile \"" + updatedProfile.getVehicleProfileId() + "\" to vehicle" +
               " (timers=[" + Stream.ofNullable(updatedProfile.getChargingTimers()).flatMap(List::stream).map(HvChargingTimer::getProfileChargeTimerId).collect(Collectors.joining(", ")) + "]," +
               " timeRanges=[" + Stream.ofNullable(updatedProfile.getChargingTimeRanges()).flatMap(List::stream).map(HvPreferredChargingTimeRange::getProfilePreferredChargingTimeId).collect(Collectors.joining(", ")) + "])");

         MessageObserver observer = new MessageObserver() {
            @Override
            public void onError(int id, PublicationReport report) {
               Log.e("RPT", "Updating the profile failed due to: " + report.getDescription());
               if (mOnFailure.apply(report.getErrorCode())) {
                  mMessageBroker.publish(
                        PubSubTopic.DorveBex.Vehicle.UPDATE_HV_CHARGING_PROFILE,
                        updatedProfile,
                        new MessageObservable(this));
               }
            }
         };
         mMessageBroker.publish(
               PubSubTopic.DorveBex.Vehicle.UPDATE_HV_CHARGING_PROFILE,
               updatedProfile,
               new MessageObservable(observer));
      } else {
         // Clearing makes isWantedApplied return true at once, since the vehicle already matches
         // the request.
         mWanted = null;
      }
      return actionPerformed;
   }

   /**
    * Converts the cached profiles in mCurrent order; a single ConversionException, for example
    * from an unparsable timer time, aborts the whole report.
    */
   public List<ProfileStateReport.Profile> getCurrentForReport() throws ConversionException {
      List<ProfileStateReport.Profile> list = new ArrayList<>(mCurrent.size());
      for (HvChargingProfile profile : mCurrent) {
         list.add(convert(profile));
      }
      return list;
   }

   /**
    * For a deletion only the vehicle id is compared; for a creation or update areProfilesEqual is
    * used, which falls back to the four creation fields while mWanted has no vehicle id yet.
    */
   public boolean isWantedApplied() {
      if (mWanted == null) {
         return true;
      } else if (mDeleteWanted) {
         return mCurrent.stream().noneMatch(current -> mWanted.getVehicleProfileId().equals(current.getVehicleProfileId()));
      } else {
         boolean applied = doesListContainProfile(mCurrent, mWanted);
         if (!applied) {
            Log.d("RPT", "Wanted profile not applied: wanted=" + mWanted + " actual=" + mCurrent);
         }
         return applied;
      }
   }

   /**
    * Lets callers tell an empty profile list apart from one that has not arrived yet.
    */
   public boolean isCurrentValid() {
      return mIsCurrentValid;
   }

   /**
    * A missing key yields an empty set, so the first activation starts with empty mappings.
    */
   private void loadIdMapping() {
      mProfileIdMapping.load(mPreferences.getStringSet(PREFS_PROFILE_ID_MAPPING, new HashSet<>()));
      mTimerIdMapping.load(mPreferences.getStringSet(PREFS_TIMER_ID_MAPPING, new HashSet<>()));
      mTimeRangeIdMapping.load(mPreferences.getStringSet(PREFS_TIME_RANGE_ID_MAPPING, new HashSet<>()));
   }

   /**
    * All three sets are written in one commit, so they are stored together.
    */
   private void saveIdMapping() {
      mPreferences.edit()
            .putStringSet(PREFS_PROFILE_ID_MAPPING, mProfileIdMapping.save())
            .putStringSet(PREFS_TIMER_ID_MAPPING, mTimerIdMapping.save())
            .putStringSet(PREFS_TIME_RANGE_ID_MAPPING, mTimeRangeIdMapping.save())
            .commit();
   }

   /**
    * Completes the three mappings for every id in mCurrent and saves them only when something
    * changed. The profile mapping must be completed first, since the timer and range maps are
    * keyed by the cloud profile id it yields. Profiles whose timer or range list is null are left
    * out of that map.
    */
   private void ensureCompleteIdMapping() {
      List<String> profileIds = mCurrent.stream().map(HvChargingProfile::getVehicleProfileId).collect(Collectors.toList());
      boolean change = mProfileIdMapping.ensureCompleteMapping(profileIds);

      // toMap throws IllegalStateException on duplicate keys, so each current profile must map to
      // a distinct cloud id.
      Map<Integer, List<String>> timerIds = mCurrent.stream()
            .filter(profile -> profile.getChargingTimers() != null)
            .collect(toMap(profile -> mProfileIdMapping.unsafeMapToCloud(profile.getVehicleProfileId()),
                  profile -> profile.getChargingTimers().stream().map(HvChargingTimer::getProfileChargeTimerId).collect(Collectors.toList())));
      change |= mTimerIdMapping.ensureCompleteMapping(timerIds);

      Map<Integer, List<String>> timeRangeIds = mCurrent.stream()
            .filter(profile -> profile.getChargingTimeRanges() != null)
            .collect(toMap(profile -> mProfileIdMapping.unsafeMapToCloud(profile.getVehicleProfileId()),
                  profile -> profile.getChargingTimeRanges().stream().map(HvPreferredChargingTimeRange::getProfilePreferredChargingTimeId).collect(Collectors.toList())));
      change |= mTimeRangeIdMapping.ensureCompleteMapping(timeRangeIds);

      // Saves and logs only when one of the mappings reported a change.
      if (change) {
         saveIdMapping();
         Log.d("RPT", "ProfileIdMapping: " + mProfileIdMapping);
         Log.d("RPT", "TimerIdMapping: " + mTimerIdMapping);
         Log.d("RPT", "TimeRangesIdMapping: " + mTimeRangeIdMapping);
      }
   }

   /**
    * A null message is ignored and leaves mIsCurrentValid as it was. Otherwise the list is copied,
    * compared without regard to order and stored; mappings are only completed when the list
    * changed.
    */
   private boolean onCurrentChange(HvChargingProfiles current) {
      if (current != null) {
         // Shallow copy of the list; the profile objects themselves are shared with the message.
         List<HvChargingProfile> converted = new ArrayList<>(current.getProfiles());
         boolean change = !areListsEqual(converted, mCurrent);
         mCurrent = converted;
         // Set even when nothing changed, since any non-null list shows the vehicle has reported.
         mIsCurrentValid = true;

         if (change) {
            ensureCompleteIdMapping();
         }
         return change;
      }
      return false;
   }

   /**
    * The first non-null settings message always counts as a change; after that only a different
    * profile setting id does, while other fields are cached without a change. Null is ignored.
    */
   private boolean onCurrentStateChange(Settings message) {
      if (message == null)
      {
         return false;
      }
      if (mCurrentState == null)
      {
         mCurrentState = message;
         return true;
      }
      boolean equal = Objects.equals(message.getProfileSettingId(), mCurrentState.getProfileSettingId());
      mCurrentState = message;
      return !equal;
   }

   /**
    * Order-insensitive: the sizes must match and each profile of first must have an equal one in
    * second, so [A, B] equals [B, A].
    */
   private static boolean areListsEqual(List<HvChargingProfile> first, List<HvChargingProfile> second) {
      return
            (first.size() == second.size()) &&
            first.stream().allMatch(hvChargingProfile -> doesListContainProfile(second, hvChargingProfile));
   }

   private static boolean doesListContainProfile(List<HvChargingProfile> profiles, HvChargingProfile profile) {
      return profiles.stream().anyMatch(hvChargingProfile -> areProfilesEqual(hvChargingProfile, profile));
   }

   /**
    * Profiles without vehicle id are compared on creation fields only. Otherwise time ranges and
    * timers are compared position by position, so the same entries in another order count as
    * different, and a null list differs from an empty one. Last, all scalar fields are compared
    * with Objects.equals.
    */
   private static boolean areProfilesEqual(HvChargingProfile first, HvChargingProfile second) {
      if (first == second) {
         return true;
      }
      if (first == null || second == null) {
         return false;
      }
      if (first.getVehicleProfileId() == null || second.getVehicleProfileId() == null) {
         return equalsNewProfile(first, second);
      }

      // The null states must match before the sizes can be read without a NullPointerException.
      if ((first.getChargingTimeRanges() == null) != (second.getChargingTimeRanges() == null)) {
         return false;
      }
      if (first.getChargingTimeRanges() != null) {
         if (first.getChargingTimeRanges().size() != second.getChargingTimeRanges().size()) {
            return false;
         }
         for (int i = 0; i < first.getChargingTimeRanges().size(); ++i) {
            if (!areTimeRangesEqual(first.getChargingTimeRanges().get(i), second.getChargingTimeRanges().get(i))) {
               return false;
            }
         }
      }

      if ((first.getChargingTimers() == null) != (second.getChargingTimers() == null)) {
         return false;
      }
      if (first.getChargingTimers() != null) {
         if (first.getChargingTimers().size() != second.getChargingTimers().size()) {
            return false;
         }
         for (int i = 0; i < first.getChargingTimers().size(); ++i) {
            if (!areTimersEqual(first.getChargingTimers().get(i), second.getChargingTimers().get(i))) {
               return false;
            }
         }
      }

      return
            Objects.equals(first.getVehicleProfileId(), second.getVehicleProfileId()) &&
            Objects.equals(first.getAutoUnlockAc(), second.getAutoUnlockAc()) &&
            Objects.equals(first.getCustomName(), second.getCustomName()) &&
            Objects.equals(first.getElectricityTariffId(), second.getElectricityTariffId()) &&
            Objects.equals(first.getGpsPosition(), second.getGpsPosition()) &&
            Objects.equals(first.getGpsRadius(), second.getGpsRadius()) &&
            Objects.equals(first.getIsChargingTimersTemporarilyDisabled(), second.getIsChargingTimersTemporarilyDisabled()) &&
            Objects.equals(first.getIsExternalServiceUsed(), second.getIsExternalServiceUsed()) &&
            Objects.equals(first.getIsOwnCurrentUsed(), second.getIsOwnCurrentUsed()) &&
            Objects.equals(first.getIsPreferredChargingUsed(), second.getIsPreferredChargingUsed()) &&
            Objects.equals(first.getIsProfileToBeActivated(), second.getIsProfileToBeActivated()) &&
            Objects.equals(first.getIsSmartChargingUsed(), second.getIsSmartChargingUsed()) &&
            Objects.equals(first.getMaxChargeCurrent(), second.getMaxChargeCurrent()) &&
            Objects.equals(first.getMinSoc(), second.getMinSoc()) &&
            Objects.equals(first.getPostalAddress(), second.getPostalAddress()) &&
            Objects.equals(first.getProfileType(), second.getProfileType()) &&
            Objects.equals(first.getTargetRange(), second.getTargetRange()) &&
            Objects.equals(first.getTargetSoc(), second.getTargetSoc());
   }

   /**
    * Compares only the four fields addProfile sets, so a vehicle-reported profile with extra
    * fields filled in still matches a pending creation.
    */
   private static boolean equalsNewProfile(HvChargingProfile first, HvChargingProfile second) {
      return
            Objects.equals(first.getCustomName(), second.getCustomName()) &&
            Objects.equals(first.getPostalAddress(), second.getPostalAddress()) &&
            Objects.equals(first.getGpsRadius(), second.getGpsRadius()) &&
            Objects.equals(first.getGpsPosition(), second.getGpsPosition());
   }

   /**
    * Start and end times go through areTimesEqual, so "07:30:00Z" and "07:30:00+00:00" match.
    */
   private static boolean areTimeRangesEqual(HvPreferredChargingTimeRange first, HvPreferredChargingTimeRange second) {
      if (first == second) {
         return true;
      }
      if (first == null || second == null) {
         return false;
      }
      return
            Objects.equals(first.getProfilePreferredChargingTimeId(), second.getProfilePreferredChargingTimeId()) &&
            Objects.equals(first.getIsActivated(), second.getIsActivated()) &&
            areTimesEqual(first.getStartTime(), second.getStartTime()) &&
            areTimesEqual(first.getEndTime(), second.getEndTime());
   }

   /**
    * The departure date is skipped for cyclic timers and weekdays only matter for them; since
    * isCycle is checked for equality first, both timers share the same mode when these later
    * checks run. Departure times are compared with areTimesEqual.
    */
   private static boolean areTimersEqual(HvChargingTimer first, HvChargingTimer second) {
      if (first == second) {
         return true;
      }
      if (first == null || second == null) {
         return false;
      }
      return
            Objects.equals(first.getProfileChargeTimerId(), second.getProfileChargeTimerId()) &&
            Objects.equals(first.getIsCycle(), second.getIsCycle()) &&
            areWeekdaysEqual(first, second) &&
            (Boolean.TRUE.equals(first.getIsCycle()) || Objects.equals(first.getDepartureDate(), second.getDepartureDate())) &&
            areTimesEqual(first.getDepartureTime(), second.getDepartureTime()) &&
            Objects.equals(first.getIsChargingOptionActivated(), second.getIsChargingOptionActivated()) &&
            Objects.equals(first.getIsClimatingOptionActivated(), second.getIsClimatingOptionActivated()) &&
            Objects.equals(first.getIsTimerActivated(), second.getIsTimerActivated());
   }

   /**
    * Equal when both are null or both strings are identical, where a zero offset spelled "Z", "z",
    * "+00:00" or "-00:00" is cut off on both sides. Example: "07:30:00Z" and "07:30:00+00:00" both
    * cut to "07:30:00" and match, while "07:30:00+01:00" and "06:30:00Z" do not, because only one
    * has a zero offset. Non-zero offsets must match literally.
    */
   private static boolean areTimesEqual(String first, String second) {
      if (first == null || second == null) {
         return first == null && second == null;
      }
      int firstStringLength = stringLengthWithoutZuluTimeZone(first);
      int secondStringLength = stringLengthWithoutZuluTimeZone(second);
      if (firstStringLength < 0 && secondStringLength < 0) {
         return first.equals(second);
      } else if (firstStringLength >= 0 && secondStringLength >= 0) {
         return first.substring(0, firstStringLength).equals(second.substring(0, secondStringLength));
      } else {
         return false;
      }
   }

   /**
    * Returns the length before a zero-offset suffix, or -1 when there is none; for
    * "07:30:00+00:00" that is 14 - 6 = 8.
    */
   private static int stringLengthWithoutZuluTimeZone(String time) {
      if (time.endsWith("Z") || time.endsWith("z")) {
         return time.length() - 1;
      } else if (time.endsWith("+00:00") || time.endsWith("-00:00")) {
         return time.length() - 6;
      } else {
         return -1;
      }
   }

   /**
    * Only the first timer's isCycle is consulted, and non-cyclic timers always match here.
    * Weekdays are compared as sets, so [MONDAY, FRIDAY] equals [FRIDAY, MONDAY].
    */
   private static boolean areWeekdaysEqual(HvChargingTimer first, HvChargingTimer second) {
      if (first.getIsCycle() == null || !first.getIsCycle()) {
         return true;
      }
      if (first.getCyclicWeekdays() == second.getCyclicWeekdays()) {
         return true;
      }
      if (first.getCyclicWeekdays() == null || second.getCyclicWeekdays() == null) {
         return false;
      }
      return new HashSet<>(first.getCyclicWeekdays()).equals(new HashSet<>(second.getCyclicWeekdays()));
   }

   /**
    * Two steps, each of which may miss: the backend id may have no vehicle id in the mapping, or
    * that vehicle id may no longer be in mCurrent; either case yields null.
    */
   private HvChargingProfile getProfile(int id) {
      String vehicleId = mProfileIdMapping.mapToVehicle(id);
      if (vehicleId == null) {
         return null;
      }
      return mCurrent.stream()
            .filter(profile -> vehicleId.equals(profile.getVehicleProfileId()))
            .findAny()
            .orElse(null);
   }

   /**
    * Produces a full vehicle profile: the vehicle id comes from the cached profile, and each field
    * is either the validated request value or the cached value when the request leaves it unset.
    * Any invalid or unknown field throws ConversionException before anything is published. Fields
    * the request cannot carry are copied at the end, so the result compares equal to the cache
    * when nothing new was requested.
    */
   private HvChargingProfile convert(final TTRPTCTSetChargingProfileTimerV3.Profile profile) throws ConversionException {
      final HvChargingProfile current = getProfile(profile.getProfileId());
      if (current == null) {
         throw new ConversionException("Unknown profile with id " + profile.getProfileId());
      }

      HvChargingProfile converted = new HvChargingProfile();
      converted.setVehicleProfileId(current.getVehicleProfileId());

      // MAX_CHARGE_CURRENT_INVALID stands for an unset field here, so the cached value is kept.
      if (profile.getMaxChargeCurrent() != MaxChargeCurrent.MAX_CHARGE_CURRENT_INVALID) {
         converted.setMaxChargeCurrent(convert(profile.getMaxChargeCurrent()));
      } else {
         converted.setMaxChargeCurrent(current.getMaxChargeCurrent());
      }

      if (profile.hasMinimumSoc()) {
         // Inclusive range, so 0 and 100 pass and -1 or 101 fail; the value is widened to long for
         // the vehicle model.
         if (profile.getMinimumSoc().getValue() < 0 || profile.getMinimumSoc().getValue() > MAX_SOC) {
            throw new ConversionException("Minimum soc must be between 0 and " + MAX_SOC + ", was " + profile.getMinimumSoc().getValue());
         }
         converted.setMinSoc((long) profile.getMinimumSoc().getValue());
      } else {
         converted.setMinSoc(current.getMinSoc());
      }

      // Ranges in the request can only replace existing ranges with the same vehicle id. The list
      // keeps the current order and size (a profile without ranges keeps none), and an id that is
      // not in this profile is rejected.
      List<HvPreferredChargingTimeRange> convertedRanges = new ArrayList<>(Objects.requireNonNullElse(current.getChargingTimeRanges(), List.of()));
      // Each request range is resolved through getRange, which searches all cached profiles, and
      // then must match a range of this profile by vehicle id.
      for (final ChargingTimePreference range : profile.getPreferredChargingTimesList()) {
         final HvPreferredChargingTimeRange newRange = convert(range);
         int index = 0;
         for (final HvPreferredChargingTimeRange oldRange : convertedRanges) {
            if (oldRange.getProfilePreferredChargingTimeId().equals(newRange.getProfilePreferredChargingTimeId())) {
               break;
            }
            ++index;
         }
         // index equals the size when the loop found no match. Example: with ranges [r1, r2] and a
         // request for r3, index ends at 2 and the request is rejected.
         if (index >= convertedRanges.size()) {
            throw new ConversionException("Cannot add new charging time range");
         }
         convertedRanges.set(index, newRange);
      }
      // A profile that had no range list keeps null rather than an empty list, so areProfilesEqual
      // still matches it.
      converted.setChargingTimeRanges(current.getChargingTimeRanges() == null ? null : convertedRanges);

      // Same name checks as in addProfile, but only applied when the request carries a name.
      if (profile.hasProfileName()) {
         if (profile.getProfileName().getValue().isEmpty()) {
            throw new ConversionException("The profile name must not be empty");
         }
         if (profile.getProfileName().getValue().length() > MAX_STRING_LENGTH) {
            throw new ConversionException("The new profile name must be at most " + MAX_STRING_LENGTH + " characters long, was " + profile.getProfileName().getValue().length());
         }
         converted.setCustomName(profile.getProfileName().getValue());
      } else {
         converted.setCustomName(current.getCustomName());
      }

      // Without an options block every option keeps its cached value; with one, each option falls
      // back on its own, and AUTO_UNLOCK_AC_INVALID counts as unset.
      if (profile.hasProfileOptions()) {
         if (profile.getProfileOptions().getAutoUnlockAc() != AutoUnlockAC.AUTO_UNLOCK_AC_INVALID) {
            converted.setAutoUnlockAc(convert(profile.getProfileOptions().getAutoUnlockAc()));
         } else {
            converted.setAutoUnlockAc(current.getAutoUnlockAc());
         }
         if (profile.getProfileOptions().hasPreferredChargingEnabled()) {
            converted.setIsPreferredChargingUsed(profile.getProfileOptions().getPreferredChargingEnabled().getValue());
         } else {
            converted.setIsPreferredChargingUsed(current.getIsPreferredChargingUsed());
         }
         if (profile.getProfileOptions().hasSmartChargingEnabled()) {
            converted.setIsSmartChargingUsed(profile.getProfileOptions().getSmartChargingEnabled().getValue());
         } else {
            converted.setIsSmartChargingUsed(current.getIsSmartChargingUsed());
         }
         if (profile.getProfileOptions().hasUseExternalService()) {
            converted.setIsExternalServiceUsed(profile.getProfileOptions().getUseExternalService().getValue());
         } else {
            converted.setIsExternalServiceUsed(current.getIsExternalServiceUsed());
         }
         if (profile.getProfileOptions().hasUsePrivateCurrentEnabled()) {
            converted.setIsOwnCurrentUsed(profile.getProfileOptions().getUsePrivateCurrentEnabled().getValue());
         } else {
            converted.setIsOwnCurrentUsed(current.getIsOwnCurrentUsed());
         }
      } else {
         converted.setAutoUnlockAc(current.getAutoUnlockAc());
         converted.setIsPreferredChargingUsed(current.getIsPreferredChargingUsed());
         converted.setIsSmartChargingUsed(current.getIsSmartChargingUsed());
         converted.setIsExternalServiceUsed(current.getIsExternalServiceUsed());
         converted.setIsOwnCurrentUsed(current.getIsOwnCurrentUsed());
      }

      // Position and radius are replaced together, and a position in the request must come with a
      // radius.
      if (profile.hasProfilePosition()) {
         if (profile.getProfilePosition().getGpsPosition().isEmpty()) {
            throw new ConversionException("The gps position must not be empty");
         }
         if (!profile.getProfilePosition().hasGpsRadius()) {
            throw new ConversionException("There must be a gps radius");
         }
         long radius = profile.getProfilePosition().getGpsRadius().getValue();
         if (radius < 0 || radius > MAX_GPS_RADIUS) {
            throw new ConversionException("The radius must be between 0 and " + MAX_GPS_RADIUS + ", was " + radius);
         }
         converted.setGpsRadius(radius);
         converted.setGpsPosition(profile.getProfilePosition().getGpsPosition());
      } else {
         converted.setGpsRadius(current.getGpsRadius());
         converted.setGpsPosition(current.getGpsPosition());
      }

      if (profile.hasTargetSoc()) {
         if (profile.getTargetSoc().getValue() < 0 || profile.getTargetSoc().getValue() > MAX_SOC) {
            throw new ConversionException("Target soc must be between 0 and " + MAX_SOC + ", was " + profile.getTargetSoc().getValue());
         }
         converted.setTargetSoc((long) profile.getTargetSoc().getValue());
      } else {
         converted.setTargetSoc(current.getTargetSoc());
      }

      // Timers follow the same replace-only rule as the ranges above: a request timer whose
      // vehicle id is not in this profile's list is rejected, and the order and size of the list
      // are kept.
      List<HvChargingTimer> timers = new ArrayList<>(Objects.requireNonNullElse(current.getChargingTimers(), List.of()));
      for (final Timer timer : profile.getTimersList()) {
         final HvChargingTimer newTimer = convert(timer);
         int index = 0;
         for (final HvChargingTimer oldTimer : timers) {
            if (oldTimer.getProfileChargeTimerId().equals(newTimer.getProfileChargeTimerId())) {
               break;
            }
            ++index;
         }
         if (index >= timers.size()) {
            throw new ConversionException("Cannot add new charging timer");
         }
         timers.set(index, newTimer);
      }
      // As with ranges, a null cached timer list stays null.
      converted.setChargingTimers(current.getChargingTimers() == null ? null : timers);

      if (profile.hasPostalAddress()) {
         if (profile.getPostalAddress().getValue().isEmpty()) {
            throw new ConversionException("The postal address must not be empty");
         }
         if (profile.getPostalAddress().getValue().length() > MAX_STRING_LENGTH) {
            throw new ConversionException("The postal address must be at most " + MAX_STRING_LENGTH + " characters long, was " + profile.getPostalAddress().getValue().length());
         }
         converted.setPostalAddress(profile.getPostalAddress().getValue());
      } else {
         converted.setPostalAddress(current.getPostalAddress());
      }

      // These fields have no counterpart in the request and are taken from the cache, so they
      // never count as a change in applyWanted.
      converted.setElectricityTariffId(current.getElectricityTariffId());
      converted.setIsChargingTimersTemporarilyDisabled(current.getIsChargingTimersTemporarilyDisabled());
      converted.setIsProfileToBeActivated(current.getIsProfileToBeActivated());
      converted.setProfileType(current.getProfileType());
      converted.setTargetRange(current.getTargetRange());
      return converted;
   }

   /**
    * Searches the ranges of all cached profiles, not just one, and returns the first with the
    * mapped vehicle id.
    */
   private HvPreferredChargingTimeRange getRange(int id) {
      String vehicleId = mTimeRangeIdMapping.mapToVehicle(id);
      if (vehicleId == null) {
         return null;
      }
      return mCurrent.stream()
            .filter(profile -> profile.getChargingTimeRanges() != null)
            .flatMap(profile -> profile.getChargingTimeRanges().stream())
            .filter(timeRange -> vehicleId.equals(timeRange.getProfilePreferredChargingTimeId()))
            .findAny()
            .orElse(null);
   }

   /**
    * The id is required and must resolve to a cached range; other fields fall back to the cached
    * range. Times arrive as UTC, are cut to whole minutes and shifted to the customer offset.
    * Example: "22:30:45" with offset +02:00 becomes 22:30Z, then 00:30+02:00, written as
    * "00:30:00+02:00".
    */
   private HvPreferredChargingTimeRange convert(final ChargingTimePreference range) throws ConversionException {
      HvPreferredChargingTimeRange converted = new HvPreferredChargingTimeRange();

      if (!range.hasId()) {
         throw new ConversionException("Cannot convert time range without id");
      }

      final HvPreferredChargingTimeRange current = getRange(range.getId().getValue());
      if (current == null) {
         throw new ConversionException("Unknown time range with id " + range.getId().getValue());
      }
      converted.setProfilePreferredChargingTimeId(current.getProfilePreferredChargingTimeId());

      if (range.hasIsActivated()) {
         converted.setIsActivated(range.getIsActivated().getValue());
      } else {
         converted.setIsActivated(current.getIsActivated());
      }

      if (range.hasStartTime()) {
         OffsetTime offsetTime = parseBackendTime(range.getStartTime().getValue());
         // Truncation drops the seconds that BACKEND_INCOMING_TIME_FORMAT allows, so converted
         // range times hold whole minutes.
         offsetTime = offsetTime.truncatedTo(ChronoUnit.MINUTES).withOffsetSameInstant(mCustomerTimeOffset);
         converted.setStartTime(VEHICLE_OUTGOING_TIME_FORMAT.format(offsetTime));
      } else {
         converted.setStartTime(current.getStartTime());
      }
      if (range.hasEndTime()) {
         OffsetTime offsetTime = parseBackendTime(range.getEndTime().getValue());
         offsetTime = offsetTime.truncatedTo(ChronoUnit.MINUTES).withOffsetSameInstant(mCustomerTimeOffset);
         converted.setEndTime(VEHICLE_OUTGOING_TIME_FORMAT.format(offsetTime));
      } else {
         converted.setEndTime(current.getEndTime());
      }
      return converted;
   }

   /**
    * MAX_CHARGE_CURRENT_INVALID maps to null, which callers treat as unset; any constant not
    * listed throws ConversionException.
    */
   private HvMaxChargeCurrent convert(final MaxChargeCurrent original) throws ConversionException {
      switch (original) {
         case MAX_CHARGE_CURRENT_MAX:
            return HvMaxChargeCurrent.MAX;
         case MAX_CHARGE_CURRENT_REDUCED:
            return HvMaxChargeCurrent.REDUCED;
         case MAX_CHARGE_CURRENT_INVALID:
            return null;
         default:
            throw new ConversionException("Unexpected max charge current: " + original);
      }
   }

   /**
    * AUTO_UNLOCK_AC_INVALID maps to null, and any constant not listed throws ConversionException.
    */
   private AutoUnlockSetting convert(final AutoUnlockAC original) throws ConversionException {
      switch (original) {
         case AUTO_UNLOCK_AC_OFF:
            return AutoUnlockSetting.OFF;
         case AUTO_UNLOCK_AC_PERMANENT:
            return AutoUnlockSetting.PERMANENT;
         case AUTO_UNLOCK_AC_ONCE:
            return AutoUnlockSetting.ONCE;
         case AUTO_UNLOCK_AC_INVALID:
            return null;
         default:
            throw new ConversionException("Unexpected auto unlock setting: " + original);
      }
   }

   /**
    * Like getRange, searches the timers of all cached profiles and returns the first with the
    * mapped vehicle id.
    */
   private HvChargingTimer getTimer(int id) {
      String vehicleId = mTimerIdMapping.mapToVehicle(id);
      if (vehicleId == null) {
         return null;
      }
      return mCurrent.stream()
            .filter(profile -> profile.getChargingTimers() != null)
            .flatMap(profile -> profile.getChargingTimers().stream())
            .filter(timer -> vehicleId.equals(timer.getProfileChargeTimerId()))
            .findAny()
            .orElse(null);
   }

   /**
    * The parsed time gets UTC as its offset; a string that does not match "HH:mm[:ss]" throws
    * ConversionException wrapping the DateTimeException.
    */
   private static OffsetTime parseBackendTime(String time) throws ConversionException {
      try {
         return OffsetTime.of(LocalTime.from(BACKEND_INCOMING_TIME_FORMAT.parse(time)), ZoneOffset.UTC);
      } catch (DateTimeException e) {
         throw new ConversionException(e);
      }
   }

   /**
    * Requires a timer id that resolves to a cached timer; each flag falls back to the cached
    * timer. Whether single, recurring or neither is set decides the cycle flag and how date, time
    * and weekdays are filled.
    */
   private HvChargingTimer convert(final Timer timer) throws ConversionException {
      HvChargingTimer converted = new HvChargingTimer();

      if (!timer.hasTimerId()) {
         throw new ConversionException("Cannot convert timer without id");
      }

      final HvChargingTimer current = getTimer(timer.getTimerId().getValue());
      if (current == null) {
         throw new ConversionException("Unknown timer with id " + timer.getTimerId().getValue());
      }
      converted.setProfileChargeTimerId(current.getProfileChargeTimerId());

      if (timer.hasActivationState()) {
         converted.setIsTimerActivated(timer.getActivationState().getValue());
      } else {
         converted.setIsTimerActivated(current.getIsTimerActivated());
      }
      if (timer.hasChargeOption()) {
         converted.setIsChargingOptionActivated(timer.getChargeOption().getValue());
      } else {
         converted.setIsChargingOptionActivated(current.getIsChargingOptionActivated());
      }
      if (timer.hasClimaOption()) {
         converted.setIsClimatingOptionActivated(timer.getClimaOption().getValue());
      } else {
         converted.setIsClimatingOptionActivated(current.getIsClimatingOptionActivated());
      }
      // A single timer gets its date and time in the customer offset, or keeps the cached ones
      // when no date-time is sent, which needs a cached date.
      if (timer.hasSingle()) {
         converted.setIsCycle(false);
         if (timer.getSingle().hasDepartureDateTime()) {
            // Shifting to the customer offset can move the date: a departure at 23:30 UTC with
            // offset +02:00 is written as 01:30 on the next day.
            OffsetDateTime date = Utils.toOffsetDateTime(timer.getSingle().getDepartureDateTime()).withOffsetSameInstant(mCustomerTimeOffset);
            converted.setDepartureDate(VEHICLE_DATE_FORMAT.format(date));
            converted.setDepartureTime(VEHICLE_OUTGOING_TIME_FORMAT.format(date));
         } else {
            converted.setDepartureTime(current.getDepartureTime());
            // noinspection ConstantConditions
            if (current.getDepartureDate() == null) {
               throw new ConversionException("Cannot change recurring timer to single timer without date");
            }
            converted.setDepartureDate(current.getDepartureDate());
         }
         // The single weekday is derived from the formatted date, so it follows the date in the
         // customer offset rather than in UTC.
         converted.setCyclicWeekdays(Collections.singletonList(LocalDate.from(VEHICLE_DATE_FORMAT.parse(converted.getDepartureDate())).getDayOfWeek()));
      } else if (timer.hasRecurring()) {
         converted.setIsCycle(true);
         if (timer.getRecurring().hasDepartureTime()) {
            OffsetTime time = parseBackendTime(timer.getRecurring().getDepartureTime().getValue()).withOffsetSameInstant(mCustomerTimeOffset);
            converted.setDepartureTime(VEHICLE_OUTGOING_TIME_FORMAT.format(time));
         } else {
            converted.setDepartureTime(current.getDepartureTime());
         }
         converted.setDepartureDate(current.getDepartureDate());
         if (timer.getRecurring().hasRecurringOn()) {
            // Weekdays are collected Monday to Sunday; when all flags are false the list is empty
            // rather than null.
            List<DayOfWeek> weekdays = new ArrayList<>(7);
            if (timer.getRecurring().getRecurringOn().getMondays()) {
               weekdays.add(DayOfWeek.MONDAY);
            }
            if (timer.getRecurring().getRecurringOn().getTuesdays()) {
               weekdays.add(DayOfWeek.TUESDAY);
            }
            if (timer.getRecurring().getRecurringOn().getWednesdays()) {
               weekdays.add(DayOfWeek.WEDNESDAY);
            }
            if (timer.getRecurring().getRecurringOn().getThursdays()) {
               weekdays.add(DayOfWeek.THURSDAY);
            }
            if (timer.getRecurring().getRecurringOn().getFridays()) {
               weekdays.add(DayOfWeek.FRIDAY);
            }
            if (timer.getRecurring().getRecurringOn().getSaturdays()) {
               weekdays.add(DayOfWeek.SATURDAY);
            }
            if (timer.getRecurring().getRecurringOn().getSundays()) {
               weekdays.add(DayOfWeek.SUNDAY);
            }
            converted.setCyclicWeekdays(weekdays);
         } else {
            converted.setCyclicWeekdays(current.getCyclicWeekdays());
         }
      } else {
         // Neither single nor recurring was sent, so the cycle flag, departure date and time and
         // weekdays stay as they are.
         converted.setIsCycle(current.getIsCycle());
         converted.setDepartureDate(current.getDepartureDate());
         converted.setDepartureTime(current.getDepartureTime());
         converted.setCyclicWeekdays(current.getCyclicWeekdays());
      }
      return converted;
   }

   /**
    * Builds the report entry; unlike the request path, out-of-range SoC values, names, addresses
    * and positions are only logged and left unset here, so such a value from the vehicle does not
    * block the report. Time parsing can still throw.
    */
   private ProfileStateReport.Profile convert(final HvChargingProfile profile) throws ConversionException {
      ProfileStateReport.Profile.Builder converted = ProfileStateReport.Profile.newBuilder();
      converted.setProfileId(Utils.wrap(mProfileIdMapping.mapToCloud(profile.getVehicleProfileId())));
      converted.setMaxChargeCurrent(convert(profile.getMaxChargeCurrent()));

      if (profile.getMinSoc() != null) {
         if (profile.getMinSoc() < 0 || profile.getMinSoc() > MAX_SOC) {
            Log.w("RPT", "Minimum soc must be between 0 and " + MAX_SOC + ", was " + profile.getMinSoc());
         } else {
            converted.setMinimumSoc(Utils.wrap(profile.getMinSoc().longValue()));
         }
      }

      if (profile.getChargingTimeRanges() != null) {
         for (HvPreferredChargingTimeRange range : profile.getChargingTimeRanges()) {
            converted.addPreferredChargingTimes(convert(range));
         }
      }

      if (profile.getCustomName() != null) {
         if (profile.getCustomName().isEmpty() || profile.getCustomName().length() > MAX_STRING_LENGTH) {
            Log.w("RPT", "The profile name must not be empty and must be shorter than " + MAX_STRING_LENGTH + " characters, was " + profile.getCustomName().length());
         } else {
            converted.setProfileName(Utils.wrap(profile.getCustomName()));
         }
      }

      converted.setProfileOptions(getOptions(profile));
      converted.setProfilePosition(getPosition(profile));

      if (profile.getTargetSoc() != null) {
         if (profile.getTargetSoc() < 0 || profile.getTargetSoc() > MAX_SOC) {
            Log.w("RPT", "Target soc must be between 0 and " + MAX_SOC + ", was " + profile.getTargetSoc());
         } else {
            converted.setTargetSoc(Utils.wrap(profile.getTargetSoc().longValue()));
         }
      }

      if (profile.getChargingTimers() != null) {
         for (HvChargingTimer timer : profile.getChargingTimers()) {
            converted.addTimers(convert(timer));
         }
      }

      if (profile.getPostalAddress() != null) {
         if (profile.getPostalAddress().isEmpty() || profile.getPostalAddress().length() > MAX_STRING_LENGTH) {
            Log.w("RPT", "The postal address must not be empty and must be shorter than " + MAX_STRING_LENGTH + " characters, was " + profile.getPostalAddress().length());
         } else {
            converted.setPostalAddress(Utils.wrap(profile.getPostalAddress()));
         }
      }

      return converted.build();
   }

   /**
    * Null and unlisted values both become MAX_CHARGE_CURRENT_INVALID.
    */
   private ProfileStateReport.Profile.MaxChargeCurrent convert(final HvMaxChargeCurrent original) {
      if (original == null) {
         return ProfileStateReport.Profile.MaxChargeCurrent.MAX_CHARGE_CURRENT_INVALID;
      }
      switch (original) {
         case MAX:
            return ProfileStateReport.Profile.MaxChargeCurrent.MAX_CHARGE_CURRENT_MAX;
         case REDUCED:
            return ProfileStateReport.Profile.MaxChargeCurrent.MAX_CHARGE_CURRENT_REDUCED;
         default:
            return ProfileStateReport.Profile.MaxChargeCurrent.MAX_CHARGE_CURRENT_INVALID;
      }
   }

   /**
    * Vehicle times are read in the customer offset, moved to UTC and written as hours and minutes.
    * Example: with offset +02:00, "00:30:00+02:00" becomes "22:30"; seconds are dropped.
    */
   private ProfileStateReport.Profile.ChargingTimePreference.Builder convert(final HvPreferredChargingTimeRange range) throws ConversionException {
      ProfileStateReport.Profile.ChargingTimePreference.Builder converted = ProfileStateReport.Profile.ChargingTimePreference.newBuilder();
      converted.setId(Utils.wrap(mTimeRangeIdMapping.mapToCloud(range.getProfilePreferredChargingTimeId())));
      if (range.getIsActivated() != null) {
         converted.setIsActivated(Utils.wrap(range.getIsActivated()));
      }
      if (range.getStartTime() != null) {
         OffsetTime offsetTime = parseVehicleTime(range.getStartTime()).withOffsetSameInstant(ZoneOffset.UTC);
         converted.setStartTime(Utils.wrap(BACKEND_OUTGOING_TIME_FORMAT.format(offsetTime)));
      }
      if (range.getEndTime() != null) {
         OffsetTime offsetTime = parseVehicleTime(range.getEndTime()).withOffsetSameInstant(ZoneOffset.UTC);
         converted.setEndTime(Utils.wrap(BACKEND_OUTGOING_TIME_FORMAT.format(offsetTime)));
      }
      return converted;
   }

   /**
    * Null flags are left unset in the report, while the auto unlock field is always set, to
    * AUTO_UNLOCK_AC_INVALID when unknown.
    */
   private ProfileStateReport.Profile.ProfileOptions.Builder getOptions(final HvChargingProfile profile) {
      ProfileStateReport.Profile.ProfileOptions.Builder converted = ProfileStateReport.Profile.ProfileOptions.newBuilder();
      converted.setAutoUnlockAc(convert(profile.getAutoUnlockAc()));
      if (profile.getIsPreferredChargingUsed() != null) {
         converted.setPreferredChargingEnabled(Utils.wrap(profile.getIsPreferredChargingUsed()));
      }
      if (profile.getIsSmartChargingUsed() != null) {
         converted.setSmartChargingEnabled(Utils.wrap(profile.getIsSmartChargingUsed()));
      }
      if (profile.getIsExternalServiceUsed() != null) {
         converted.setUseExternalService(Utils.wrap(profile.getIsExternalServiceUsed()));
      }
      if (profile.getIsOwnCurrentUsed() != null) {
         converted.setUsePrivateCurrentEnabled(Utils.wrap(profile.getIsOwnCurrentUsed()));
      }
      return converted;
   }

   private ProfileStateReport.Profile.ProfileOptions.AutoUnlockAC convert(final AutoUnlockSetting original) {
      if (original == null) {
         return ProfileStateReport.Profile.ProfileOptions.AutoUnlockAC.AUTO_UNLOCK_AC_INVALID;
      }
      switch (original) {
         case OFF:
            return ProfileStateReport.Profile.ProfileOptions.AutoUnlockAC.AUTO_UNLOCK_AC_OFF;
         case PERMANENT:
            return ProfileStateReport.Profile.ProfileOptions.AutoUnlockAC.AUTO_UNLOCK_AC_PERMANENT;
         case ONCE:
            return ProfileStateReport.Profile.ProfileOptions.AutoUnlockAC.AUTO_UNLOCK_AC_ONCE;
         default:
            return ProfileStateReport.Profile.ProfileOptions.AutoUnlockAC.AUTO_UNLOCK_AC_INVALID;
      }
   }

   /**
    * Position and radius are checked separately, so a valid radius can be reported without a
    * position and the other way round.
    */
   private ProfileStateReport.Profile.ProfilePosition.Builder getPosition(final HvChargingProfile profile) {
      ProfileStateReport.Profile.ProfilePosition.Builder converted = ProfileStateReport.Profile.ProfilePosition.newBuilder();
      if (profile.getGpsPosition() != null) {
         if (profile.getGpsPosition().isEmpty()) {
            Log.w("RPT", "Gps position must not be empty");
         } else {
            converted.setGpsPosition(Utils.wrap(profile.getGpsPosition()));
         }
      }
      if (profile.getGpsRadius() != null) {
         if (profile.getGpsRadius() < 0 || profile.getGpsRadius() > MAX_GPS_RADIUS) {
            Log.w("RPT", "Gps radius must be between 0 and " + MAX_GPS_RADIUS + " but was " + profile.getGpsRadius());
         } else {
            converted.setGpsRadius(Utils.wrap(profile.getGpsRadius().longValue()));
         }
      }
      return converted;
   }

   /**
    * Takes the local time from the string and replaces its offset with the customer offset instead
    * of converting it. Example: with offset +02:00, "07:30:00Z" becomes 07:30+02:00. A null string
    * fails with NullPointerException, which is rethrown as ConversionException like a parse error.
    */
   private OffsetTime parseVehicleTime(String time) throws ConversionException {
      try {
         return OffsetTime.from(VEHICLE_INCOMING_TIME_FORMAT.parse(time)).withOffsetSameLocal(mCustomerTimeOffset);
      } catch (DateTimeException | NullPointerException e) {
         throw new ConversionException(e);
      }
   }

   /**
    * Date and time are parsed separately and joined at the customer offset; the time string's own
    * offset is dropped as in parseVehicleTime.
    */
   private OffsetDateTime parseVehicleDateTime(String date, String time) throws ConversionException {
      try {
         LocalDate parsedDate = LocalDate.from(VEHICLE_DATE_FORMAT.parse(date));
         OffsetTime parsedTime = OffsetTime.from(VEHICLE_INCOMING_TIME_FORMAT.parse(time)).withOffsetSameLocal(mCustomerTimeOffset);
         return OffsetDateTime.of(parsedDate, parsedTime.toLocalTime(), parsedTime.getOffset());
      } catch (DateTimeException | NullPointerException e) {
         throw new ConversionException(e);
      }
   }

   /**
    * Recurring timers report their time in UTC as hours and minutes plus seven weekday flags;
    * single timers report one timestamp joined from date and time. A timer without isCycle gets
    * neither and is only logged.
    */
   private ProfileStateReport.Profile.Timer.Builder convert(final HvChargingTimer timer) throws ConversionException {
      ProfileStateReport.Profile.Timer.Builder converted = ProfileStateReport.Profile.Timer.newBuilder();
      converted.setTimerId(Utils.wrap(mTimerIdMapping.mapToCloud(timer.getProfileChargeTimerId())));
      if (timer.getIsTimerActivated() != null) {
         converted.setActivationState(Utils.wrap(timer.getIsTimerActivated()));
      }
      if (timer.getIsChargingOptionActivated() != null) {
         converted.setChargeOption(Utils.wrap(timer.getIsChargingOptionActivated()));
      }
      if (timer.getIsClimatingOptionActivated() != null) {
         converted.setClimaOption(Utils.wrap(timer.getIsClimatingOptionActivated()));
      }
      if (timer.getIsCycle() != null) {
         if (timer.getIsCycle()) {
            // A null departure time makes parseVehicleTime throw, which aborts the report that
            // contains this timer.
            OffsetTime time = parseVehicleTime(timer.getDepartureTime()).withOffsetSameInstant(ZoneOffset.UTC);
            List<DayOfWeek> weekdays = timer.getCyclicWeekdays();
            if (weekdays == null) {
               Log.w("RPT", "Timer \"" + timer.getProfileChargeTimerId() + "\" is cyclic but has null weekdays");
               // Missing weekdays are reported as all seven flags false.
               weekdays = Collections.emptyList();
            }
            converted.getRecurringBuilder()
                  .setDepartureTime(Utils.wrap(BACKEND_OUTGOING_TIME_FORMAT.format(time)))
                  .getRecurringOnBuilder()
                  .setMondays(weekdays.contains(DayOfWeek.MONDAY))
                  .setTuesdays(weekdays.contains(DayOfWeek.TUESDAY))
                  .setWednesdays(weekdays.contains(DayOfWeek.WEDNESDAY))
                  .setThursdays(weekdays.contains(DayOfWeek.THURSDAY))
                  .setFridays(weekdays.contains(DayOfWeek.FRIDAY))
                  .setSaturdays(weekdays.contains(DayOfWeek.SATURDAY))
                  .setSundays(weekdays.contains(DayOfWeek.SUNDAY));
         } else {
            OffsetDateTime dateTime = parseVehicleDateTime(timer.getDepartureDate(), timer.getDepartureTime());
            converted.getSingleBuilder()
                  .setDepartureDateTime(Utils.toTimestamp(dateTime));
         }
      } else {
         Log.w("RPT", "All timers must have a isCyclic value");
      }
      return converted;
   }

   /**
    * Returns null when no settings have arrived or no profile is active, otherwise the backend id
    * of the active profile.
    */
   public Int32Value.Builder getActiveProfile() throws ConversionException {
      if (mCurrentState == null || mCurrentState.getProfileSettingId() == null)
      {
         return null;
      }
      else
      {
         return Utils.wrap(mProfileIdMapping.mapToCloud(mCurrentState.getProfileSettingId()));
      }
   }

   /**
    * Any offset in the string is parsed but dropped by LocalDateTime.from, and the customer offset
    * is applied to the local date and time.
    */
   private OffsetDateTime parseVehicleDateTime(String dateTime) throws ConversionException {
      try {
         return OffsetDateTime.of(LocalDateTime.from(VEHICLE_DATE_TIME_FORMAT.parse(dateTime)), mCustomerTimeOffset);
      } catch (DateTimeException | NullPointerException e) {
         throw new ConversionException(e);
      }
   }

   /**
    * Returns an empty message when no next-timer data has arrived; each field is set only when the
    * vehicle supplied it, except target reachability, which is then always set, as
    * TARGET_REACHABILITY_INVALID if unknown.
    */
   public NextChargingTimerInformation getNextChargingTimerForReport() throws ConversionException {
      NextChargingTimerInformation.Builder builder = NextChargingTimerInformation.newBuilder();
      if (mNextTimer != null) {
         if (mNextTimer.getProfileNextChargeTimerId() != null) {
            builder.setNextChargingTimer(Utils.wrap(mTimerIdMapping.mapToCloud(mNextTimer.getProfileNextChargeTimerId())));
         }
         if (mNextTimer.getEstimatedStartTimeDate() != null) {
            builder.setEstimatedStartTime(Utils.toTimestamp(parseVehicleDateTime(mNextTimer.getEstimatedStartTimeDate())));
         }
         if (mNextTimer.getEstimatedFinishTimeDate() != null) {
            builder.setEstimatedFinishTime(Utils.toTimestamp(parseVehicleDateTime(mNextTimer.getEstimatedFinishTimeDate())));
         }
         builder.setTargetReachability(convert(mNextTimer.getTargetReachable()));
      }
      return builder.build();
   }

   /**
    * Null and unlisted values become TARGET_REACHABILITY_INVALID.
    */
   private NextChargingTimerInformation.TargetReachability convert(final TargetReachable targetReachable) {
      if (targetReachable == null) {
         return NextChargingTimerInformation.TargetReachability.TARGET_REACHABILITY_INVALID;
      }
      switch (targetReachable) {
         case CALCULATING:
            return NextChargingTimerInformation.TargetReachability.TARGET_REACHABILITY_CALCULATING;
         case REACHABLE:
            return NextChargingTimerInformation.TargetReachability.TARGET_REACHABILITY_REACHABLE;
         case NOT_REACHABLE:
            return NextChargingTimerInformation.TargetReachability.TARGET_REACHABILITY_NOT_REACHABLE;
         default:
            return NextChargingTimerInformation.TargetReachability.TARGET_REACHABILITY_INVALID;
      }
   }

   /**
    * Null is ignored and leaves the cache as it was; the first non-null message always counts as a
    * change. Start and finish times use areTimesEqual, so a switch between "Z" and "+00:00" alone
    * does not count as a change, yet the new message is still cached.
    */
   private boolean onNextTimerChange(HvNextChargingTimer nextTimer) {
      if (nextTimer == null) {
         return false;
      }
      boolean change;
      if (mNextTimer == null) {
         change = true;
      } else {
         change = !Objects.equals(mNextTimer.getProfileNextChargeTimerId(), nextTimer.getProfileNextChargeTimerId()) ||
               !areTimesEqual(mNextTimer.getEstimatedStartTimeDate(), nextTimer.getEstimatedStartTimeDate()) ||
               !areTimesEqual(mNextTimer.getEstimatedFinishTimeDate(), nextTimer.getEstimatedFinishTimeDate()) ||
               !Objects.equals(mNextTimer.getTargetReachable(), nextTimer.getTargetReachable());
      }
      mNextTimer = nextTimer;
      return change;
   }
}
