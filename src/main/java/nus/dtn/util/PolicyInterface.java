/*
 * Extends ComponentActivator with calls to start and stop context detection and to switch the
 * protocol stack by name; each may throw any Exception.
 */
package nus.dtn.util;

import nus.dtn.middleware.api.ComponentActivator;
import nus.dtn.middleware.api.ComponentConfiguration;
import nus.dtn.middleware.api.ComponentContext;

public interface PolicyInterface extends ComponentActivator
{
  /*
   * Start Context Detector
   */
  public void startContextDetection(ComponentContext componentContext,     
                            ComponentConfiguration configuration) throws Exception;
  
  /*
   * Stop Context Detector
   */
  public void stopContextDetection(ComponentContext componentContext) throws Exception;
  
  /*
   * Switch protocol stack to new protocol
   */
  public void switchProtocolStack(String protocol) throws Exception;
}
