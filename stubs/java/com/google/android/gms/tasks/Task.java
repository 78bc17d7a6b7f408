// Stand-in for Play services' Task (Google Sign-In is not served here): an already finished task.
package com.google.android.gms.tasks;

public class Task<T> {
    private final T resultado;
    private final Exception error;

    public Task(T resultado, Exception error) {
        this.resultado = resultado;
        this.error = error;
    }

    public <X extends Throwable> T getResult(Class<X> tipo) throws X {
        if (error != null) {
            if (tipo.isInstance(error)) throw tipo.cast(error);
            throw new IllegalStateException(error);
        }
        return resultado;
    }
}
