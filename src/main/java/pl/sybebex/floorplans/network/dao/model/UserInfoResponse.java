/*
 * Holds the single user record returned in a response, with plain get and set access.
 */
package pl.sybebex.floorplans.network.dao.model;

import pl.sybebex.floorplans.network.dao.DaoResponse;

public class UserInfoResponse extends DaoResponse{
	
	private UserItem user;

	public UserItem getUser() {
		return user;
	}

	public void setUser(UserItem user) {
		this.user = user;
	}
}
