// Stand-in for the Connect SDK: why a connection, pairing or command failed.
package com.connectsdk.service.command;

public class ServiceCommandError extends Exception {

    public ServiceCommandError(String message) {
        super(message);
    }
}
