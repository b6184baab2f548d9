// Stand-in for Google Play services' Task, as FirebaseMessaging.getToken() hands it over: only what the
// app calls. The value is there at once, so a listener is told right away.
package com.google.android.gms.tasks;

public final class Task<T> {
    public interface OnSuccessListener<T> {
        void onSuccess(T resultado);
    }

    private final T resultado;

    public Task(T resultado) {
        this.resultado = resultado;
    }

    public Task<T> addOnSuccessListener(OnSuccessListener<? super T> oyente) {
        oyente.onSuccess(resultado);
        return this;
    }
}
