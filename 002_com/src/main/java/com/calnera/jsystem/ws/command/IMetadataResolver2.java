package com.calnera.jsystem.ws.command;

/**
 * Extension of IMetadataResolver.
 * 
 */

public interface IMetadataResolver2 extends IMetadataResolver
{
}
