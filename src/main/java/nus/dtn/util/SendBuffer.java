package nus.dtn.util;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import nus.dtn.simulator.SimulatorTime;

/**
 * Holds outgoing messages with their headers in insertion order. There are two lazily created
 * shared instances, each with a one-hour timeout.
 */
public class SendBuffer implements Iterable<SendBuffer.Entry>
{
  /**
   * Constructor
   * 
   * @param timeout Stored message's timeout
   */
  private SendBuffer(int timeout)
  {
    this.timeout = timeout;
    buffer = new LinkedList<Entry>();
    currentTime = SimulatorTime.currentTimeMillis();
  }
  /**
   * 
   * @return Reference to send buffer
   */
  public static SendBuffer getSendBuffer()
  {
    if (sendBuffer == null)
      sendBuffer = new SendBuffer(3600000);
    
    return sendBuffer;
  }
  /**
   * 
   * @return Reference to new buffer
   */
  public static SendBuffer getNewBuffer()
  {
    // Separate from getSendBuffer, with its own contents and clock.
    if (newBuffer == null)
      newBuffer = new SendBuffer(3600000);
    
    return newBuffer;
  }
  
  /**
   * Singleton instances
   */
  private static SendBuffer sendBuffer = null;
  private static SendBuffer newBuffer = null;
  /**
   * Buffer that contain stored messages
   */
  private List<Entry> buffer;
  /**
   * Message timeout
   */
  private int timeout;
  /**
   * Current time (updated by SimulatorTime)
   */
  private long currentTime;
  
  /**
   * Entry that contains buffered message and its header
   * Each entry has the following format: [Message, Header]
   *
   */
  public class Entry
  {
    public DtnMessage message;
    public MessageHeader header;
    
    public Entry(DtnMessage message, MessageHeader header)
    {
      this.message = message;
      this.header = header;
    }
  }
  
  /**
   * Add a message to send buffer
   * 
   * @param message Message to store
   * @param header Header of the message
   */
  public void addMessage(DtnMessage message, MessageHeader header)
  {
    buffer.add(new Entry(message, header));
  }
  
  /**
   * Construct and return an iterator over send buffer
   */
  public Iterator<Entry> iterator()
  {
    // Removing through this iterator removes from the buffer itself.
    return buffer.iterator();
  }
  /**
   * Empty the buffer
   */
  public void clear()
  {
    buffer.clear();
  }
  /**
   * 
   * @return Number of message in send buffer
   */
  public int size()
  {
    return buffer.size();
  }
  /**
   * Update the stored message timestamp
   * Remove message older than message timeout
   */
  public void updateTimestamps()
  {
    long updatedTime = SimulatorTime.currentTimeMillis();
    int timeDifference = (int) (updatedTime - currentTime);
    currentTime = updatedTime;
    
    // No elapsed time means no ageing.
    if (timeDifference <= 0)
      return;
    
    Iterator<Entry> it = buffer.iterator();
    
    while (it.hasNext())
    {
      Entry entry = it.next();
      
      // Ageing writes into the header object, so any holder of the same header sees the new age.
      entry.header.age += timeDifference;
      
      // Expiry is at the timeout, not twice it, and counts any age the header already had. For
      // example, 3599000 plus 1500 gives 3600500, which is removed.
      if (entry.header.age >= timeout)
        it.remove();
    }
  }
}
