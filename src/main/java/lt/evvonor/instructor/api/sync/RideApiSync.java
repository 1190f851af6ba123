package lt.evvonor.instructor.api.sync;

import android.content.Context;
import android.content.Intent;

import com.orm.f.a_2;
import com.orm.f.b_2;

import d.i.b.d_2;

import h.l;

import java.util.Date;

import lt.evvonor.instructor.api.Api;
import lt.evvonor.instructor.api.callback.RideResponseCallback;
import lt.evvonor.instructor.api.data.RideResponse;
import lt.evvonor.instructor.api.method.RideApi;
import lt.evvonor.instructor.api.method.RideApiKt;
import lt.evvonor.instructor.data.Ride;
import lt.evvonor.instructor.data.Token;
import lt.evvonor.instructor.util.DeviceInfoUtil;

/**
 * Pushes stored rides to the server in three passes: stopped, started and finished. Each pass
 * sends one ride, and on success calls itself again for the next, so each pass sends its rides one
 * after another.
 */
public final class RideApiSync {
    public static final RideApiSync INSTANCE = new RideApiSync();

    private RideApiSync() {
    }

    private final long fiveMinsAgoInMillis() {
        // 300000 ms = 5 × 60 × 1000. This is the lock window: lock() stamps SYNC_STARTED_AT, and
        // the queries compare it with this value.
        return System.currentTimeMillis() - 300000;
    }

    /**
     * Returns one ride, the newest by START_TIME. It filters on SYNCED, API_ID, END_TIME and the
     * lock window.
     */
    private final Ride getUnsyncedFinished() {
        b_2 q = b_2.a(Ride.class);
        a_2 synced = a_2.a("SYNCED");
        synced.a(0);
        q.b(synced);
        a_2 apiId = a_2.a("API_ID");
        apiId.a(0);
        q.a(apiId);
        a_2 endTime = a_2.a("END_TIME");
        endTime.b(1);
        q.a(endTime);
        a_2 syncStartedAt = a_2.a("SYNC_STARTED_AT");
        syncStartedAt.c(fiveMinsAgoInMillis());
        q.a(syncStartedAt);
        q.a("START_TIME DESC");
        return (Ride) q.a();
    }

    /**
     * Returns one ride, the newest by START_TIME. It filters on END_TIME, API_ID and the lock
     * window.
     */
    private final Ride getUnsyncedStarted() {
        b_2 q = b_2.a(Ride.class);
        a_2 endTime = a_2.a("END_TIME");
        endTime.c(1);
        q.b(endTime);
        a_2 apiId = a_2.a("API_ID");
        apiId.a(0);
        q.a(apiId);
        a_2 syncStartedAt = a_2.a("SYNC_STARTED_AT");
        syncStartedAt.c(fiveMinsAgoInMillis());
        q.a(syncStartedAt);
        q.a("START_TIME DESC");
        return (Ride) q.a();
    }

    /**
     * Returns one ride, the newest by END_TIME. It filters on END_TIME, API_ID, SYNCED and the
     * lock window.
     */
    private final Ride getUnsyncedStopped() {
        b_2 q = b_2.a(Ride.class);
        a_2 endTime = a_2.a("END_TIME");
        endTime.b(1);
        q.b(endTime);
        a_2 apiId = a_2.a("API_ID");
        apiId.d(0);
        q.a(apiId);
        a_2 synced = a_2.a("SYNCED");
        synced.a(0);
        q.a(synced);
        a_2 syncStartedAt = a_2.a("SYNC_STARTED_AT");
        syncStartedAt.c(fiveMinsAgoInMillis());
        q.a(syncStartedAt);
        q.a("END_TIME DESC");
        return (Ride) q.a();
    }

    // Marks the ride as being synced so that queries skip it for the next five minutes
    private final void lock(Ride ride) {
        ride.setSyncStartedAt(new Date());
        ride.save();
    }

