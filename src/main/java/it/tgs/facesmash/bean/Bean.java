package it.tgs.facesmash.bean;

import java.io.Serializable;

/**
 * Base of the objects that the app reads from the server or the local database.
 */
public abstract class Bean implements Serializable {

	protected Long id;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}
}
