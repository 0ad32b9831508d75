/*
 * Receives the access token that QH360LoginResponse passes on after a login with errno 0.
 */
package com.ct108.sdk.qh360;

public interface OnLoginSuccessedListener 
{
	void OnLoginSuccessed(String token);
}
