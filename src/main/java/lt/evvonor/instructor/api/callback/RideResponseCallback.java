/*
 * Splits a ride reply that has a body by its status field: only "success" reaches
 * onSuccessRideResponse, and any other status, including a missing one, counts as a failure.
 */
package lt.evvonor.instructor.api.callback;

import android.content.Context;

import kotlin.jvm.internal.Intrinsics;

import lt.evvonor.instructor.api.data.RideResponse;
import lt.evvonor.instructor.extension.ToastKt;

public abstract class RideResponseCallback extends ResponseCallback<RideResponse> {
    private final Context context;

    public RideResponseCallback(Context context) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        this.context = context;
    }

    @Override
    public void onSuccess(RideResponse result) {
        Intrinsics.checkParameterIsNotNull(result, "result");
        if (Intrinsics.areEqual(result.getStatus(), "success")) {
            onSuccessRideResponse(result);
        } else {
            if (result.getMessage().length() > 0) {
                ToastKt.toast(context, result.getMessage());
            }
            // Subclasses that override onFailure(Response) get null both here and for thrown
            // errors, so they can't tell the two apart.
            onFailure(null);
        }
    }

    public abstract void onSuccessRideResponse(RideResponse result);
}
