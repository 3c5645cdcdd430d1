/*
 * Adapts Retrofit's Callback to the DefaultResponse envelope. Every outcome is reduced to
 * onSuccess with the payload or onFailure with a code, and a short Toast shows any error text
 * unless disabled.
 */
package mx.raldevex.freshdata.utils;

import android.content.Context;
import android.widget.Toast;

import mx.raldevex.freshdata.model.DefaultResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Permite revisar status de error para mostrar notificación y saber en quien actualizar la vista
 */
public abstract class MyCallback<T> implements Callback<DefaultResponse<T>> {
    private Context context;
    private boolean showToast;

    public MyCallback(Context context) {
        this.context = context;
        showToast = true;
    }

    public MyCallback(Context context, boolean showToast) {
        this.context = context;
        this.showToast = showToast;
    }

    @Override
    public void onResponse(Call<DefaultResponse<T>> call, Response<DefaultResponse<T>> response) {
        String error = "";
        // An HTTP success alone is not enough: the envelope's own success flag decides, and a
        // failed envelope passes its code and message on.
        if (response.isSuccessful()) {
            if (response.body().isSuccess()) {
                onSuccess(response.body().getData());
            } else {
                error = response.body().getMessage();
                onFailure(response.body().getCode());
            }
        } else {
            // A non-2xx status reports -1 with the HTTP reason, so a 404 with reason Not Found
            // toasts "Error: Not Found".
            error = response.message();
            onFailure(-1);
        }

        // error stays empty on success, so no toast appears then; an empty server message also
        // shows none.
        if (!error.isEmpty() && showToast) {
            Toast.makeText(context, "Error: "+error, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onFailure(Call<DefaultResponse<T>> call, Throwable t) {
        String msg = t.getLocalizedMessage();
        if (msg != null && showToast)
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
        // Transport failures also report -1, so subclasses cannot tell them apart from HTTP
        // errors.
        onFailure(-1);
    }

    public abstract void onSuccess(T data);

    public abstract void onFailure(int code);
}
