/*
 * Turns chunks of received bytes into packets; only the first buflen bytes count.
 */
package com.zendevan.inreachcore;

interface StreamParser
{
	void parse( byte[] buffer, int buflen );
}
