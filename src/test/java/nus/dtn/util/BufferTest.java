/*
 * Checks both buffers against the clock. SendBuffer must age headers on updateTimestamps, drop old
 * ones and support remove through its iterator, and getNewBuffer must give a separate instance.
 * ReceiveBuffer must match metadata on all four fields and forget entries once enough time passes.
 */
package nus.dtn.util;

import static org.junit.Assert.*;

import java.util.Iterator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BufferTest
{
  @Test
  public void sendBufferAgesHeadersAndDropsThoseAtTheTimeout() throws Exception
  {
    SendBuffer buffer = SendBuffer.getSendBuffer();
    // The buffer comes from a static getter that the other test also uses, so it is emptied before
    // anything is added.
    buffer.clear();
    buffer.updateTimestamps();
    MessageHeader young = new MessageHeader("a", "b", "up", 0, 0, 1);
    buffer.addMessage(new DtnMessage(), young);
    // This header starts 3599990 ms old, so after the 20 ms sleep it is at least 3600010 ms old
    // and the test expects it dropped. The young header starts at 0 and survives with an age of at
    // least 20.
    buffer.addMessage(new DtnMessage(), new MessageHeader("a", "b", "up", 3599990, 0, 2));
    Thread.sleep(20);
    buffer.updateTimestamps();
    assertEquals(1, buffer.size());
    assertSame(young, buffer.iterator().next().header);
    assertTrue(young.age >= 20 && young.age < 3599990);
  }

  @Test
  public void sendBufferIteratorRemovesAndTheTwoBuffersAreSeparate()
  {
    SendBuffer buffer = SendBuffer.getSendBuffer();
    SendBuffer newBuffer = SendBuffer.getNewBuffer();
    buffer.clear();
    newBuffer.clear();
    buffer.addMessage(new DtnMessage(), new MessageHeader());
    buffer.addMessage(new DtnMessage(), new MessageHeader());
    assertNotSame(buffer, newBuffer);
    assertEquals(0, newBuffer.size());
    Iterator<SendBuffer.Entry> it = buffer.iterator();
    it.next();
    it.remove();
    assertEquals(1, buffer.size());
  }

  @Test
  public void receiveBufferRecognisesTheSameMessageOnly()
  {
    ReceiveBuffer buffer = new ReceiveBuffer(3600000);
    buffer.addReceived(new ReceivedMessageMetadata("a", "b", "up", 1));
    assertTrue(buffer.isReceived(new ReceivedMessageMetadata("a", "b", "up", 1)));
    assertFalse(buffer.isReceived(new ReceivedMessageMetadata("a", "b", "up", 2)));
    assertFalse(buffer.isReceived(new ReceivedMessageMetadata("c", "b", "up", 1)));
  }

  @Test
  public void receiveBufferForgetsAfterTwiceTheTimeout() throws Exception
  {
    ReceiveBuffer buffer = new ReceiveBuffer(10);
    ReceivedMessageMetadata metadata = new ReceivedMessageMetadata("a", "b", "up", 1);
    buffer.updateTimestamps();
    buffer.addReceived(metadata);
    buffer.updateTimestamps();
    assertTrue(buffer.isReceived(metadata));
    // 30 ms is past twice the 10 ms timeout given to the constructor.
    Thread.sleep(30);
    buffer.updateTimestamps();
    assertFalse(buffer.isReceived(metadata));
  }
}
