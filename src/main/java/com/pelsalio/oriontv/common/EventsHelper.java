/*
 * Collects the strings used for Firebase Analytics logging of connection, pairing, app launch,
 * DIAL lookup and key-sending steps. These are event names, bundle keys and human-readable status
 * messages. saveLogEvent adds an exit message and a success flag to a caller's bundle and logs it
 * under the given event name.
 */
package com.pelsalio.oriontv.common;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class EventsHelper {

    /**
     * Short snake_case strings used as event names or bundle keys.
     */
    public static final String V_PROTOCOL = "v_protocol";
    public static final String SEND_KEY_EVENT = "send_key_event";
    public static final String RESPONSE_CODE = "response_code";
    public static final String TRY_NUMBER = "try_number";

    /**
     * Status texts; those with spaces cannot be Firebase event names or parameter keys, so they
     * serve as values such as the EXIT_MSG message.
     */
    public static final String SOCKET_CREATION = "open_socket";
    public static final String FAILED_CREATE_CLIENT = "failed create client";
    public static final String SUCCEED_CONNECTING = "succeed connecting";
    public static final String FAILED_CONNECTING = "failed connecting";
    public static final String SOCKET_CLOSING = "close_socket";

    public static final String START_PAIRING = "start pairing";
    public static final String RESPONSE_BODY_IS_NULL = "response body is null";
    public static final String DONE_REQUESTING_PAIRING_OBTAINED_PAIRING_REQ_TOKEN = "done requesting pairing. obtained pairingReqToken";
    public static final String FAILED_PARSING_URI = "failed parsing uri";
    public static final String RESPONSE_HEADER_IS_NULL = "response header is null";
    public static final String DONE_PAIRING_STARTING_AUTH = "done pairing, starting auth";
    public static final String REQUEST_FAILED = "request failed";
    /**
     * Ends with ": " so the actual response code can be appended after it.
     */
    public static final String RESPONSE_CODE_IS_NOT_200 = "response code is not 200: ";
    public static final String SERVICE_LOCATION_IS_NULL_DISCONNECTING = "serviceLocation is null. disconnecting...";
    /**
     * Also ends with ": " so the received status string can be appended.
     */
    public static final String RESPONSE_STATUS_STRING_IS_NOT_SUCCESS = "responseStatusString is not SUCCESS: ";
    public static final String AUTH_TOKEN_IS_NULL_DISCONNECTING = "authToken is null. disconnecting...";
    public static final String DONE_PAIRING_AND_WE_ARE_CONNECTED = "done pairing, and we are connected";
    public static final String ALREADY_PAIRED_WE_ARE_CONNECTED = "already paired. we are connected";

    public static final String REFRESHED_CONNECTION = "refreshed connecting";

    public static final String FAILED_LAUNCHING_APP = "failed launching app";
    public static final String SUCCESS_LAUNCHING_APP = "success launching app";
    public static final String LAUNCH_APP_EVENT = "launch_app_event";
    public static final String RES_LENGTH = "res_length";

    /**
     * Event names, grouped by flow: the default connection, Roku, and then the DIAL, pairing and
     * MQTT steps.
     */
    public static final String EVENT_DEFAULT_CONNECTION = "default_connect_event";
    public static final String EVENT_LAUNCH_DEFAULT_APP = "launch_default_event";
    public static final String EVENT_SEND_DEFAULT_KEY = "send_default_event";

    public static final String EVENT_ROKU_CONNECTION = "roku_connect_event";
    public static final String EVENT_SEND_ROKU_KEY_EVENT = "send_roku_event";

    public static final String EVENT_GET_DIAL = "get_dial_event";
    public static final String EVENT_CONNECTION_OPEN = "open_connect_event";
    public static final String EVENT_PAIRING_START = "pairing_start_event";
    public static final String EVENT_PAIRING_PAIR = "pairing_pair_event";
    public static final String EVENT_MQTT_CREATE_KEY = "mqtt_create_key";
    public static final String EVENT_MQTT_CONNECTION_OPEN = "open_mqtt_connect_event";
    public static final String EVENT_SUBSCRIBE_TOPIC = "subscribe_topic_event";
    public static final String EVENT_INIT_SETTINGS = "init_settings_event";

    public static final String SEND_MQTT_KEY_EVENT = "send_mqtt_key_event";

    public static final String SUCCESS_SENDING_KEY = "success sending key";
    public static final String FAILED_SENDING_KEY = "failed sending key";

    /**
     * Remaining snake_case strings act as bundle keys for the protocol attempt, PIN use and the
     * raw, formatted and mapped button values.
     */
    public static final String TRY_V = "try_v";

    public static final String TRYING_TO_GET_DIAL_VERSION = "trying to get dial version";
    public static final String TRYING_TO_GET_DIAL_VERSION_FROM_SERVICE_LOCATION_XML = "trying to get dial from location xml";
    public static final String GOT_DIAL_VERSION = "got dial version";
    public static final String NO_DIAL_VERSION = "no dial version";

    public static final String USING_PIN = "using_pin";

    public static final String BUTTON_VALUE = "button_value";
    public static final String FORMATTED_BUTTON_VALUE = "formatted_button_value";
    public static final String MAPPED_BUTTON_VALUE = "mapped_button_value";

    public static final String EXIT_MSG = "exit_msg";

    /**
     * Boolean values as strings, passed as the success argument of saveLogEvent.
     */
    public static final String FALSE = "false";
    public static final String TRUE = "true";


    /**
     * Writes EXIT_MSG and a literal "success" key into the caller's bundle, overwriting any
     * earlier values, then logs it under eventID. For example, saveLogEvent(fa, b,
     * EVENT_ROKU_CONNECTION, SUCCEED_CONNECTING, TRUE) logs roku_connect_event with exit_msg
     * "succeed connecting" and success "true". The bundle must not be null.
     */
    public static void saveLogEvent(FirebaseAnalytics firebaseAnalytics, Bundle params, String eventID, String exitMessage, String success){
        params.putString(EXIT_MSG, exitMessage);
        params.putString("success", success);
        firebaseAnalytics.logEvent(eventID, params);
    }

}
