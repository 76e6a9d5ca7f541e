package utils.message.mappedfile;

import utils.message.Message;

public interface MessageHandler {

    void handleMessage(Message m);

    /** Called once, after the last message, when the other side has closed. */
    void closed();
}
