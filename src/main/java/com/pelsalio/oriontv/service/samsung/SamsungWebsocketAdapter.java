/*
 * Receives websocket events for the remote service and keeps a connected flag and a queue of raw
 * text messages. Connecting sets the flag, tells the service and fires its callback; disconnecting
 * clears the flag. Each text message is queued, and then the service is asked to extract the
 * pairing token, which it reads from the same queue. Error events are only logged.
 */
package com.pelsalio.oriontv.service.samsung;

import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketFrame;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

public class SamsungWebsocketAdapter extends WebSocketAdapter {

    /**
     * Messages leave the queue only when fetchTokenFromResponse polls one; once a token is known,
     * saveTokenFromConnectMessage returns early and later messages stay queued.
     */
    private Queue<String> messages = new LinkedList<>();
    private boolean isConnected;
    public SamsungSmartTVService samsungSmartTVService;

    public SamsungWebsocketAdapter(SamsungSmartTVService samsungSmartTVService) {
        this.samsungSmartTVService = samsungSmartTVService;
    }

    public boolean isConnected() {
        return isConnected;
    }

    public Queue<String> getMessages() {
        return messages;
    }

    @Override
    public void onConnected(WebSocket websocket, Map<String, List<String>> headers) throws Exception {
        // The flag must be set before the service call below, because setConnected(true) is
        // ignored while the adapter reports disconnected.
        this.isConnected = true;
        this.samsungSmartTVService.setConnected(true);
        if(samsungSmartTVService.getiCallback() != null)
            samsungSmartTVService.getiCallback().onSuccess();
        super.onConnected(websocket, headers);
    }

    @Override
    public void onDisconnected(WebSocket websocket, WebSocketFrame serverCloseFrame, WebSocketFrame clientCloseFrame, boolean closedByServer) throws Exception {
        this.isConnected = false;
        super.onDisconnected(websocket, serverCloseFrame, clientCloseFrame, closedByServer);
    }

    @Override
    public void onTextMessage(WebSocket websocket, String text) throws Exception {
        // the message body may carry the pairing token, so only its size is logged
        System.out.println("Receiving : " + text.length() + " chars");
        this.messages.add(text);
        // Runs on the thread that delivers this event, so its 500 ms sleeps, up to about 3 s,
        // delay the handling of later events.
        this.samsungSmartTVService.saveTokenFromConnectMessage();
        super.onTextMessage(websocket, text);
    }

    @Override
    public void onError(WebSocket websocket, WebSocketException cause) throws Exception {
        System.out.println("Error : " + cause.getMessage());
        super.onError(websocket, cause);
    }

    @Override
    public void onMessageError(WebSocket websocket, WebSocketException cause, List<WebSocketFrame> frames) throws Exception {
        System.out.println("Error2 : " + cause.getMessage());
        super.onMessageError(websocket, cause, frames);
    }

    @Override
    public void onTextMessageError(WebSocket websocket, WebSocketException cause, byte[] data) throws Exception {
        System.out.println("Error3 : " + cause.getMessage());
        super.onTextMessageError(websocket, cause, data);
    }

    @Override
    public void onSendError(WebSocket websocket, WebSocketException cause, WebSocketFrame frame) throws Exception {
        // Send errors are passed to the base class without being logged, unlike the other error
        // events.
        super.onSendError(websocket, cause, frame);
    }
}
