/*
 * Uploads locally stored rides in three kinds: rides whose start the server hasn't seen, rides it
 * knows that have since ended, and rides that ended before it heard of them. Each kind has a
 * query, a send method and a callback that records the server's answer. A ride is locked by
 * stamping SYNC_STARTED_AT before its request, and each query skips rides stamped within the last
 * five minutes. Each success saves the ride, broadcasts RIDE_SYNCED and fetches the next ride of
 * the same kind.
 */
package lt.evvonor.instructor.api.sync;

import android.content.Context;
import android.content.Intent;

import com.orm.query.Condition;
import com.orm.query.Select;

import kotlin.jvm.internal.Intrinsics;

import retrofit2.Response;

import java.util.Date;

import lt.evvonor.instructor.api.Api;
import lt.evvonor.instructor.api.callback.RideResponseCallback;
import lt.evvonor.instructor.api.data.RideResponse;
import lt.evvonor.instructor.api.method.RideApi;
import lt.evvonor.instructor.api.method.RideApiKt;
import lt.evvonor.instructor.data.Ride;
import lt.evvonor.instructor.data.Token;
import lt.evvonor.instructor.util.DeviceInfoUtil;

public final class RideApiSync {
    public static final RideApiSync INSTANCE = new RideApiSync();

    private RideApiSync() {
    }

    /**
     * 300000 ms is five minutes, so a ride locked at 1,000,000 ms becomes eligible again once the
     * clock passes 1,300,000 ms.
     */
    private final long fiveMinsAgoInMillis() {
        return System.currentTimeMillis() - 300000;
    }

    /**
     * Matches a ride that has ended (END_TIME above 1), never got a server id, isn't marked synced
     * and isn't locked; the newest start comes first, and first() yields null when nothing
     * matches.
     */
    private final Ride getUnsyncedFinished() {
        Select q = Select.from(Ride.class);
        Condition synced = Condition.prop("SYNCED");
        synced.eq(0);
        q.where(synced);
        Condition apiId = Condition.prop("API_ID");
        apiId.eq(0);
        q.and(apiId);
        Condition endTime = Condition.prop("END_TIME");
        endTime.gt(1);
        q.and(endTime);
        Condition syncStartedAt = Condition.prop("SYNC_STARTED_AT");
        syncStartedAt.lt(fiveMinsAgoInMillis());
        q.and(syncStartedAt);
        q.orderBy("START_TIME DESC");
        return (Ride) q.first();
    }

    /**
     * Not ended and without a server id, so the start hasn't reached the server yet.
     */
    private final Ride getUnsyncedStarted() {
        Select q = Select.from(Ride.class);
        Condition endTime = Condition.prop("END_TIME");
        endTime.lt(1);
        q.where(endTime);
        Condition apiId = Condition.prop("API_ID");
        apiId.eq(0);
        q.and(apiId);
        Condition syncStartedAt = Condition.prop("SYNC_STARTED_AT");
        syncStartedAt.lt(fiveMinsAgoInMillis());
        q.and(syncStartedAt);
        q.orderBy("START_TIME DESC");
        return (Ride) q.first();
    }

    /**
     * Ended and already holding a server id but not marked synced, so only the stop is missing;
     * the latest end comes first.
     */
    private final Ride getUnsyncedStopped() {
        Select q = Select.from(Ride.class);
        Condition endTime = Condition.prop("END_TIME");
        endTime.gt(1);
        q.where(endTime);
        Condition apiId = Condition.prop("API_ID");
        apiId.notEq(0);
        q.and(apiId);
        Condition synced = Condition.prop("SYNCED");
        synced.eq(0);
        q.and(synced);
        Condition syncStartedAt = Condition.prop("SYNC_STARTED_AT");
        syncStartedAt.lt(fiveMinsAgoInMillis());
        q.and(syncStartedAt);
        q.orderBy("END_TIME DESC");
        return (Ride) q.first();
    }

    // Marks the ride as being synced so that queries skip it for the next five minutes
    private final void lock(Ride ride) {
        ride.setSyncStartedAt(new Date());
        ride.save();
    }

