/*
 * Mutable record for one stored device, which SaveSetting keeps as a JSON list.
 */
package com.zy.find;

public class FindDevice
{
	public String address;
	public String name;
	public int battery;
	public int status;
	public int notice_type;
	public String ringtone;
	public String other;
	public int version = 1;
}
