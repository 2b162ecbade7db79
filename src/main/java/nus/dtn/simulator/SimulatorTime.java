/*
 * Supplies the millisecond time the buffers age messages by, read straight from the system clock.
 */
package nus.dtn.simulator;

/**
 * Clock that the buffers age their messages by.
 */
public class SimulatorTime
{
  /**
   * @return Current time in milliseconds (the system clock)
   */
  public static long currentTimeMillis()
  {
    return System.currentTimeMillis();
  }
}
