/*
 * Success and error callback, with a no-op adapter for Picasso's own callback interface.
 */
package br.com.ralratro.frameworkestacionamento;

public interface Callback {
    void onSuccess();
    void onError(Exception e);

    class EmptyCallback implements com.squareup.picasso.Callback {

        @Override
        public void onSuccess() {

        }

        @Override
        public void onError(Exception e) {

        }
    }
}
