package com.elvotia.pictbase.ws;

/**
 * Represents the entities which can be transfered from ( and to) the client (typically Android) and the server.
 *
 */
public interface IEntity {
	/**
	 * Serializes the entity to a compatible nass api xml element
	 * 
	 * @return The generated xml representing the current object
	 */
	public String toXmlElement();
}
