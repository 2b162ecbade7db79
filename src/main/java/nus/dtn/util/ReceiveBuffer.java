package nus.dtn.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import nus.dtn.simulator.SimulatorTime;

/**
 * Remembers metadata of received messages so duplicates can be recognised. Each entry expires
 * after twice the timeout.
 */
public class ReceiveBuffer
{
  public ReceiveBuffer(int timeout)
  {
    this.timeout = timeout;
    buffer = new HashMap<ReceivedMessageMetadata, Integer>();
    currentTime = SimulatorTime.currentTimeMillis();
  }
  public static ReceiveBuffer getReceiveBuffer()
  {
    // Created on the first call. The shared instance uses 3600000 ms (one hour), so metadata is
    // kept for two hours.
    if (receiveBuffer == null)
        receiveBuffer = new ReceiveBuffer(3600000);
    
    return receiveBuffer;
  }
  
  /**
   * Singleton instance
   */
  private static ReceiveBuffer receiveBuffer = null;
  /**
   * Buffer that contain received messages' metadata
   * buffer[Received Message Metadata] = time it has been in the buffer
   */
  private Map<ReceivedMessageMetadata, Integer> buffer;
  /**
   * Message timeout
   */
  private int timeout;
  /**
   * Current time (updated by SimulatorTime)
   */
  private long currentTime;
  
  /**
   * Check and return if a message with specified metadata had been received before
   * 
   * @param message Received message's metadata
   * @return True if message was received before, false if not
   */
  public boolean isReceived(ReceivedMessageMetadata message)
  {
    // Duplicate detection depends on ReceivedMessageMetadata's equality and hashing as a map key.
    return buffer.containsKey(message);
  }
  
  /**
   * Add a received message to receive buffer
   * 
   * @param message Received message
   */
  public void addReceived(ReceivedMessageMetadata message)
  {
    // Adding a message that is already present resets its time in the buffer to zero.
    buffer.put(message, 0);
  }
  
  /**
   * Update the stored message time in receive buffer
   * Remove message older than twice the message timeout
   */
  public void updateTimestamps()
  {
    long updatedTime = SimulatorTime.currentTimeMillis();
    // Every entry ages by the time since the last update. For example, a previous time of 10000
    // and a current time of 12500 gives 2500.
    int timeDifference = (int) (updatedTime - currentTime);
    currentTime = updatedTime;
    
    // If the clock has not advanced, nothing ages or expires.
    if (timeDifference <= 0)
        return;
    
    Set<Map.Entry<ReceivedMessageMetadata, Integer>> entrySet = buffer.entrySet();
    Iterator<Map.Entry<ReceivedMessageMetadata, Integer>> it = entrySet.iterator();
    
    while (it.hasNext())
    {
      Map.Entry<ReceivedMessageMetadata, Integer> entry = it.next();
      Integer timeInBuffer = entry.getValue();
      
      int updatedTimeInBuffer = timeInBuffer.intValue() + timeDifference;
      
      // With a timeout of 3600000, an entry is removed once its time reaches 7200000.
      if (updatedTimeInBuffer < 2*timeout)
      {
        entry.setValue(updatedTimeInBuffer);
      }
      else
      {
        // Removing through the iterator avoids a ConcurrentModificationException during the loop.
        it.remove();
      }
    }
  }
}
