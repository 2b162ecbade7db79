package nus.dtn.middleware.api;

/**
 * A middleware component that the middleware starts and stops; PolicyInterface extends it.
 */
public interface ComponentActivator
{
}
