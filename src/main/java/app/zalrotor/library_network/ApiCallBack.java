package app.zalrotor.library_network;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Reports a parsed body to onSuccess (callers check its status themselves), and an HTTP error,
 * an empty body or a failed call to onFail.
 */
public abstract class ApiCallBack<T> implements Callback<T> {
    public static final int CODE_NETWORK_ERROR = -1;

    public abstract void onSuccess(T data);

    public abstract void onFail(int code, String msg);

    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        if (!response.isSuccessful()) {
            onFail(response.code(), "HTTP " + response.code() + " " + response.message());
            return;
        }
        T body = response.body();
        if (body == null) {
            onFail(response.code(), "HTTP " + response.code() + " empty body");
            return;
        }
        onSuccess(body);
    }

    /**
     * The message starts with the exception's simple name, e.g. "ConnectException: ...".
     */
    @Override
    public void onFailure(Call<T> call, Throwable t) {
        onFail(CODE_NETWORK_ERROR, t.getClass().getSimpleName() + ": " + t.getMessage());
    }
}
