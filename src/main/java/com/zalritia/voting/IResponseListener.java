/*
 * A package-private callback, invoked with one new response at a time.
 */
package com.zalritia.voting;

interface IResponseListener
{
	void onResponse(EIResponseNew response);
}
