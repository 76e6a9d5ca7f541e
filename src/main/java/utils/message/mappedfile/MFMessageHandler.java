/*
 * A daemon thread that starts itself in the constructor, blocks in channel.read, and passes each
 * decoded Message to the handler until the channel reports closed.
 */
package utils.message.mappedfile;

import java.io.IOException;

import utils.message.Message;
import utils.stream.MappedChannel;

/** Reads the channel's messages on its own thread and hands each to the handler, in order. */
public class MFMessageHandler extends Thread {

    private final MappedChannel channel;
    private final MessageHandler handler;

    public MFMessageHandler(MappedChannel channel, MessageHandler handler) {
        super("MFMessageHandler");
        this.channel = channel;
        this.handler = handler;
        setDaemon(true);
        // Starting here means the thread runs as soon as it exists, and being a daemon it never
        // keeps the JVM alive.
        start();
    }

    @Override
    public void run() {
        try {
            for (byte[] data = channel.read(); data != null; data = channel.read()) {
                handler.handleMessage(new Message(data));
            }
        } catch (IOException x) {
            x.printStackTrace();
        }
        // Reached after a normal close and also after an IOException, so closed is called once
        // either way.
        handler.closed();
    }
}
