/*
 * Declares a cloneable request call that can run synchronously through execute or asynchronously
 * through enqueue, and can also be cancelled or asked for its request.
 */
package app.auth.ui;

import com.google.gson.stream.MalformedJsonException;

import java.net.MalformedURLException;
import java.net.UnknownHostException;

public interface Call<T> extends Cloneable {
   CallResponse execute() throws MalformedJsonException, MalformedURLException, UnknownHostException;

   void enqueue(ResponseCallback callback);

   void cancel();

   boolean c();

   CallRequest request();

   Call clone();
}
