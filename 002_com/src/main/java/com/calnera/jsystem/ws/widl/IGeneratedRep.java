package com.calnera.jsystem.ws.widl;

import java.io.OutputStream;
import java.util.List;

/**
 * I'm generated among a set of IEntities
 *
 */
public interface IGeneratedRep 
{
	/**
	 * Generate the output for the given entities.
	 * @param out
	 * @param entities
	 */
	public void generate(OutputStream out, List entities);
}