    final void syncFinished(final Context context, final Token token) {
        final Ride unsyncedFinished = getUnsyncedFinished();
        if (unsyncedFinished != null) {
            // Locked before the request so another sync run does not send the same ride. Both
            // outcomes unlock, and a failure only unlocks, leaving the ride for a later run.
            lock(unsyncedFinished);
            RideApi rideApi = Api.INSTANCE.getRideApi();
            String appVersion = DeviceInfoUtil.INSTANCE.getAppVersion(context);
            d_2.a(appVersion, "DeviceInfoUtil.getAppVersion(context)");
            RideApiKt.sendFinished(rideApi, token, unsyncedFinished, appVersion).a(new RideResponseCallback(context) {
                @Override
                public void onFailure(l<RideResponse> response) {
                    RideApiSync.INSTANCE.unlock(unsyncedFinished);
                }

                @Override
                public void onSuccessRideResponse(RideResponse result) {
                    d_2.b(result, "result");
                    // These setters are persisted by the save() inside unlock, so unlock must come
                    // after them.
                    unsyncedFinished.setSynced(true);
                    unsyncedFinished.setApiId(result.getApiId());
                    RideApiSync.INSTANCE.unlock(unsyncedFinished);
                    b.m.a.a_2.a(context).a(new Intent("lt.evvonor.instructor.RIDE_SYNCED"));
                    // Continues with the next pending ride. The chain ends when the query returns
                    // null or a request fails.
                    RideApiSync.INSTANCE.syncFinished(context, token);
                }
            });
        }
    }

    final void syncStarted(final Context context, final Token token) {
        final Ride unsyncedFinished = getUnsyncedStarted();
        if (unsyncedFinished != null) {
            lock(unsyncedFinished);
            RideApi rideApi = Api.INSTANCE.getRideApi();
            String appVersion = DeviceInfoUtil.INSTANCE.getAppVersion(context);
            d_2.a(appVersion, "DeviceInfoUtil.getAppVersion(context)");
            RideApiKt.start(rideApi, token, unsyncedFinished, appVersion).a(new RideResponseCallback(context) {
                @Override
                public void onFailure(l<RideResponse> response) {
                    RideApiSync.INSTANCE.unlock(unsyncedFinished);
                }

                @Override
                public void onSuccessRideResponse(RideResponse result) {
                    d_2.b(result, "result");
                    // Stores the server id that stop later sends as lesson_id. synced is not set
                    // here.
                    unsyncedFinished.setApiId(result.getApiId());
                    RideApiSync.INSTANCE.unlock(unsyncedFinished);
                    b.m.a.a_2.a(context).a(new Intent("lt.evvonor.instructor.RIDE_SYNCED"));
                    RideApiSync.INSTANCE.syncStarted(context, token);
                }
            });
        }
    }

    final void syncStopped(final Context context, final Token token) {
        final Ride unsyncedFinished = getUnsyncedStopped();
        if (unsyncedFinished != null) {
            lock(unsyncedFinished);
            RideApi rideApi = Api.INSTANCE.getRideApi();
            String appVersion = DeviceInfoUtil.INSTANCE.getAppVersion(context);
            d_2.a(appVersion, "DeviceInfoUtil.getAppVersion(context)");
            RideApiKt.stop(rideApi, token, unsyncedFinished, appVersion).a(new RideResponseCallback(context) {
                @Override
                public void onFailure(l<RideResponse> response) {
                    RideApiSync.INSTANCE.unlock(unsyncedFinished);
                }

                @Override
                public void onSuccessRideResponse(RideResponse result) {
                    d_2.b(result, "result");
                    unsyncedFinished.setSynced(true);
                    RideApiSync.INSTANCE.unlock(unsyncedFinished);
                    b.m.a.a_2.a(context).a(new Intent("lt.evvonor.instructor.RIDE_SYNCED"));
                    RideApiSync.INSTANCE.syncStopped(context, token);
                }
            });
        }
    }

    final void unlock(Ride ride) {
        // Epoch 0 is always older than fiveMinsAgoInMillis, so the ride is eligible again at once.
        ride.setSyncStartedAt(new Date(0L));
        ride.save();
    }

    /**
     * True if any of the three queries finds a ride. Rides locked within the last five minutes do
     * not count.
     */
    public final boolean needsSyncing$app_release() {
        if (getUnsyncedStarted() == null) {
            if (!(getUnsyncedStopped() == null)) {
                return true;
            }
            if (getUnsyncedFinished() == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Starts the stop, start and finish passes in that order. Each pass continues itself from its
     * own success callback.
     */
    public final void sync$app_release(Context context, Token token) {
        d_2.b(context, "context");
        d_2.b(token, "token");
        syncStopped(context, token);
        syncStarted(context, token);
        syncFinished(context, token);
    }
}
