/*
 * Holds the four header fields that identify a received message and compares them by value, so two
 * instances rebuilt from separate copies of one message find the same map entry. equals and
 * hashCode use the same four fields and accept null strings through Objects. The fields are public
 * and mutable, so changing one after the object is stored as a hash key loses the entry.
 */
package nus.dtn.util;

import java.util.Objects;

/**
 * The header fields that name a received message, used by ReceiveBuffer as a map key. The age
 * fields are left out: they change as the message travels.
 */
public class ReceivedMessageMetadata
{
  public String source;
  public String destination;
  public String upperLayerID;
  public int sequenceNumber;
  
  public ReceivedMessageMetadata(String source, String destination, String upperLayerID, int seqNum)
  {
    this.source = source;
    this.destination = destination;
    this.upperLayerID = upperLayerID;
    this.sequenceNumber = seqNum;
  }
  
  @Override
  public boolean equals(Object other)
  {
    if (!(other instanceof ReceivedMessageMetadata))
      return false;
    
    ReceivedMessageMetadata metadata = (ReceivedMessageMetadata) other;
    return Objects.equals(source, metadata.source)
        && Objects.equals(destination, metadata.destination)
        && Objects.equals(upperLayerID, metadata.upperLayerID)
        && sequenceNumber == metadata.sequenceNumber;
  }
  
  @Override
  public int hashCode()
  {
    return Objects.hash(source, destination, upperLayerID, sequenceNumber);
  }
}