    /**
     * Sends the newest finished ride through sendFinished, then calls itself on success to pick
     * the next one, so rides go up one request at a time.
     */
    final void syncFinished(final Context context, final Token token) {
        final Ride unsyncedFinished = getUnsyncedFinished();
        if (unsyncedFinished != null) {
            lock(unsyncedFinished);
            RideApi rideApi = Api.INSTANCE.getRideApi();
            String appVersion = DeviceInfoUtil.INSTANCE.getAppVersion(context);
            Intrinsics.checkExpressionValueIsNotNull(appVersion, "DeviceInfoUtil.getAppVersion(context)");
            RideApiKt.sendFinished(rideApi, token, unsyncedFinished, appVersion).enqueue(new RideResponseCallback(context) {
                @Override
                public void onFailure(Response<RideResponse> response) {
                    // A failure clears the lock and ends the chain, so the ride is retried on the
                    // very next sync rather than after five minutes.
                    RideApiSync.INSTANCE.unlock(unsyncedFinished);
                }

                @Override
                public void onSuccessRideResponse(RideResponse result) {
                    Intrinsics.checkParameterIsNotNull(result, "result");
                    // These setters only change the object; the save inside unlock writes them
                    // together with the cleared lock.
                    unsyncedFinished.setSynced(true);
                    unsyncedFinished.setApiId(result.getApiId());
                    RideApiSync.INSTANCE.unlock(unsyncedFinished);
                    androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("lt.evvonor.instructor.RIDE_SYNCED"));
                    RideApiSync.INSTANCE.syncFinished(context, token);
                }
            });
        }
    }

    /**
     * The server id from the reply is stored so that the later stop can name the lesson, and
     * synced stays false until that stop succeeds.
     */
    final void syncStarted(final Context context, final Token token) {
        final Ride unsyncedStarted = getUnsyncedStarted();
        if (unsyncedStarted != null) {
            lock(unsyncedStarted);
            RideApi rideApi = Api.INSTANCE.getRideApi();
            String appVersion = DeviceInfoUtil.INSTANCE.getAppVersion(context);
            Intrinsics.checkExpressionValueIsNotNull(appVersion, "DeviceInfoUtil.getAppVersion(context)");
            RideApiKt.start(rideApi, token, unsyncedStarted, appVersion).enqueue(new RideResponseCallback(context) {
                @Override
                public void onFailure(Response<RideResponse> response) {
                    RideApiSync.INSTANCE.unlock(unsyncedStarted);
                }

                @Override
                public void onSuccessRideResponse(RideResponse result) {
                    Intrinsics.checkParameterIsNotNull(result, "result");
                    unsyncedStarted.setApiId(result.getApiId());
                    RideApiSync.INSTANCE.unlock(unsyncedStarted);
                    androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("lt.evvonor.instructor.RIDE_SYNCED"));
                    RideApiSync.INSTANCE.syncStarted(context, token);
                }
            });
        }
    }

    /**
     * Success marks the ride synced, which removes it from all three queries.
     */
    final void syncStopped(final Context context, final Token token) {
        final Ride unsyncedStopped = getUnsyncedStopped();
        if (unsyncedStopped != null) {
            lock(unsyncedStopped);
            RideApi rideApi = Api.INSTANCE.getRideApi();
            String appVersion = DeviceInfoUtil.INSTANCE.getAppVersion(context);
            Intrinsics.checkExpressionValueIsNotNull(appVersion, "DeviceInfoUtil.getAppVersion(context)");
            RideApiKt.stop(rideApi, token, unsyncedStopped, appVersion).enqueue(new RideResponseCallback(context) {
                @Override
                public void onFailure(Response<RideResponse> response) {
                    RideApiSync.INSTANCE.unlock(unsyncedStopped);
                }

                @Override
                public void onSuccessRideResponse(RideResponse result) {
                    Intrinsics.checkParameterIsNotNull(result, "result");
                    unsyncedStopped.setSynced(true);
                    RideApiSync.INSTANCE.unlock(unsyncedStopped);
                    androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("lt.evvonor.instructor.RIDE_SYNCED"));
                    RideApiSync.INSTANCE.syncStopped(context, token);
                }
            });
        }
    }

    /**
     * The epoch (0 ms) lies below any five-minutes-ago cut-off, so the ride becomes eligible again
     * at once.
     */
    final void unlock(Ride ride) {
        ride.setSyncStartedAt(new Date(0L));
        ride.save();
    }

    /**
     * True when any of the three queries finds a ride; locked rides don't count, so a ride whose
     * request is in flight doesn't keep this true.
     */
    public final boolean needsSyncing() {
        if (getUnsyncedStarted() == null) {
            if (getUnsyncedStopped() != null) {
                return true;
            }
            if (getUnsyncedFinished() == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Each enqueue returns at once, so the three chains' requests overlap; this order only decides
     * which request is queued first.
     */
    public final void sync(Context context, Token token) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        Intrinsics.checkParameterIsNotNull(token, "token");
        syncStopped(context, token);
        syncStarted(context, token);
        syncFinished(context, token);
    }
}
