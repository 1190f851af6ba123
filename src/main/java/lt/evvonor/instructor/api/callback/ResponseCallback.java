package lt.evvonor.instructor.api.callback;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Only a non-null response whose body() is also non-null reaches onSuccess. Everything else
 * goes to onFailure, and a thrown error arrives there as a null response.
 */
public abstract class ResponseCallback<T> implements Callback<T> {
    @Override
    public void onFailure(Call<T> call, Throwable t) {
        onFailure(null);
    }

    /**
     * Does nothing by default. The response is null when the call failed without one.
     */
    public void onFailure(Response<T> response) {
    }

    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        if ((response != null ? response.body() : null) != null) {
            T result = response.body();
            if (result == null) {
                kotlin.jvm.internal.Intrinsics.throwNpe();
                throw null;
            }
            onSuccess(result);
        } else {
            onFailure(response);
        }
    }

    public abstract void onSuccess(T result);
}
