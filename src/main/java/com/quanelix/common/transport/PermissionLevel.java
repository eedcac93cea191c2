package com.quanelix.common.transport;

/**
 * Defines the different levels of permission objects can have.
 */
public class PermissionLevel {
	public static final int HIDDEN= 0;
	public static final int REDACTION= 10;
	public static final int PRINT_WATERMARK= 20;
	public static final int VIEW_WATERMARK= 30;
	public static final int VIEW= 40;
	public static final int PRINT= 50;
	public static final int CREATE= 60;
	public static final int EDIT= 70;
	public static final int DELETE= 80;
}
