/*
 * Builds one DtnMessage per text argument, numbered from 1, and queues each in the SendBuffer.
 * Each message's header chunk carries the source, the destination, the upper-layer ID "example"
 * and the sequence number. Every queued message is then written twice over a loopback TCP
 * connection. The receiving side reads back twice as many messages and rebuilds
 * ReceivedMessageMetadata from the header fields, in the order they were written. It then asks the
 * ReceiveBuffer whether it has seen them, so with texts "hi" and "yo" the first two reads print
 * "received" and the last two print "duplicate".
 */
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

import nus.dtn.util.DtnMessage;
import nus.dtn.util.MessageHeader;
import nus.dtn.util.ReceiveBuffer;
import nus.dtn.util.ReceivedMessageMetadata;
import nus.dtn.util.SendBuffer;

/**
 * Queues one message a text in the SendBuffer, sends the whole buffer twice over a loopback TCP
 * connection, and lets the ReceiveBuffer tell the first copies from the duplicates.
 */
public class Example
{
  public static void main(String[] args) throws Exception
  {
    if (args.length < 3)
    {
      System.err.println("usage: Example <source> <destination> <text>...");
      System.exit(1);
    }
    SendBuffer sendBuffer = SendBuffer.getSendBuffer();
    // Sequence numbers run from 1 to the number of texts, so text seq sits at args[seq + 1]; with
    // four arguments, seq 1 and 2 take args[2] and args[3].
    for (int seq = 1; seq <= args.length - 2; seq++)
    {
      MessageHeader header = new MessageHeader(args[0], args[1], "example", 0, 0, seq);
      DtnMessage message = new DtnMessage();
      message.addHeader().writeString(header.source).writeString(header.destination)
          .writeString(header.upperLayerID).writeInt(header.sequenceNumber);
      message.addData().writeString(args[seq + 1]);
      sendBuffer.addMessage(message, header);
    }

    try (ServerSocketChannel server = ServerSocketChannel.open())
    {
      server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
      try (SocketChannel sender = SocketChannel.open(server.getLocalAddress());
          SocketChannel receiver = server.accept())
      {
        // Every copy is forwarded again, as happens in a DTN.
        for (int round = 0; round < 2; round++)
          for (SendBuffer.Entry entry : sendBuffer)
            entry.message.writeToChannel(sender);

        ReceiveBuffer receiveBuffer = ReceiveBuffer.getReceiveBuffer();
        // Exactly twice the queued count is read, because nothing more is sent and one further
        // read would wait for bytes that never come.
        for (int i = 0; i < 2 * sendBuffer.size(); i++)
        {
          DtnMessage message = new DtnMessage().readFromChannel(receiver);
          message.switchToHeader();
          ReceivedMessageMetadata metadata = new ReceivedMessageMetadata(message.readString(),
              message.readString(), message.readString(), message.readInt());
          if (receiveBuffer.isReceived(metadata))
          {
            System.out.println("duplicate " + metadata.sequenceNumber + " from " + metadata.source);
            continue;
          }
          receiveBuffer.addReceived(metadata);
          System.out.println("received " + metadata.sequenceNumber + " from " + metadata.source
              + " to " + metadata.destination + ": " + message.switchToData().readString());
        }
      }
    }
  }
}
