/*
 * A checked exception that carries an optional text message and, in the three-argument form, the
 * underlying cause.
 */
package nus.dtn.util;

public class DtnMessageException extends Exception
{
  /**
   * Default constructor
   */
  public DtnMessageException()
  {
  }

  /**
   * Constructor
   */
  public DtnMessageException(String errorMessage)
  {
    super(errorMessage);
  }

  /**
   * Constructor
   */
  public DtnMessageException(String errorMessage, Throwable cause)
  {
    super(errorMessage, cause);
  }
}
