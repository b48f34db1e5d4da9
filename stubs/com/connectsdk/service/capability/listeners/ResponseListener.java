// Stand-in for the Connect SDK: the result of one command sent to a TV, on the main thread.
package com.connectsdk.service.capability.listeners;

import com.connectsdk.service.command.ServiceCommandError;

public interface ResponseListener<T> {

    void onSuccess(T object);

    void onError(ServiceCommandError error);
}
