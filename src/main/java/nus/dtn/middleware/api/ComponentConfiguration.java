package nus.dtn.middleware.api;

/**
 * Configuration that the middleware hands to a component.
 */
public interface ComponentConfiguration
{
}
