package lt.evvonor.instructor.api.callback;

import h.b_2;
import h.d_2;
import h.l;

/**
 * Only a non-null response whose a() value is also non-null reaches onSuccess. Everything else
 * goes to onFailure, and a thrown error arrives there as a null response.
 */
public abstract class ResponseCallback<T> implements d_2<T> {
    @Override
    public void onFailure(b_2<T> call, Throwable t) {
        onFailure(null);
    }

    /**
     * Does nothing by default. The response is null when the call failed without one.
     */
    public void onFailure(l<T> response) {
    }

    @Override
    public void onResponse(b_2<T> call, l<T> response) {
        if ((response != null ? response.a() : null) != null) {
            T result = response.a();
            if (result == null) {
                d.i.b.d_2.a();
                throw null;
            }
            onSuccess(result);
        } else {
            onFailure(response);
        }
    }

    public abstract void onSuccess(T result);
}
