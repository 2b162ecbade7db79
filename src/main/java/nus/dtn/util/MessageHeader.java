/*
 * A plain holder of a message's addressing and timing fields, with public fields read and written
 * directly; SendBuffer.updateTimestamps adds elapsed milliseconds to age and drops an entry once
 * age reaches the buffer timeout.
 */
package nus.dtn.util;

public class MessageHeader
{
  public String source;
  public String destination;
  public String upperLayerID;
  
  public int age;
  public int ageOffset;
  public int sequenceNumber;
  
  public MessageHeader()
  {
    // Strings start empty rather than null, so callers can compare them before assigning.
    upperLayerID = "";
    destination = "";
    source = "";
    age = 0;
    ageOffset = 0;
    sequenceNumber = 0;
  }
  
  public MessageHeader(String source, String destination, String upperLayerID, int age, int ageOffset, int seqNum)
  {
    this.source = source;
    this.destination = destination;
    this.upperLayerID = upperLayerID;
    this.age = age;
    this.ageOffset = ageOffset;
    this.sequenceNumber = seqNum;
  }
  
}
