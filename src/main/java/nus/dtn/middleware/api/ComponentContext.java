package nus.dtn.middleware.api;

/**
 * Context that the middleware hands to a component.
 */
public interface ComponentContext
{
}
