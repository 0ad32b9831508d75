/*
 * Empty callback object for the user-center SDK; it adds no members of its own.
 */
package com.ct108.sdk.qh360;

import com.ct108.sdk.usercenter.Ct108UserSdk;

public class UserSdkCallback implements Ct108UserSdk.Callback 
{
}
