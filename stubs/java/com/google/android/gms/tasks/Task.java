// Stand-in for Play services' Task (play-services-tasks is not served here): a task that is already
// complete, with its result or its failure, as FirebaseMessaging.getToken() and Google Sign-In
// hand it back.
package com.google.android.gms.tasks;

public class Task<TResult> {
    private final TResult resultado;
    private final Exception falla;

    public Task(TResult resultado, Exception falla) {
        this.resultado = resultado;
        this.falla = falla;
    }

    public boolean isComplete() { return true; }

    public boolean isSuccessful() { return falla == null; }

    public TResult getResult() {
        if (falla != null) throw new IllegalStateException(falla);
        return resultado;
    }

    public <X extends Throwable> TResult getResult(Class<X> tipo) throws X {
        if (falla != null && tipo.isInstance(falla)) throw tipo.cast(falla);
        return getResult();
    }

    public Exception getException() { return falla; }

    /** Already complete, so the listener is called at once. */
    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        // Runs now, not posted to the main thread.
        listener.onComplete(this);
        return this;
    }
}
