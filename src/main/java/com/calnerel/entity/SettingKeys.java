/*
 * String key names kept as static fields that are not final, so any code can reassign them.
 */
package com.calnerel.entity;

public class SettingKeys {
	public static String playCountKey = "Playcount";
	public static String loopButtonKey = "LoopButton";
	public static String ringToneCountKey = "RingToneCount";
	public static String savePhotoKey = "SavePhoto";
	public static String installedDaysKey = "InstalledDays";
}
