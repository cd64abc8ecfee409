/*
 * Holds the array of rooms from a response, with plain get and set access and no parceling.
 */
package pl.sybebex.floorplans.network.dao.model;

import pl.sybebex.floorplans.network.dao.DaoResponse;

public class RoomsResponse extends DaoResponse {
	private RoomsItem[] rooms;

	public RoomsItem[] getRooms() {
		return rooms;
	}

	public void setRooms(RoomsItem[] rooms) {
		this.rooms = rooms;
	}
}
