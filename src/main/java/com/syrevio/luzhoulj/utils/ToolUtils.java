/*
 * Answers by list membership whether an extension belongs to the set handed to other apps or to
 * the set shown as images; anything else, null included, gets false from both.
 */
package com.syrevio.luzhoulj.utils;

import java.util.Arrays;
import java.util.List;

/**
 * Extensions (with the dot, exact case) of downloaded files the app can open: office and web
 * files go to another app, images to the zoom viewer.
 */
public class ToolUtils {
	private static final List<String> OFFICE = Arrays.asList(".docx", ".pptx", ".xlsx", ".xml", ".html", ".htm", ".pdf");
	private static final List<String> OTHER = Arrays.asList(".png", ".jpg", ".gif", ".bmp", ".jpeg");

	public static boolean isOfficeAllowRead(String ext) {
		return OFFICE.contains(ext);
	}

	public static boolean isOtherAllowRead(String ext) {
		return OTHER.contains(ext);
	}
}
