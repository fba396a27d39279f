/*
 * Key/value pair for one subscription topic, stored as "key" and "yunvalue" in the topic JSON.
 */
package com.torbedor.iReader.thirdplatform.push;

public class PushYunbaTopic
{
	public String topicKey = "";
	public String topicValue = "";
}
