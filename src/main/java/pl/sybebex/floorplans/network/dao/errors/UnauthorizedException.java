/*
 * DefaultException subtype that CustomErrorHandler returns for HTTP 401, so callers can catch that
 * case on its own.
 */
package pl.sybebex.floorplans.network.dao.errors;

import retrofit.RetrofitError;

public class UnauthorizedException extends DefaultException {
	private static final long serialVersionUID = 4747618880331516731L;

	public UnauthorizedException(RetrofitError cause, int err)
	{
		super(cause,err);
	}

}
